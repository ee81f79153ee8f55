/*
 * Reads and writes devices with SQL through Statements, and asks the data store from APIUtil for
 * device types. Every device read goes through devices(), which appends a condition to one fixed
 * SELECT and maps each row to a KLMDevice. addDevice inserts the KMT_DEVICE row first and then
 * hands the attributes to updateDevice, which replaces each named attribute row. Device type names
 * become instance ids through deviceTypeId, which maps an unknown name to UNKNOWN's ordinal.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.DeviceNotFoundException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.db.dao.jdbc.Statements;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * The device types and devices of the data store. A device is a row of KMT_DEVICE; its further
 * attributes, stored as bytes (text in UTF-8), are rows of KMT_DEVICE_ATTR.
 */
public class DeviceServiceImpl implements DeviceService {
	private final static String CLASS_NAME = DeviceServiceImpl.class.getName();

	// message specific to this class: no device has the serial number
	private static final String CTGKM0940E = "CTGKM0940E";

	/**
	 * devices() reads the columns by position (row[0] to row[7]), so any change to this column
	 * list must be matched there.
	 */
	private static final String DEVICE_SQL = "SELECT UUID, SERIAL_NUMBER, WWN, DEVICE_TYPE_ID, KEY_ALIAS1, KEY_ALIAS2, SYM_ALIAS, PENDING FROM KMT_DEVICE";

	public KLMDeviceType lookupDeviceType(KLMUserSession session, String name) throws KLMException {
		return APIUtil.getDataStore().lookupDeviceType(name);
	}

	public KLMDeviceType lookupDeviceType(KLMUserSession session, int instanceId) throws KLMException {
		return APIUtil.getDataStore().lookupDeviceType(instanceId);
	}

	public Properties getDeviceTypeAttributes(KLMUserSession session, int instanceId) throws KLMException {
		return APIUtil.getDataStore().getDeviceTypeAttributes(instanceId);
	}

	public Collection<KLMDevice> listDevices(KLMUserSession session, String deviceTypeName) throws KLMException {
		// A null name adds no condition, so every device is listed.
		if (deviceTypeName == null)
			return devices("listDevices", "");
		// An unknown type name resolves to UNKNOWN's id, so the result is the devices stored as
		// UNKNOWN, not an empty list.
		return devices("listDevices", " WHERE DEVICE_TYPE_ID = ?", deviceTypeId(deviceTypeName));
	}

	public Object getDeviceEntry(KLMUserSession session, String serialNumber) throws KLMException {
		// With no ORDER BY, when several devices share a serial number, which one comes back first
		// is up to the database.
		List<KLMDevice> devices = devices("getDeviceEntry", " WHERE SERIAL_NUMBER = ?", serialNumber);
		if (devices.isEmpty())
			throw new DeviceNotFoundException(CTGKM0940E, new Object[] {serialNumber});
		return devices.get(0);
	}

	public boolean deleteDevice(KLMUserSession session, String deviceUuid) throws KLMException {
		// Attribute rows are removed before the device row. The result is true only when a
		// KMT_DEVICE row was actually deleted.
		Statements.update(CLASS_NAME, "deleteDevice", "DELETE FROM KMT_DEVICE_ATTR WHERE UUID = ?", deviceUuid);
		return Statements.update(CLASS_NAME, "deleteDevice", "DELETE FROM KMT_DEVICE WHERE UUID = ?", deviceUuid) > 0;
	}

	public void addDevice(KLMUserSession session, String serialNumber, String deviceTypeName, String[] names,
			Object[] values) throws KLMException {
		// Each new device gets a random UUID prefixed "DEVICE-" and starts as not pending.
		String uuid = "DEVICE-" + UUID.randomUUID();
		Statements.update(CLASS_NAME, "addDevice", "INSERT INTO KMT_DEVICE (UUID, SERIAL_NUMBER, DEVICE_TYPE_ID, PENDING) VALUES (?, ?, ?, ?)",
				uuid, serialNumber, deviceTypeId(deviceTypeName), Boolean.FALSE);
		// values must have at least as many entries as names, because updateDevice indexes values
		// by each name's position.
		updateDevice(session, uuid, names, values);
	}

	public void updateDevice(KLMUserSession session, String deviceUuid, String[] names, Object[] values)
			throws KLMException {
		// Each named attribute is deleted and then reinserted only when its value is non-null. For
		// example, names {"a"} with values {null} just removes attribute "a".
		for (int i = 0; i < names.length; i++) {
			Statements.update(CLASS_NAME, "updateDevice", "DELETE FROM KMT_DEVICE_ATTR WHERE UUID = ? AND ATTR_NAME = ?",
					deviceUuid, names[i]);
			if (values[i] != null) {
				Statements.update(CLASS_NAME, "updateDevice", "INSERT INTO KMT_DEVICE_ATTR (UUID, ATTR_NAME, ATTR_VALUE) VALUES (?, ?, ?)",
						deviceUuid, names[i], bytes(values[i]));
			}
		}
	}

	/** The devices of KMT_DEVICE that meet the condition. */
	static List<KLMDevice> devices(String method, String condition, Object... params) throws KLMException {
		List<KLMDevice> devices = new ArrayList<KLMDevice>();
		for (Object[] row : Statements.query(CLASS_NAME, method, DEVICE_SQL + condition, params)) {
			KLMDevice device = new KLMDevice();
			device.setDeviceUuid((String) row[0]);
			device.setSerialNumber((String) row[1]);
			device.setWwn((String) row[2]);
			// A null type column becomes -1, the same "no device type" marker the other services
			// use. Going through Number accepts whatever numeric type the driver returns.
			device.setDeviceType(row[3] == null ? -1 : ((Number) row[3]).intValue());
			device.setKeyAlias1((String) row[4]);
			device.setKeyAlias2((String) row[5]);
			device.setSymAlias((String) row[6]);
			// Only a value equal to Boolean.TRUE reads as pending. Null, or any other value, reads
			// as not pending.
			device.setPending(Boolean.TRUE.equals(row[7]));
			devices.add(device);
		}
		return devices;
	}

	/** The instance id of the device type of this name, UNKNOWN's when there is none. */
	static int deviceTypeId(String deviceTypeName) throws KLMException {
		KLMDeviceType type = APIUtil.getDataStore().lookupDeviceType(deviceTypeName);
		// For example, a name with no stored type yields DefaultDeviceType.UNKNOWN.ordinal()
		// instead of failing.
		return type == null ? DefaultDeviceType.UNKNOWN.ordinal() : type.getInstanceId();
	}

	private static byte[] bytes(Object value) throws KLMException {
		// Byte arrays are stored as they are; any other value is stored as its toString() in
		// UTF-8. Every Java platform must support UTF-8, so the catch only wraps the checked
		// exception.
		if (value instanceof byte[])
			return (byte[]) value;
		try {
			return value.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new KLMException(e);
		}
	}
}
