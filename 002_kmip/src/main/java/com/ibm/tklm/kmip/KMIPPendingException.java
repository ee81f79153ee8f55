package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.payloads.KMIPPendingResponse;

/**
 * Thrown when an operation is pending (result status 2). It carries the Asynchronous Correlation
 * Value the client polls with.
 */
public class KMIPPendingException extends Exception {

	private static final long serialVersionUID = -4043318120937520386L;

	private byte[] asynchronousCorrelationValue;

	public KMIPPendingException(byte[] asynchronousCorrelationValue) {
		super("Operation pending");
		this.asynchronousCorrelationValue = asynchronousCorrelationValue;
	}

	public KMIPPendingException(KMIPPendingResponse response) {
		this(response.getAsynchronousCorrelationValue());
	}

	public byte[] getAsynchronousCorrelationValue() {
		return asynchronousCorrelationValue;
	}
}
