package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP revocation reason codes; the ordinal is the KMIP enumeration value.
 */
public enum ReasonCodeType {
	UNUSED, UNSPECIFIED, KEY_COMPROMISE, CA_COMPROMISE, AFFILIATION_CHANGED, SUPERSEDED,
	CESSATION_OF_OPERATION, PRIVILEGE_WITHDRAWN
}
