package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A key record or key block that is not in the form the handshake needs.
 */
public class KeyFormatException extends EkmException {

	private static final long serialVersionUID = 1L;

	public KeyFormatException(String msg, String className, String method, byte code) {
		super(msg, className, method, code);
	}
}
