/*
 * Pairs a revocation reason code with an optional message in one REVOCATION_REASON attribute
 * value.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The KMIP Revocation Reason attribute: reason code (ReasonCodeType ordinal) and message.
 */
public class RevocationReason extends Attribute {

	/**
	 * The message may be null; toString then leaves it out.
	 */
	public static class RevocationReasonValue {
		private final int reasonCode;
		private final String message;

		public RevocationReasonValue(int reasonCode, String message) {
			this.reasonCode = reasonCode;
			this.message = message;
		}

		public int getReasonCode() {
			return reasonCode;
		}

		public String getRevocationMessage() {
			return message;
		}

		public String toString() {
			// Code 0 with a null message gives "0", and code 0 with the message "expired" gives "0
			// expired".
			return reasonCode + (message == null ? "" : " " + message);
		}
	}

	public RevocationReason(int reasonCode, String message) {
		super(Types.REVOCATION_REASON, new RevocationReasonValue(reasonCode, message));
	}

	public RevocationReasonValue getValue() {
		return (RevocationReasonValue) getFirstValue();
	}
}
