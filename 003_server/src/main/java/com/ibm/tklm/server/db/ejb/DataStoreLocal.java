package com.ibm.tklm.server.db.ejb;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;

/**
 * The server's data store.
 */
public interface DataStoreLocal {

	/** The device type of this name, or null when there is none. */
	public KLMDeviceType lookupDeviceType(String name) throws KLMException;

	/** The device type of this instance id, or null when there is none. */
	public KLMDeviceType lookupDeviceType(int instanceId) throws KLMException;
}
