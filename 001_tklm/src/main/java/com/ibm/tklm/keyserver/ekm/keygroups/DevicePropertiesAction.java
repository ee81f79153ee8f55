/*
 * Privileged action that returns the attribute Properties the device service gives for an int
 * device type, called with a null first argument. The result is returned as it comes.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.server.api.DeviceService;

import java.util.Properties;

import java.security.PrivilegedExceptionAction;

/**
 * The attributes of the device type.
 */
class DevicePropertiesAction implements PrivilegedExceptionAction<Properties> {

	private final DeviceService devService;

	private final int deviceType;

	DevicePropertiesAction(KeyGroupManager manager, DeviceService devService, int deviceType) {
		this.devService = devService;
		this.deviceType = deviceType;
	}

	@Override
	public Properties run() throws Exception {
		return devService.getDeviceTypeAttributes(null, deviceType);
	}
}
