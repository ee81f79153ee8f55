package com.ibm.tklm.common.vobjects;

/**
 * A machine (host) that devices are attached to, by identifier and descriptive text.
 */
public class KLMMachineIdentifier {
	private String machineID;
	private String machineText;

	public String getMachineID() {
		return machineID;
	}

	public void setMachineID(String machineID) {
		this.machineID = machineID;
	}

	public String getMachineText() {
		return machineText;
	}

	public void setMachineText(String machineText) {
		this.machineText = machineText;
	}
}
