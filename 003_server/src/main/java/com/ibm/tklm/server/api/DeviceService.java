package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.Collection;
import java.util.Properties;

/**
 * The server's device types and devices.
 */
public interface DeviceService {

	/** The device type of this name, or null when there is none. */
	public KLMDeviceType lookupDeviceType(KLMUserSession session, String name) throws KLMException;

	/** The device type of this instance id, or null when there is none. */
	public KLMDeviceType lookupDeviceType(KLMUserSession session, int instanceId) throws KLMException;

	/** The extended properties of the device type with this instance id. */
	public Properties getDeviceTypeAttributes(KLMUserSession session, int instanceId) throws KLMException;

	/** The devices of the device type of this name, or all devices when it is null. */
	public Collection<KLMDevice> listDevices(KLMUserSession session, String deviceTypeName) throws KLMException;

	/** The device (a KLMDevice) of this serial number; DeviceNotFoundException when there is none. */
	public Object getDeviceEntry(KLMUserSession session, String serialNumber) throws KLMException;

	/** Removes the device and its attributes; whether there was one. */
	public boolean deleteDevice(KLMUserSession session, String deviceUuid) throws KLMException;

	/**
	 * Stores a new device of the serial number and device type, with the attributes whose values
	 * are not null.
	 */
	public void addDevice(KLMUserSession session, String serialNumber, String deviceTypeName, String[] names,
			Object[] values) throws KLMException;

	/** Sets the device's attributes of these names to the values (a null value removes one). */
	public void updateDevice(KLMUserSession session, String deviceUuid, String[] names, Object[] values)
			throws KLMException;
}
