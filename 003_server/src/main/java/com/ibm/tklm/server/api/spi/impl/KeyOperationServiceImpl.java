package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.db.dao.jdbc.Statements;
import com.ibm.tklm.server.db.daokmip.KmipKeyEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The keys of the data store (KMT_KEY, their key stores and device type in KMT_KEYSTR_RN).
 */
public class KeyOperationServiceImpl implements KeyOperationService {
	private final static String CLASS_NAME = KeyOperationServiceImpl.class.getName();

	public Collection<KLMKey> searchKeys(KLMUserSession session, KLMKey template) throws KLMException {
		StringBuilder sql = new StringBuilder("SELECT DISTINCT K.UUID FROM KMT_KEY K LEFT JOIN KMT_KEYSTR_RN R ON K.UUID = R.UUID WHERE 1 = 1");
		List<Object> params = new ArrayList<Object>();
		if (template.getAlias() != null) {
			sql.append(" AND K.ALIAS = ?");
			params.add(template.getAlias());
		}
		if (!template.getKeyStoreNames().isEmpty()) {
			sql.append(" AND R.KEYSTORE_NAME = ?");
			params.add(template.getKeyStoreNames().iterator().next());
		}
		List<KLMKey> keys = new ArrayList<KLMKey>();
		for (String uuid : Statements.queryStrings(CLASS_NAME, "searchKeys", sql.append(" ORDER BY K.UUID").toString(),
				params.toArray())) {
			keys.add((KLMKey) KmipKeyEntity.getInstance().lookupByUuid(uuid));
		}
		return keys;
	}

	public KLMKey searchKey(KLMUserSession session, String keyId) throws KLMException {
		KLMKey key = (KLMKey) KmipKeyEntity.getInstance().lookupByUuid(keyId);
		if (key == null) {
			List<String> uuids = Statements.queryStrings(CLASS_NAME, "searchKey", "SELECT UUID FROM KMT_KEY WHERE ALIAS = ? ORDER BY UUID", keyId);
			if (!uuids.isEmpty())
				key = (KLMKey) KmipKeyEntity.getInstance().lookupByUuid(uuids.get(0));
		}
		return key;
	}

	public void setDeviceType(KLMUserSession session, KLMKey key) throws KLMException {
		Statements.update(CLASS_NAME, "setDeviceType", "UPDATE KMT_KEYSTR_RN SET DEVICE_TYPE_ID = ? WHERE UUID = ?",
				key.getDeviceType(), key.getUUID());
	}
}
