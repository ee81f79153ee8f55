package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.exception.KLMException;

/**
 * A transport of the key server that could not be started.
 */
public class TransportFailureException extends KLMException {

	private static final long serialVersionUID = 1L;

	public TransportFailureException(String msgId) {
		super(msgId);
	}
}
