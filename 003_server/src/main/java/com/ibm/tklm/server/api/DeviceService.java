package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;

/**
 * The server's device types.
 */
public interface DeviceService {

	/** The device type of this name, or null when there is none. */
	public KLMDeviceType lookupDeviceType(KLMUserSession session, String name) throws KLMException;

	/** The device type of this instance id, or null when there is none. */
	public KLMDeviceType lookupDeviceType(KLMUserSession session, int instanceId) throws KLMException;
}
