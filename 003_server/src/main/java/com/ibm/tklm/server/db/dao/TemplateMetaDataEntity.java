/*
 * Reads a template by its name. searchByName selects four columns and builds a TklmTemplate from
 * them in the order they are selected.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Statements;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

import java.util.List;

/**
 * The stored templates (KMT_TEMPLATE) by name.
 */
public class TemplateMetaDataEntity {
	private final static String CLASS_NAME = TemplateMetaDataEntity.class.getName();

	private static TemplateMetaDataEntity theInstance = null;

	private TemplateMetaDataEntity() {
	}

	public static synchronized TemplateMetaDataEntity getInstance() throws KLMException {
		if (theInstance == null) {
			theInstance = new TemplateMetaDataEntity();
		}
		return theInstance;
	}

	/** The template of this name, or null when there is none. */
	public TklmTemplate searchByName(String name) throws TklmDataStoreException {
		// The reader takes columns by position, so it must follow the SELECT list order: name,
		// type, application name, template.
		List<TklmTemplate> templates = Statements.query(CLASS_NAME, "searchByName(String)",
				rs -> new TklmTemplate(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)),
				"SELECT NAME, TEMPLATE_TYPE, APPLICATION_NAME, TEMPLATE FROM KMT_TEMPLATE WHERE NAME = ?", name);
		// If several rows share the name, only the first one the database returns is kept. An
		// empty result gives null.
		return templates.isEmpty() ? null : templates.get(0);
	}
}
