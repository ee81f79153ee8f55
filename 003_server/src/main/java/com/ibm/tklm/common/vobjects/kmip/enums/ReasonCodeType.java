package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP revocation reason codes; UNUSED (0) stands for none given.
 */
public enum ReasonCodeType {
	UNUSED
}
