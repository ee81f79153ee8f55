/*
 * Holds one audit record of the keys served to a device as a plain mutable bean with no logic or
 * checks. Each field starts null and changes only through its setter, so a record may be partly
 * filled.
 */
package com.ibm.tklm.common.vobjects;

import java.sql.Timestamp;

/**
 * An audit record of the keys served to a device.
 */
public class KLMDeviceAudit {
	private String serialNumber;
	private String dki;
	/**
	 * The first of two key aliases kept per record; the two are set and read separately.
	 */
	private String keyAlias1;
	private String keyAlias2;
	private String attributes;
	private String volumeSerialNumber;
	private String wwn;
	private String deviceTypeName;
	/**
	 * Kept as java.sql.Timestamp, which holds nanoseconds beyond a plain Date.
	 */
	private Timestamp timeStamp;

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDki() {
		return dki;
	}

	public void setDki(String dki) {
		this.dki = dki;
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

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public String getVolumeSerialNumber() {
		return volumeSerialNumber;
	}

	public void setVolumeSerialNumber(String volumeSerialNumber) {
		this.volumeSerialNumber = volumeSerialNumber;
	}

	public String getWwn() {
		return wwn;
	}

	public void setWwn(String wwn) {
		this.wwn = wwn;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}

	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	/**
	 * Returns the stored Timestamp itself, not a copy, so changing it changes this record.
	 */
	public Timestamp getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Timestamp timeStamp) {
		this.timeStamp = timeStamp;
	}
}
