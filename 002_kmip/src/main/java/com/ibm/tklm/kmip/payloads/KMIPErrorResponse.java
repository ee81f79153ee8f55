/*
 * Holds the operation code, result reason and message of a failed operation so that they can
 * travel through the response-payload interface without any encoded body. The constructor sets the
 * three values once and the getters return them unchanged. getResultStatus reports a fixed status,
 * getKMIPDataTypeObjects logs a warning and yields null, and toOnelineString prints the two codes
 * in hex for logs.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPErrorResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPErrorResponse.class.getName());

	private int operation;
	private int resultReason;
	private String resultMessage;
	
	public KMIPErrorResponse(int operation, int resultReason, String resultMessage){
		this.operation = operation;
		this.resultReason = resultReason;
		this.resultMessage = resultMessage;
	}
	
	@Override
	public int getOperation() {
		return operation;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// An error payload has no element list, so this logs a warning and returns null; any
		// caller that builds a message body from it must check for null before iterating.
		logger.warn(Messages.getString("KMIPErrorResponse.0")); //$NON-NLS-1$
		return null;
	}

	@Override
	public int getResultStatus() {
		// operation failed
		return 1;
	}

	@Override
	public Integer getResultReason() {
		return resultReason;
	}
	
	@Override
	public String getResultMessage(){
		return resultMessage;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPErrorResponse"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_OPERATION")); //$NON-NLS-1$
		sb.append(": "); //$NON-NLS-1$
		// The operation code and the result reason are printed through Utilities.intToHex rather
		// than in decimal.
		sb.append(Utilities.intToHex(operation));
		sb.append(" - "); //$NON-NLS-1$
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_RESULT_REASON")); //$NON-NLS-1$
		sb.append(": "); //$NON-NLS-1$
		sb.append(Utilities.intToHex(resultReason));
		sb.append(" - "); //$NON-NLS-1$
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_RESULT_MESSAGE")); //$NON-NLS-1$
		sb.append(": "); //$NON-NLS-1$
		sb.append(resultMessage);
		sb.append(" - "); //$NON-NLS-1$
		return sb.toString();
	}

}
