package com.ibm.tklm.kmip;

/**
 * Protocol constants of KMIP 1.0 that payloads name instead of writing the number. The values are
 * those of the KMIP specification; KMIPv11 and KMIPv12 add the later ones.
 */
public interface KMIP
{
	public static final int TAG_ATTRIBUTE=0x420008;
	public static final int TAG_UNIQUE_IDENTIFIER=0x420094;

	/**
	 * Operation codes, carried under the Operation tag 0x42005C.
	 */
	public static final int OPERATION_ADD_ATTRIBUTE=0x0D;
	public static final int OPERATION_ACTIVATE=0x12;
	public static final int OPERATION_ARCHIVE=0x15;
}
