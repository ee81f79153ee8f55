package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

/**
 * The name of the server's key store, as configured.
 */
final class ServerKeyStore {
	static final String CONFIG_KS_NAME = "config.keystore.name";

	private ServerKeyStore() {
	}

	static String getName() throws KLMException {
		return (String) TKLMUtil.getConfig().get(CONFIG_KS_NAME);
	}
}
