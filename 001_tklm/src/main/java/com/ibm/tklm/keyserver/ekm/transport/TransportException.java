package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.exception.KLMException;

/**
 * A failure of the key server's transport layer.
 */
public class TransportException extends KLMException {

	private static final long serialVersionUID = 1L;
}
