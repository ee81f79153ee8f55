package com.ibm.tklm.kmip.encoder;

/**
 * An item tree that cannot be encoded.
 */
public class EncoderException extends Exception {

	private static final long serialVersionUID = 4386032357315745106L;

	public EncoderException(String message) {
		super(message);
	}
}
