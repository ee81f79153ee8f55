package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.db.daokmip.KmipKeyEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stored keys by alias and key store (KMT_KEY, KMT_KEYSTR_RN), written through the KMIP key
 * entity.
 */
public class KeyMetaDataEntity {
	private final static String CLASS_NAME = KeyMetaDataEntity.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();

	private static KeyMetaDataEntity theInstance = null;

	private KeyMetaDataEntity() {}

	public static synchronized KeyMetaDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new KeyMetaDataEntity();
		}
		return theInstance;
	}

	/** Stores the key, which is given a UUID when it has none, and returns it. */
	public KLMKey create(KLMKey key) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "create(KLMKey)", new Object[] {key.getAlias()});
		KmipKeyEntity.getInstance().create(key);
		debug.exit("klmstoreapi", CLASS_NAME, "create(KLMKey)", key.getUUID());
		return key;
	}

	/** The keys of the alias in the named key store, or null when there is none. */
	public KLMKey[] lookupKeyByAlias(String alias, String keyStoreName) throws TklmDataStoreException {
		List<KLMKey> keys = lookup(EntityUtils.queryStrings("SELECT K.UUID FROM KMT_KEY K, KMT_KEYSTR_RN R WHERE K.UUID = R.UUID"
				+ " AND K.ALIAS = ? AND R.KEYSTORE_NAME = ?", alias, keyStoreName));
		return keys.isEmpty() ? null : keys.toArray(new KLMKey[keys.size()]);
	}

	/**
	 * The keys in the named key store; of the key store with this UUID and of this device type
	 * unless the UUID is null and the device type -1.
	 */
	public Collection<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyStoreUuid, int deviceType)
			throws TklmDataStoreException {
		List<Object> params = new ArrayList<Object>();
		return lookup(EntityUtils.queryStrings("SELECT DISTINCT UUID FROM KMT_KEYSTR_RN WHERE "
				+ inKeyStore(params, keyStoreName, keyStoreUuid, deviceType), params.toArray()));
	}

	/** Sets the device type of the stored key to that of the given key, which carries the version read. */
	public void update(String uuid, KLMKey key) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "update(String, KLMKey)", new Object[] {uuid, key.getDeviceType()});
		EntityUtils.updateDeviceType("KMT_KEY", "KMT_KEYSTR_RN", uuid, key);
		debug.exit("klmstoreapi", CLASS_NAME, "update(String, KLMKey)");
	}

	/** The condition on a relation table's rows for searchKeysInKeyStore, its values added to params. */
	static String inKeyStore(List<Object> params, String keyStoreName, String keyStoreUuid, int deviceType) {
		params.add(keyStoreName);
		String condition = "KEYSTORE_NAME = ?";
		if (keyStoreUuid != null) {
			params.add(keyStoreUuid);
			condition += " AND KEYSTORE_UUID = ?";
		}
		if (deviceType != -1) {
			params.add(deviceType);
			condition += " AND DEVICE_TYPE_ID = ?";
		}
		return condition;
	}

	private static List<KLMKey> lookup(List<String> uuids) throws TklmDataStoreException {
		List<KLMKey> keys = new ArrayList<KLMKey>();
		for (String uuid : uuids) {
			keys.add((KLMKey) KmipKeyEntity.getInstance().lookupByUuid(uuid));
		}
		return keys;
	}
}
