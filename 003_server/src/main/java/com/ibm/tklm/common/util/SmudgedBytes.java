package com.ibm.tklm.common.util;

import java.nio.charset.Charset;

/**
 * Password bytes as they are kept in a configuration file.
 */
public class SmudgedBytes {

	private SmudgedBytes() {
	}

	/**
	 * The password that the bytes hold, read as UTF-8 text.
	 */
	public static String getClearTextPWstring(byte[] bytes) {
		if (bytes == null)
			return null;
		return new String(bytes, Charset.forName("UTF-8"));
	}
}
