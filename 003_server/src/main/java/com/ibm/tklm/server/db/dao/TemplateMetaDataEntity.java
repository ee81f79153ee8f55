package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Statements;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The stored templates (KMT_TEMPLATE) by name. When the data store has none, the server's
 * templates are stored from the resource templates.properties: for each template
 * name.type and name.template.
 */
public class TemplateMetaDataEntity {
	private final static String CLASS_NAME = TemplateMetaDataEntity.class.getName();
	private static final String TEMPLATES = "templates.properties";
	private static final String SUFFIX = ".template";

	private static TemplateMetaDataEntity theInstance = null;

	private TemplateMetaDataEntity() throws KLMException {
		if (!EntityUtils.queryStrings("SELECT NAME FROM KMT_TEMPLATE").isEmpty()) {
			return;
		}
		Properties templates = new Properties();
		InputStream in = TemplateMetaDataEntity.class.getResourceAsStream(TEMPLATES);
		try {
			templates.load(in);
			in.close();
		} catch (IOException e) {
			throw new KLMException(e);
		}
		List<Object[]> params = new ArrayList<Object[]>();
		for (String key : templates.stringPropertyNames()) {
			if (key.endsWith(SUFFIX)) {
				String name = key.substring(0, key.length() - SUFFIX.length());
				params.add(new Object[] {name, templates.getProperty(name + ".type"), templates.getProperty(key)});
			}
		}
		String[] sql = new String[params.size()];
		Arrays.fill(sql, "INSERT INTO KMT_TEMPLATE (NAME, TEMPLATE_TYPE, TEMPLATE) VALUES (?, ?, ?)");
		EntityUtils.update(sql, params.toArray(new Object[params.size()][]));
	}

	public static synchronized TemplateMetaDataEntity getInstance() throws KLMException {
		if (theInstance == null) {
			theInstance = new TemplateMetaDataEntity();
		}
		return theInstance;
	}

	/** The template of this name, or null when there is none. */
	public TklmTemplate searchByName(String name) throws TklmDataStoreException {
		List<TklmTemplate> templates = Statements.query(CLASS_NAME, "searchByName(String)",
				rs -> new TklmTemplate(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)),
				"SELECT NAME, TEMPLATE_TYPE, APPLICATION_NAME, TEMPLATE FROM KMT_TEMPLATE WHERE NAME = ?", name);
		return templates.isEmpty() ? null : templates.get(0);
	}
}
