package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Statements;

import java.util.List;

/**
 * The key stores known to the server (KMT_KEYSTORE).
 */
public class KeyStoreServiceImpl {
	private final static String CLASS_NAME = KeyStoreServiceImpl.class.getName();

	private static final String SQL = "SELECT UUID, TYPE, LOCATION, USER_ID, PASSWORD FROM KMT_KEYSTORE WHERE ";

	public KeyStoreServiceImpl() {}

	/** The key store of this name, or null when there is none. */
	public KLMKeyStore getKeyStoreByName(String name) throws KLMException {
		return lookup("NAME = ?", name);
	}

	/** The key store of this UUID, or null when there is none. */
	public KLMKeyStore getKeyStoreByUuid(String uuid) throws KLMException {
		return lookup("UUID = ?", uuid);
	}

	private KLMKeyStore lookup(String condition, String value) throws KLMException {
		List<KLMKeyStore> keyStores = Statements.query(CLASS_NAME, "lookup(String, String)", rs -> {
			KLMKeyStore keyStore = new KLMKeyStore();
			keyStore.setKeyStoreUuid(rs.getString(1));
			keyStore.setKeyStoreType(rs.getString(2));
			keyStore.setKeyStoreLocation(rs.getString(3));
			keyStore.setUserId(rs.getString(4));
			keyStore.setKeyStorePwd(rs.getString(5) == null ? null : rs.getString(5).toCharArray());
			return keyStore;
		}, SQL + condition, value);
		return keyStores.isEmpty() ? null : keyStores.get(0);
	}
}
