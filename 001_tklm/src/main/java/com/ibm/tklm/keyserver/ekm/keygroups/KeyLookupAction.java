/*
 * Privileged action that returns the collection keyService.searchKeys gives for the template key,
 * called with a null first argument. The collection is handed back as the service returns it.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.api.KeyOperationService;

import java.util.Collection;

import java.security.PrivilegedExceptionAction;

/**
 * The keys that match the template.
 */
class KeyLookupAction implements PrivilegedExceptionAction<Collection<KLMKey>> {

	private final KeyOperationService keyService;

	private final KLMKey key;

	KeyLookupAction(KeyGroupManager manager, KeyOperationService keyService, KLMKey key) {
		this.keyService = keyService;
		this.key = key;
	}

	@Override
	public Collection<KLMKey> run() throws Exception {
		return keyService.searchKeys(null, key);
	}
}
