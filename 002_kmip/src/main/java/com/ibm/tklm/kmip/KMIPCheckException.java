package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.util.Utilities;

/**
 * This exception is special since it actually contains additional information about the
 * allowed maximum number, usage mask, and lease time.
 * 
 * Unlike the standard KMIPException, we do not specify a reason here.
 */
public class KMIPCheckException extends Exception {

	private static final long serialVersionUID = -1826608886133334055L;
	private Long count;
	private Integer usageMask;
	private Integer leaseTime;
	private String resultMessage;

	/**
	 * 
	 * @param count
	 *            - this can be NULL
	 * @param usageMask
	 *            - this can be NULL
	 * @param leaseTime
	 *            - this can be NULL
	 * @param resultMessage
	 *            - the result message kept with the check values
	 * @throws KMIPException
	 *             - will be thrown if all check values are null
	 */
	public KMIPCheckException(Long count, Integer usageMask, Integer leaseTime, String resultMessage) throws KMIPException {
		super();
		// At least one check value must be non-null. If all three are null, the constructor throws
		// a KMIPException with reason 7 instead of building this exception.
		if (count == null && usageMask == null && leaseTime == null) {
			throw new KMIPException(7, Messages.getString("KMIPCheckException.0")); //$NON-NLS-1$
		}
		this.count = count;
		this.usageMask = usageMask;
		this.leaseTime = leaseTime;
		this.resultMessage = resultMessage;
	}

	/**
	 * @return the count
	 */
	public Long getCount() {
		return count;
	}

	/**
	 * @return the usageMask
	 */
	public Integer getUsageMask() {
		return usageMask;
	}

	/**
	 * @return the leaseTime
	 */
	public Integer getLeaseTime() {
		return leaseTime;
	}

	/**
	 * @return the message
	 */
	public String getResultMessage() {
		return resultMessage;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.getString("KMIPCheckException.1")); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$

		sb.append(KMIPText.getFieldName("KMIPText.FIELD_USAGE_LIMITS_COUNT")); //$NON-NLS-1$
		sb.append(": ");//$NON-NLS-1$
		// StringBuilder writes a null Long as "null", so an unset count prints the same way as the
		// usage mask branch below.
		sb.append(count);
		sb.append(", "); //$NON-NLS-1$

		sb.append(KMIPText.getFieldName("KMIPText.FIELD_CRYPTOGRAPHIC_USAGE_MASK")); //$NON-NLS-1$
		sb.append(": ");//$NON-NLS-1$
		// The usage mask is shown twice: as hex and as the names decoded from the same int.
		if (usageMask != null) {
			sb.append(Utilities.intToHex(usageMask.intValue()));
			sb.append(" (");
			sb.append(Utilities.getUsage(usageMask.intValue()));
			sb.append(") ");
		} else {
			sb.append("null");
		}
		sb.append(", "); //$NON-NLS-1$

		sb.append(KMIPText.getFieldName("KMIPText.FIELD_LEASE_TIME")); //$NON-NLS-1$
		sb.append(": ");//$NON-NLS-1$
		sb.append(leaseTime);
		sb.append(" }");//$NON-NLS-1$
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Delegates so that logging the exception shows the check values rather than the default
		// Throwable text.
		return getMessage();
	}
}
