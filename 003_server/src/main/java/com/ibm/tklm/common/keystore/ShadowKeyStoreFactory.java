package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.debug.KMSDebug;

import java.security.KeyStore;

/**
 * Holds the shadow of the key server's key store.
 */
public class ShadowKeyStoreFactory {
	private static final String CLASS_NAME = ShadowKeyStoreFactory.class.getName();

	private static ShadowKeyStore instance;

	private ShadowKeyStoreFactory() {
	}

	/** The shadow made last, or null when none was made yet. */
	public static synchronized ShadowKeyStore getInstance() {
		return instance;
	}

	/**
	 * The shadow of the key store at the location; made on the first call for that location, with
	 * the given batch size, timer (seconds), key store and password.
	 */
	public static synchronized ShadowKeyStore getInstance(int batchSize, long timer, String location,
			KeyStore keyStore, char[] password) {
		if (instance == null || !instance.getLocation().equals(location)) {
			if (instance != null) {
				try {
					instance.close();
				} catch (Exception e) {
					KMSDebug.getDebug().trace("server", CLASS_NAME, "getInstance", e);
				}
			}
			instance = new ShadowKeyStore(batchSize, timer, location, keyStore, password);
		}
		return instance;
	}
}
