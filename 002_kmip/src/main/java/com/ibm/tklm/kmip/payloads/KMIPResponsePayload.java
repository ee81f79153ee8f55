package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIP;

/**
 * Base of the response payloads. A plain response reports success; error, pending and failed
 * check responses override the result fields that the batch item copies.
 */
public abstract class KMIPResponsePayload extends KMIPPayload implements KMIP {

	protected KMIPResponsePayload() {
		super();
	}

	@Override
	public boolean isRequest() {
		return false;
	}

	/**
	 * Result Status: 0 success, 1 operation failed, 2 operation pending.
	 */
	public int getResultStatus() {
		return 0;
	}

	public Integer getResultReason() {
		return null;
	}

	public String getResultMessage() {
		return null;
	}
}
