package com.ibm.tklm.common.vobjects;

import java.util.Properties;

/**
 * A device type (device group): its instance id, name, base device family and extended
 * properties. Built-in types have their DefaultDeviceType ordinal as instance id; a family's
 * ordinal equals that of the built-in type of the same name.
 */
public class KLMDeviceType {

	/** The built-in device types. */
	public enum DefaultDeviceType {
		UNKNOWN, TS3592, LTO, DS8K, DS5K, GENERIC, SSL, SSLClient, SPIKE, SPIKEClient, CONFLICTED;

		public String getDeviceTypeName() {
			return name();
		}
	}

	/** The device families a device type belongs to. */
	public enum BaseDeviceFamily {
		UNKNOWN, TS3592, LTO, DS8K, DS5K, GENERIC, MANY_DEVICES_TO_MANY_KEYS;

		public String getFamilyName() {
			return name();
		}
	}

	private int instanceId = -1;
	private String name;
	private int baseDeviceFamily = -1;
	private Properties extendedProperties;

	public int getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The BaseDeviceFamily ordinal. */
	public int getBaseDeviceFamily() {
		return baseDeviceFamily;
	}

	public void setBaseDeviceFamily(int baseDeviceFamily) {
		this.baseDeviceFamily = baseDeviceFamily;
	}

	public Properties getExtendedProperties() {
		return extendedProperties;
	}

	public void setExtendedProperties(Properties extendedProperties) {
		this.extendedProperties = extendedProperties;
	}

	public String toString() {
		return instanceId + " " + name + " family=" + baseDeviceFamily + " " + extendedProperties;
	}
}
