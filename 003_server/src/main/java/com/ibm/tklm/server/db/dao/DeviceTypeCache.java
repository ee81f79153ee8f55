/*
 * Loads every stored device type once. The constructor reads all ids and looks each one up through
 * a DataStoreBean, keyed by the id as an integer. Types stored after the first getInstance call
 * are not in the map.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.db.ejb.DataStoreBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored device types by instance id, read from the data store when the cache is made.
 */
public class DeviceTypeCache {
	private static DeviceTypeCache theInstance = null;

	private final Map<Integer, KLMDeviceType> deviceTypes = new HashMap<Integer, KLMDeviceType>();

	private DeviceTypeCache() throws KLMException {
		List<String> ids = EntityUtils.queryStrings("SELECT DEVICE_TYPE_ID FROM KMT_DEVICE_TYPE");
		DataStoreBean dataStore = new DataStoreBean();
		for (String id : ids) {
			deviceTypes.put(Integer.valueOf(id), dataStore.lookupDeviceType(Integer.parseInt(id)));
		}
	}

	public static synchronized DeviceTypeCache getInstance() throws KLMException {
		if (theInstance == null) {
			// If a lookup fails, the exception leaves theInstance null, so the next call tries
			// again.
			theInstance = new DeviceTypeCache();
		}
		return theInstance;
	}
}
