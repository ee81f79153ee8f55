package com.ibm.tklm.server.db.ejb;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;

import java.util.Date;
import java.util.List;

/**
 * The server's data store.
 */
public interface DataStoreLocal {

	/** The device type of this name, or null when there is none. */
	public KLMDeviceType lookupDeviceType(String name) throws KLMException;

	/** The device type of this instance id, or null when there is none. */
	public KLMDeviceType lookupDeviceType(int instanceId) throws KLMException;

	/** Whether a key was stored after the last backup (or there has been no backup). */
	public boolean existKeysWithNoBackup() throws KLMException;

	/** Whether a certificate was stored after the last backup (or there has been no backup). */
	public boolean existCertificatesWithNoBackup() throws KLMException;

	/** The date of the last backup, or null when there has been none. */
	public Date getLastBackupDate() throws KLMException;

	/**
	 * The keys, with their material, of the device type of this name that are not destroyed, in
	 * UUID order: count keys from the offset-th (the first is 1).
	 */
	public List<KLMKey> getKeyMaterial(String deviceTypeName, Integer offset, Integer count) throws KLMException;
}
