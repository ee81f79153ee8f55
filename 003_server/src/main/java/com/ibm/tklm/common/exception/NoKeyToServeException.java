package com.ibm.tklm.common.exception;

/**
 * No key can be served for the request.
 */
public class NoKeyToServeException extends KLMException {

	private static final long serialVersionUID = 1L;

	public NoKeyToServeException(String msgId) {
		super(msgId);
	}
}
