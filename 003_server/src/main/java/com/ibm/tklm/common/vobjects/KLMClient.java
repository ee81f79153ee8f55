package com.ibm.tklm.common.vobjects;

/**
 * A client of the KMIP server, by host and device type.
 */
public class KLMClient {
	public static final String TYPE_CLIENT = "CLIENT";

	private String uuid;
	private String host;
	private String type;
	private int deviceTypeUUID = -1;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** The instance id of the client's device type. */
	public int getDeviceTypeUUID() {
		return deviceTypeUUID;
	}

	public void setDeviceTypeUUID(int deviceTypeUUID) {
		this.deviceTypeUUID = deviceTypeUUID;
	}
}
