package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIP;

/**
 * Base of the request payloads. The direction is fixed, because parsing constructors ask for it
 * before any field is read.
 */
public abstract class KMIPRequestPayload extends KMIPPayload implements KMIP {

	protected KMIPRequestPayload() {
		super();
	}

	@Override
	public boolean isRequest() {
		return true;
	}
}
