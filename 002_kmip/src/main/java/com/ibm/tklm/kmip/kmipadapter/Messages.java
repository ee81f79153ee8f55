package com.ibm.tklm.kmip.kmipadapter;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of this package, looked up in the bundle com.ibm.tklm.kmip.kmipadapter.messages.
 * When the bundle or the key is missing, the key itself is returned, so a caller never gets null.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.kmipadapter.messages"; //$NON-NLS-1$

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
