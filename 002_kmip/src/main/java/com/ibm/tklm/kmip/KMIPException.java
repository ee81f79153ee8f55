package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.util.Utilities;

/**
 * Exception class for KMIP exceptions.
 */
public class KMIPException extends Exception {

	private static final long serialVersionUID = 2318221023727210329L;
	private int reason;
	private String message;
	private KMIPProtocolVersion version;

	/**
	 * The raw message is kept separately so getResultMessage returns it without the reason prefix
	 * that getMessage adds.
	 */
	public KMIPException(int reason, String message) {
		super(message);
		this.reason = reason;
		this.message = message;
	}

	public KMIPException(int reason, String message, Throwable cause) {
	    super(message, cause);
        this.reason = reason;
        this.message = message;
    }

	/**
	 * Can be set to define a protocol version in which an error occurred.
	 * 
	 * @param version
	 */
	public void setProtocolVersion(KMIPProtocolVersion version) {
		this.version = version;
	}

	/**
	 * @return Returns a protocol version linked to the error, in case the error occurred during processing an incoming message bearing
	 *         the version in the header.
	 */
	public KMIPProtocolVersion getProtocolVersion() {
		return version;
	}

	/**
	 * Returns the reason.
	 * 
	 * @return the reason
	 */
	public int getResultReason() {
		return reason;
	}

	/**
	 * Returns the result message.
	 * 
	 * @return the result message
	 */
	public String getResultMessage() {
		return message;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		// The reason code is rendered as the enumeration text for tag 4325502. ": message" is
		// appended only when a message exists, so a null message yields the reason text alone.
		String s = Utilities.getEnumerationAsString(4325502, reason);
		if (message != null) {
			s += ": " + message;
		}
		return s;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Unlike getMessage, this shows only the raw message, not the reason code.
		String h = "";

		StringBuilder sb = new StringBuilder();
		sb.append("KMIPException"); //$NON-NLS-1$
		sb.append(":"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Messages.getString("KMIPException.0")); //$NON-NLS-1$
		sb.append(": "); //$NON-NLS-1$
		sb.append(message);
		sb.append(", "); //$NON-NLS-1$
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_RESPONSE_HEADER")); //$NON-NLS-1$
		sb.append(h);
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

}
