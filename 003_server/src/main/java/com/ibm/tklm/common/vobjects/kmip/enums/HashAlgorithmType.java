package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP hashing algorithms; the ordinal is the KMIP enumeration value.
 */
public enum HashAlgorithmType {
	UNUSED, MD2, MD4, MD5, SHA1, SHA224, SHA256, SHA384, SHA512
}
