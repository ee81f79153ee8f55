/*
 * Writes a device type's extended properties as name/value rows. update builds matching lists of
 * statements and parameter arrays and hands them to EntityUtils.update. EntityUtils.update runs
 * them in one transaction, so a failure leaves the stored properties unchanged.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The stored device types' extended properties (KMT_DEVICE_TYPE_ATTR).
 */
public class DeviceTypeEntity {
	private final static String CLASS_NAME = DeviceTypeEntity.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();

	private static DeviceTypeEntity theInstance = null;

	private DeviceTypeEntity() {}

	public static synchronized DeviceTypeEntity getInstance() {
		if (theInstance == null) {
			theInstance = new DeviceTypeEntity();
		}
		return theInstance;
	}

	/**
	 * Stores the extended properties of the device type with this instance id: they replace
	 * all stored ones when replace is true, else only the stored ones of the same names.
	 */
	public void update(int instanceId, KLMDeviceType deviceType, boolean replace) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "update(int, KLMDeviceType, boolean)", new Object[] {instanceId, deviceType, replace});
		// Null properties count as empty. With replace true this deletes every stored property of
		// the type. With replace false no statements are run.
		Properties props = deviceType.getExtendedProperties() == null ? new Properties() : deviceType.getExtendedProperties();
		List<String> sql = new ArrayList<String>();
		List<Object[]> params = new ArrayList<Object[]>();
		if (replace) {
			// This delete comes first in the list, so the inserts that follow are the only rows
			// left for the type.
			sql.add("DELETE FROM KMT_DEVICE_TYPE_ATTR WHERE DEVICE_TYPE_ID = ?");
			params.add(new Object[] {instanceId});
		}
		// Each name is deleted before it is inserted, so a stored value is overwritten rather than
		// duplicated. For example, {a=1} with replace false gives two statements: a DELETE of a,
		// then an INSERT of a=1.
		for (String name : props.stringPropertyNames()) {
			sql.add("DELETE FROM KMT_DEVICE_TYPE_ATTR WHERE DEVICE_TYPE_ID = ? AND PROP_NAME = ?");
			params.add(new Object[] {instanceId, name});
			sql.add("INSERT INTO KMT_DEVICE_TYPE_ATTR (DEVICE_TYPE_ID, PROP_NAME, PROP_VALUE) VALUES (?, ?, ?)");
			params.add(new Object[] {instanceId, name, props.getProperty(name)});
		}
		EntityUtils.update(sql.toArray(new String[sql.size()]), params.toArray(new Object[params.size()][]));
		debug.exit("klmstoreapi", CLASS_NAME, "update(int, KLMDeviceType, boolean)");
	}
}
