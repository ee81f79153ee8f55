package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.exception.KLMException;

/**
 * Thrown by a transport service whose configuration lacks a setting it needs.
 */
public class TransportConfigException extends KLMException {

	private static final long serialVersionUID = 1L;

	public TransportConfigException(String msgId) {
		super(msgId);
	}
}
