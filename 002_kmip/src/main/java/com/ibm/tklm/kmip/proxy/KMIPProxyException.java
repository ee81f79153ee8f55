package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;

/**
 * A failure of the client side: the proxy's own reason code, a message, and where known the
 * response message received and the cause.
 */
public class KMIPProxyException extends Exception {

	private static final long serialVersionUID = -2693360563339751467L;

	private int reason;
	private KMIPMessage response;
	private KMIPPendingException pendingException;

	public KMIPProxyException(int reason, String message, KMIPMessage response, Throwable cause) {
		super(message, cause);
		this.reason = reason;
		this.response = response;
	}

	public KMIPProxyException(int reason, String message, KMIPMessage response) {
		this(reason, message, response, null);
	}

	public KMIPProxyException(int reason, String message, Throwable cause) {
		this(reason, message, null, cause);
	}

	public KMIPProxyException(int reason, String message) {
		this(reason, message, null, null);
	}

	/**
	 * Without a reason code (0).
	 */
	public KMIPProxyException(String message) {
		this(0, message, null, null);
	}

	public KMIPProxyException(int reason) {
		this(reason, null, null, null);
	}

	/**
	 * Keeps the pending exception of a pending answer.
	 */
	public void setException(KMIPPendingException pendingException) {
		this.pendingException = pendingException;
	}
}
