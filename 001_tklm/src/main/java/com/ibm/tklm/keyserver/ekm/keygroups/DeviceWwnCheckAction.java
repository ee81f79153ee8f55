package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.vobjects.KLMDevice;

import java.security.PrivilegedExceptionAction;

/**
 * Whether the world wide name is the one stored for the device.
 */
class DeviceWwnCheckAction implements PrivilegedExceptionAction<Boolean> {

	private final KLMDevice device;

	private final String wwn;

	DeviceWwnCheckAction(KeyGroupManager manager, KLMDevice device, String wwn) {
		this.device = device;
		this.wwn = wwn;
	}

	@Override
	public Boolean run() throws Exception {
		return Boolean.valueOf(wwn != null && wwn.equalsIgnoreCase(device.getWwn()));
	}
}
