/*
 * Fetches the device entry for the serial number, with a null first argument, and casts it to
 * KLMDevice. A result of another type fails with ClassCastException, while null passes the cast.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.server.api.DeviceService;

import java.security.PrivilegedExceptionAction;

/**
 * The device of the serial number.
 */
class DeviceLookupAction implements PrivilegedExceptionAction<KLMDevice> {

	private final DeviceService devService;

	private final String serialNumber;

	DeviceLookupAction(KeyGroupManager manager, DeviceService devService, String serialNumber) {
		this.devService = devService;
		this.serialNumber = serialNumber;
	}

	@Override
	public KLMDevice run() throws Exception {
		return (KLMDevice) devService.getDeviceEntry(null, serialNumber);
	}
}
