package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP key format types; the ordinal is the KMIP enumeration value.
 */
public enum KeyFormat {
	UNUSED, RAW, OPAQUE, PKCS1, PKCS8, X509
}
