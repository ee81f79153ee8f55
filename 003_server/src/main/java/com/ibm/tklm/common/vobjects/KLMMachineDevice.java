/*
 * Links one KLMDevice to one KLMMachineIdentifier, both held by reference. The link has its own
 * UUID.
 */
package com.ibm.tklm.common.vobjects;

/**
 * The link of a device to a machine.
 */
public class KLMMachineDevice {
	private String machineDeviceUuid;
	private KLMDevice device;
	private KLMMachineIdentifier machineID;

	public void setMachineDeviceUuid(String machineDeviceUuid) {
		this.machineDeviceUuid = machineDeviceUuid;
	}

	public KLMDevice getDevice() {
		return device;
	}

	public void setDevice(KLMDevice device) {
		this.device = device;
	}

	public KLMMachineIdentifier getMachineID() {
		return machineID;
	}

	public void setMachineID(KLMMachineIdentifier machineID) {
		this.machineID = machineID;
	}
}
