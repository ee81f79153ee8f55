package com.ibm.tklm.common.vobjects;

/**
 * A device known to the server (for example a tape drive): serial number, world-wide name,
 * device type and the aliases of the keys it uses.
 */
public class KLMDevice {
	private String deviceUuid;
	private String serialNumber;
	private String wwn;
	private int deviceType = -1;
	private String keyAlias1;
	private String keyAlias2;
	private String symAlias;
	private boolean pending;

	public String getDeviceUuid() {
		return deviceUuid;
	}

	public void setDeviceUuid(String deviceUuid) {
		this.deviceUuid = deviceUuid;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getWwn() {
		return wwn;
	}

	public void setWwn(String wwn) {
		this.wwn = wwn;
	}

	/** The instance id of the device type. */
	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getKeyAlias1() {
		return keyAlias1;
	}

	public void setKeyAlias1(String keyAlias1) {
		this.keyAlias1 = keyAlias1;
	}

	public String getKeyAlias2() {
		return keyAlias2;
	}

	public void setKeyAlias2(String keyAlias2) {
		this.keyAlias2 = keyAlias2;
	}

	/** The alias of the symmetric key or key group the device uses. */
	public String getSymAlias() {
		return symAlias;
	}

	public void setSymAlias(String symAlias) {
		this.symAlias = symAlias;
	}

	/** True while the device waits for an administrator to accept it. */
	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public String toString() {
		return deviceUuid + " " + serialNumber + " type=" + deviceType + " wwn=" + wwn + " " + keyAlias1 + " "
				+ keyAlias2 + (pending ? " pending" : "");
	}
}
