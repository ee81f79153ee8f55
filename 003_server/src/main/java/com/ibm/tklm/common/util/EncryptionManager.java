package com.ibm.tklm.common.util;

import java.io.File;

/**
 * Where the server keeps its own key stores.
 */
public class EncryptionManager {

	private EncryptionManager() {
	}

	/**
	 * The folder keystore in the server's folder.
	 */
	public static String getKeystoreDir() {
		return BaseTKLMUtil.TKLM_ROOT + "keystore";
	}
}
