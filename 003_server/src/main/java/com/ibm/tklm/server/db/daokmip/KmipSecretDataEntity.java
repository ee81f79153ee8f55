/*
 * Maps a secret data object to and from one row of its table: getValues gives the type name and
 * the bytes, and newObject builds a SecretData from those columns. getColumns and getValues must
 * list their entries in the same order, as two parallel arrays.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The stored secret data, in KMT_KMIP_SEC_DATA.
 */
public class KmipSecretDataEntity extends KmipEntity {
	static final String TABLE = "KMT_KMIP_SEC_DATA";
	static final String PREFIX = "K_SEC_DATA";

	private static KmipSecretDataEntity theInstance = null;

	private KmipSecretDataEntity() {
		super(TABLE, PREFIX, null);
	}

	/**
	 * Synchronized, so two threads making the first call still share one instance.
	 */
	public static synchronized KmipSecretDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new KmipSecretDataEntity();
		}
		return theInstance;
	}

	protected String[] getColumns() {
		return new String[] {"TYPE_NAME", "DATA"};
	}

	protected Object[] getValues(KMIPObject object) {
		return new Object[] {((SecretData) object).getTypeName(), ((SecretData) object).getData()};
	}

	protected KMIPObject newObject(ResultSet rs) throws SQLException {
		SecretData secretData = new SecretData();
		secretData.setTypeName(rs.getString("TYPE_NAME"));
		secretData.setData(rs.getBytes("DATA"));
		return secretData;
	}
}
