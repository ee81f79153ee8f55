package com.ibm.tklm.kmip.decoder;

/**
 * Input that is not a well-formed encoding of a KMIP item tree.
 */
public class DecoderException extends Exception {

	private static final long serialVersionUID = -6468384925375127014L;

	public DecoderException(String message) {
		super(message);
	}

	public DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
