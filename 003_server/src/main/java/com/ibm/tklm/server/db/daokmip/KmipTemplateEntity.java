/*
 * Maps a template to a row of its table with no columns of its own, so getValues gives nothing and
 * newObject returns an empty KMIPTemplate whatever the row holds.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;

import java.sql.ResultSet;

/**
 * The stored templates, in KMT_KMIP_TEMPLATE; a template is its attributes.
 */
public class KmipTemplateEntity extends KmipEntity {
	static final String TABLE = "KMT_KMIP_TEMPLATE";
	static final String PREFIX = "K_TEMPLATE";

	private static KmipTemplateEntity theInstance = null;

	private KmipTemplateEntity() {
		super(TABLE, PREFIX, null);
	}

	public static synchronized KmipTemplateEntity getInstance() {
		if (theInstance == null) {
			theInstance = new KmipTemplateEntity();
		}
		return theInstance;
	}

	protected String[] getColumns() {
		return new String[0];
	}

	protected Object[] getValues(KMIPObject object) {
		return new Object[0];
	}

	protected KMIPObject newObject(ResultSet rs) {
		return new KMIPTemplate();
	}
}
