/*
 * Passes a message id and its arguments straight to KLMException, adding no state of its own.
 */
package com.ibm.tklm.common.exception;

/**
 * No device matches the request.
 */
public class DeviceNotFoundException extends KLMException {

	private static final long serialVersionUID = 1L;

	public DeviceNotFoundException(String msgId, Object[] args) {
		super(msgId, args);
	}
}
