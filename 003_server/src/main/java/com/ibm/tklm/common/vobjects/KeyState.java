package com.ibm.tklm.common.vobjects;

/**
 * Life-cycle state of a key or certificate.
 */
public enum KeyState {
	PREACTIVE, ACTIVE, LIMITED_ACTIVE
}
