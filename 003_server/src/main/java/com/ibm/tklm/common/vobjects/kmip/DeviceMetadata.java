package com.ibm.tklm.common.vobjects.kmip;

/**
 * Device information a KMIP client sends with its credential; names the device group.
 */
public class DeviceMetadata {
	private final String deviceGroup;

	public DeviceMetadata(String deviceGroup) {
		this.deviceGroup = deviceGroup;
	}

	public String getDeviceGroup() {
		return deviceGroup;
	}
}
