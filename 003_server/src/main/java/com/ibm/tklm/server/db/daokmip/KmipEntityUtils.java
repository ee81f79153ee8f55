package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.server.db.dao.jdbc.Statements;

import java.util.List;

/**
 * The object tables of the KMIP object kinds and their UUID prefixes.
 */
public class KmipEntityUtils {
	private final static String CLASS_NAME = KmipEntityUtils.class.getName();

	/** The object tables, in the order KmipObjectLocateSQLBuilder joins their branches. */
	static final String[] TABLES = {KmipCertificateEntity.TABLE, KmipKeyEntity.TABLE, KmipSecretDataEntity.TABLE, KmipTemplateEntity.TABLE};

	private KmipEntityUtils() {}

	/** The table of objects of the type, or null for a type the server does not store. */
	static String getTable(ObjectTypes type) {
		switch (type) {
		case CERTIFICATE:
			return KmipCertificateEntity.TABLE;
		case SYMMETRIC_KEY:
		case PUBLIC_KEY:
		case PRIVATE_KEY:
			return KmipKeyEntity.TABLE;
		case SECRET_DATA:
			return KmipSecretDataEntity.TABLE;
		case TEMPLATE:
			return KmipTemplateEntity.TABLE;
		default:
			return null;
		}
	}

	/**
	 * The object type of the object with this UUID, by its prefix; for a key, the type it is
	 * stored with. Null when the prefix is unknown or no such key is stored.
	 */
	public static ObjectTypes getObjectType(String uuid) throws TklmDataStoreException {
		if (uuid.startsWith(KmipCertificateEntity.PREFIX)) {
			return ObjectTypes.CERTIFICATE;
		} else if (uuid.startsWith(KmipSecretDataEntity.PREFIX)) {
			return ObjectTypes.SECRET_DATA;
		} else if (uuid.startsWith(KmipTemplateEntity.PREFIX)) {
			return ObjectTypes.TEMPLATE;
		} else if (!uuid.startsWith(KmipKeyEntity.PREFIX)) {
			return null;
		}
		List<String> types = Statements.queryStrings(CLASS_NAME, "getObjectType(String uuid)",
				"SELECT OBJECT_TYPE FROM " + KmipKeyEntity.TABLE + " WHERE UUID = ?", uuid);
		return types.isEmpty() ? null : ObjectTypes.valueOf(types.get(0));
	}
}
