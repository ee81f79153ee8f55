package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

/**
 * Answer for an operation that is still pending (Result Status 2). The batch item takes only the
 * status and the Asynchronous Correlation Value from it, so it has no payload fields.
 */
public class KMIPPendingResponse extends KMIPResponsePayload {

	private byte[] asynchronousCorrelationValue;

	public KMIPPendingResponse(KMIPPendingException e) {
		this.asynchronousCorrelationValue = e.getAsynchronousCorrelationValue();
	}

	public byte[] getAsynchronousCorrelationValue() {
		return asynchronousCorrelationValue;
	}

	@Override
	public int getResultStatus() {
		return 2;
	}

	/**
	 * Not known here: the batch item carrying this response has the operation.
	 */
	@Override
	public int getOperation() {
		return 0;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		return null;
	}

	@Override
	public String toOnelineString() {
		return "KMIPPendingResponse { " + Utilities.byteArrayToHexString(asynchronousCorrelationValue) + " } ";
	}
}
