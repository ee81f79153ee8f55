/*
 * Privileged action that calls keyService.setDeviceType with a null first argument and the given
 * key, then returns null. Its only effect is that service call.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.api.KeyOperationService;

import java.security.PrivilegedExceptionAction;

/**
 * Stores the device type of the key (found by its UUID).
 */
class KeyDeviceTypeAction implements PrivilegedExceptionAction<Object> {

	private final KeyOperationService keyService;

	private final KLMKey key;

	KeyDeviceTypeAction(KeyGroupManager manager, KeyOperationService keyService, KLMKey key) {
		this.keyService = keyService;
		this.key = key;
	}

	@Override
	public Object run() throws Exception {
		keyService.setDeviceType(null, key);
		return null;
	}
}
