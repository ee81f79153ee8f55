/*
 * Answers the data store's questions with SQL run through Statements, and for keys and
 * certificates in two steps: a query gives the UUIDs, then the entity singletons load each object
 * by UUID. The class keeps no state beyond its constant SQL texts, so its methods can run in any
 * order. Several methods return the first row in UUID order, or null when there is none.
 */
package com.ibm.tklm.server.db.ejb;

import com.ibm.security.keystoreski.SKIDefinition;
import com.ibm.security.keystoreski.SKIDefinitionFactory;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;
import com.ibm.tklm.server.db.dao.jdbc.Statements;
import com.ibm.tklm.server.db.daokmip.KmipCertificateEntity;
import com.ibm.tklm.server.db.daokmip.KmipKeyEntity;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The data store over the server's database (ConnectionFactory).
 */
public class DataStoreBean implements DataStoreLocal {
	private final static String CLASS_NAME = DataStoreBean.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Ends with WHERE, so the private lookupDeviceType appends the condition of its caller.
	 */
	private static final String DEVICE_TYPE_SQL = "SELECT DEVICE_TYPE_ID, NAME, BASE_FAMILY FROM KMT_DEVICE_TYPE WHERE ";
	/**
	 * DISTINCT keeps each UUID once when the join to KMT_KEYSTR_RN gives it several rows; OFFSET
	 * and FETCH page through the UUID order.
	 */
	private static final String KEY_MATERIAL_SQL = "SELECT DISTINCT K.UUID FROM KMT_KEY K, KMT_KEYSTR_RN R, KMT_DEVICE_TYPE D"
			+ " WHERE K.UUID = R.UUID AND R.DEVICE_TYPE_ID = D.DEVICE_TYPE_ID AND D.NAME = ? AND K.DESTROYDATE IS NULL"
			+ " ORDER BY K.UUID OFFSET ? ROWS FETCH FIRST ? ROWS ONLY";
	// a row written after the last backup: no backup is as late as the row
	private static final String NO_BACKUP_SQL = " O WHERE NOT EXISTS (SELECT 1 FROM KMT_BACKUP B WHERE B.BACKUP_DATE >= O.CREATEDATE) FETCH FIRST 1 ROWS ONLY";

	public KLMDeviceType lookupDeviceType(String name) throws KLMException {
		return lookupDeviceType("NAME = ?", name);
	}

	public KLMDeviceType lookupDeviceType(int instanceId) throws KLMException {
		return lookupDeviceType("DEVICE_TYPE_ID = ?", instanceId);
	}

	private KLMDeviceType lookupDeviceType(String condition, Object value) throws KLMException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookupDeviceType", new Object[] {value});
		// Reads the columns by position, in the order DEVICE_TYPE_SQL selects them.
		List<KLMDeviceType> types = Statements.query(CLASS_NAME, "lookupDeviceType", rs -> {
			KLMDeviceType type = new KLMDeviceType();
			type.setInstanceId(rs.getInt(1));
			type.setName(rs.getString(2));
			type.setBaseDeviceFamily(rs.getInt(3));
			return type;
		}, DEVICE_TYPE_SQL + condition, value);
		KLMDeviceType deviceType = types.isEmpty() ? null : types.get(0);
		debug.exit("klmstoreapi", CLASS_NAME, "lookupDeviceType", deviceType);
		return deviceType;
	}

	public boolean existKeysWithNoBackup() throws KLMException {
		return existWithNoBackup("KMT_KEY");
	}

	public boolean existCertificatesWithNoBackup() throws KLMException {
		return existWithNoBackup("KMT_CERT");
	}

	private boolean existWithNoBackup(String table) throws KLMException {
		// For KMT_KEY the statement reads "SELECT 1 FROM KMT_KEY O WHERE NOT EXISTS ..."; one row
		// is enough for an answer.
		boolean exist = !Statements.query(CLASS_NAME, "existWithNoBackup", "SELECT 1 FROM " + table + NO_BACKUP_SQL).isEmpty();
		debug.trace("klmstoreapi", CLASS_NAME, "existWithNoBackup", table + " " + exist);
		return exist;
	}

	public Date getLastBackupDate() throws KLMException {
		// An aggregate without GROUP BY gives one row even from an empty table, so get(0) is
		// present and holds NULL when there has been no backup.
		return Statements.query(CLASS_NAME, "getLastBackupDate", rs -> rs.getTimestamp(1), "SELECT MAX(BACKUP_DATE) FROM KMT_BACKUP").get(0);
	}

	public List<KLMKey> getKeyMaterial(String deviceTypeName, Integer offset, Integer count) throws KLMException {
		debug.entry("klmstoreapi", CLASS_NAME, "getKeyMaterial", new Object[] {deviceTypeName, offset, count});
		// offset counts from 1 and SQL OFFSET from 0: offset 11 with count 10 gives OFFSET 10, the
		// 11th to 20th keys.
		List<String> uuids = Statements.queryStrings(CLASS_NAME, "getKeyMaterial", KEY_MATERIAL_SQL, deviceTypeName, offset - 1, count);
		List<KLMKey> keys = new ArrayList<KLMKey>();
		// One lookup per UUID, keeping the UUID order of the query.
		for (String uuid : uuids) {
			keys.add((KLMKey) KmipKeyEntity.getInstance().lookupByUuid(uuid));
		}
		debug.exit("klmstoreapi", CLASS_NAME, "getKeyMaterial", keys.size());
		return keys;
	}

	public Properties getDeviceTypeAttributes(int instanceId) throws KLMException {
		Properties props = new Properties();
		for (Object[] row : Statements.query(CLASS_NAME, "getDeviceTypeAttributes",
				"SELECT PROP_NAME, PROP_VALUE FROM KMT_DEVICE_TYPE_ATTR WHERE DEVICE_TYPE_ID = ?", instanceId)) {
			// Rows with a null value are skipped because Properties, a Hashtable, rejects null
			// values.
			if (row[1] != null)
				props.setProperty((String) row[0], (String) row[1]);
		}
		return props;
	}

	public void createDeviceAuditMeta(KLMDeviceAudit audit) throws KLMException {
		Statements.update(CLASS_NAME, "createDeviceAuditMeta", "INSERT INTO KMT_DEVICE_AUDIT (SERIAL_NUMBER, DKI, KEY_ALIAS1, KEY_ALIAS2,"
				+ " ATTRIBUTES, VOLUME_SERIAL_NUMBER, WWN, DEVICE_TYPE_NAME, AUDIT_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				audit.getSerialNumber(), audit.getDki(), audit.getKeyAlias1(), audit.getKeyAlias2(), audit.getAttributes(),
				audit.getVolumeSerialNumber(), audit.getWwn(), audit.getDeviceTypeName(), audit.getTimeStamp());
	}

	public KLMKey[] lookupKeyByAlias(String alias, String keyStoreName) throws KLMException {
		return KeyMetaDataEntity.getInstance().lookupKeyByAlias(alias, keyStoreName);
	}

	public KLMKey[] getKeyMaterialByAlias(String alias, ObjectTypes objectType) throws KLMException {
		List<KLMKey> keys = new ArrayList<KLMKey>();
		for (String uuid : Statements.queryStrings(CLASS_NAME, "getKeyMaterialByAlias",
				"SELECT UUID FROM KMT_KEY WHERE ALIAS = ? AND OBJECT_TYPE = ? ORDER BY UUID", alias, objectType.name())) {
			keys.add((KLMKey) KmipKeyEntity.getInstance().lookupByUuid(uuid));
		}
		// No match gives null, not an empty array.
		return keys.isEmpty() ? null : keys.toArray(new KLMKey[keys.size()]);
	}

	public String getAliasBySKI(KLMKey key) throws KLMException {
		// The definition and the SKI are chosen by the same test, so both are of the X.509
		// extension kind or both of the SHA-1 public key kind.
		SKIDefinition definition = key.getX509ExtSKI() != null ? SKIDefinitionFactory.newX509ExtensionSKIDefinition()
				: SKIDefinitionFactory.newSHA1PublicKeySKIDefinition();
		String ski = key.getX509ExtSKI() != null ? key.getX509ExtSKI() : key.getSha1PubKeySKI();
		if (ski == null)
			return null;
		// Loads every certificate in turn, in UUID order, and stops at the first match, so the
		// cost grows with the number of certificates.
		for (String uuid : Statements.queryStrings(CLASS_NAME, "getAliasBySKI", "SELECT UUID FROM KMT_CERT ORDER BY UUID")) {
			KLMCertificate certificate = (KLMCertificate) KmipCertificateEntity.getInstance().lookupByUuid(uuid);
			try {
				// The computed SKI is compared as hexadecimal text, ignoring case.
				if (certificate.getCertificateMaterial() != null
						&& ski.equalsIgnoreCase(TKLMUtil.byteArrayToHexString(definition.getSKI(certificate.getCertificateMaterial()))))
					return certificate.getAlias();
			} catch (GeneralSecurityException e) {
				debug.trace("klmstoreapi", CLASS_NAME, "getAliasBySKI", e);
			}
		}
		return null;
	}

	public KLMKey getKeyMaterialBySKI(KLMKey key) throws KLMException {
		String alias = getAliasBySKI(key);
		// Takes the private key of the alias that comes first in UUID order.
		KLMKey[] keys = alias == null ? null : getKeyMaterialByAlias(alias, ObjectTypes.PRIVATE_KEY);
		return keys == null ? null : keys[0];
	}

	public KLMCertificate getCertificateMaterialByAlias(String alias) throws KLMException {
		return certificate("getCertificateMaterialByAlias", "SELECT UUID FROM KMT_CERT WHERE ALIAS = ? ORDER BY UUID", alias);
	}

	public KLMCertificate lookupCertificateByAlias(String alias, String keyStoreName) throws KLMException {
		return certificate("lookupCertificateByAlias", "SELECT C.UUID FROM KMT_CERT C, KMT_CERTSTR_RN R WHERE C.UUID = R.UUID"
				+ " AND C.ALIAS = ? AND R.KEYSTORE_NAME = ? ORDER BY C.UUID", alias, keyStoreName);
	}

	/* The certificate of the first UUID the query gives, or null. */
	private KLMCertificate certificate(String method, String sql, Object... params) throws KLMException {
		List<String> uuids = Statements.queryStrings(CLASS_NAME, method, sql, params);
		// Callers order by UUID, so this is the certificate with the lowest UUID.
		return uuids.isEmpty() ? null : (KLMCertificate) KmipCertificateEntity.getInstance().lookupByUuid(uuids.get(0));
	}
}
