package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.DeviceService;

/**
 * The device types of the data store.
 */
public class DeviceServiceImpl implements DeviceService {

	public KLMDeviceType lookupDeviceType(KLMUserSession session, String name) throws KLMException {
		return APIUtil.getDataStore().lookupDeviceType(name);
	}

	public KLMDeviceType lookupDeviceType(KLMUserSession session, int instanceId) throws KLMException {
		return APIUtil.getDataStore().lookupDeviceType(instanceId);
	}
}
