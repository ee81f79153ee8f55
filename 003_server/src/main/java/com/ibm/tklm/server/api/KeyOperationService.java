package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.Collection;

/**
 * The server's key operations.
 */
public interface KeyOperationService {

	/** The keys of the template's alias and key store name, where it sets them. */
	public Collection<KLMKey> searchKeys(KLMUserSession session, KLMKey template) throws KLMException;

	/** The key of this UUID, else the first of this alias, or null. */
	public KLMKey searchKey(KLMUserSession session, String keyId) throws KLMException;

	/** Stores the device type of the key of the same UUID. */
	public void setDeviceType(KLMUserSession session, KLMKey key) throws KLMException;
}
