package com.ibm.tklm.kmip.util;

/**
 * TTLV tags of the KMIP specification named by the crypto code.
 */
public class KMIPTag {
	public static final int KEY_MATERIAL = 0x420043;
}
