package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP cryptographic algorithms; the ordinal is the KMIP enumeration value.
 */
public enum AlgorithmType {
	UNUSED, DES, TRIPLE_DES, AES, RSA, DSA, ECDSA
}
