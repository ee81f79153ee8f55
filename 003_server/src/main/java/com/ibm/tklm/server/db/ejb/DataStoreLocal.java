package com.ibm.tklm.server.db.ejb;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;

import java.util.Date;
import java.util.List;
import java.util.Properties;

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

	/** The extended properties of the device type with this instance id. */
	public Properties getDeviceTypeAttributes(int instanceId) throws KLMException;

	/** Stores the device audit record. */
	public void createDeviceAuditMeta(KLMDeviceAudit deviceAudit) throws KLMException;

	/** The keys of the alias in the named key store, or null when there is none. */
	public KLMKey[] lookupKeyByAlias(String alias, String keyStoreName) throws KLMException;

	/** The keys, with their material, of the alias and object type, or null when there is none. */
	public KLMKey[] getKeyMaterialByAlias(String alias, ObjectTypes objectType) throws KLMException;

	/**
	 * The alias of the first certificate whose subject key identifier is the key's: its X.509
	 * extension SKI when it has one, else its SHA-1 public key SKI (hexadecimal text); or null.
	 */
	public String getAliasBySKI(KLMKey key) throws KLMException;

	/** The private key, with its material, of the alias getAliasBySKI gives, or null. */
	public KLMKey getKeyMaterialBySKI(KLMKey key) throws KLMException;

	/** The first certificate, with its material, of the alias, or null. */
	public KLMCertificate getCertificateMaterialByAlias(String alias) throws KLMException;

	/** The first certificate of the alias in the named key store, or null. */
	public KLMCertificate lookupCertificateByAlias(String alias, String keyStoreName) throws KLMException;
}
