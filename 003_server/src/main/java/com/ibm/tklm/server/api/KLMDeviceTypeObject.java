package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.KLMDeviceType;

/**
 * A device type as the object of an operation whose permission AuthorizationService checks.
 */
public class KLMDeviceTypeObject {
	private final KLMDeviceType deviceType;

	public KLMDeviceTypeObject(KLMDeviceType deviceType) {
		this.deviceType = deviceType;
	}
}
