package com.ibm.tklm.kmip.util;

/**
 * Encoding Option values (tag 0x4200A3, KMIP 1.1).
 */
public class KMIPEncodingOption {
	public static final int NO_ENCODING = 1;
	public static final int TTLV_ENCODING = 2;
}
