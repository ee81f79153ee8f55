package com.ibm.tklm.kmip;

/**
 * Per-message state of the server: the request being answered and the client that sent it. The
 * dispatcher makes one by reflection for each message and calls init first.
 */
public class KMIPSessionContext {

	protected KMIPMessage request;
	protected KMIPClientIdentification clientIdentification;

	public KMIPSessionContext() {
	}

	public void init(KMIPMessage request, KMIPClientIdentification clientIdentification) {
		this.request = request;
		this.clientIdentification = clientIdentification;
	}

	public KMIPClientIdentification getClientIdentification() {
		return clientIdentification;
	}

	/**
	 * The Batch Error Continuation Option of the request header; without one it is Stop (2), the
	 * default of the KMIP specification.
	 */
	public int getBatchErrorContinuation() {
		Integer option = null;
		if (request != null && request.getHeader() != null) {
			option = request.getHeader().getBatchErrorContinuationOption();
		}
		return (option == null) ? 2 : option.intValue();
	}

	/**
	 * True when the request header sets the Asynchronous Indicator, i.e. the client accepts a
	 * pending answer.
	 */
	public boolean clientSupportsAsynchronous() {
		if (request == null || request.getHeader() == null) {
			return false;
		}
		Boolean asynchronous = request.getHeader().getAsynchronousIndicator();
		return (asynchronous != null) && asynchronous.booleanValue();
	}
}
