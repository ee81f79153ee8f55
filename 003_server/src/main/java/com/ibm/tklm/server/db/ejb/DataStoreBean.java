package com.ibm.tklm.server.db.ejb;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.daokmip.KmipKeyEntity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The data store over the server's database (ConnectionFactory).
 */
public class DataStoreBean implements DataStoreLocal {
	private final static String CLASS_NAME = DataStoreBean.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();

	private static final String DEVICE_TYPE_SQL = "SELECT DEVICE_TYPE_ID, NAME, BASE_FAMILY FROM KMT_DEVICE_TYPE WHERE ";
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
		KLMDeviceType deviceType = null;
		try {
			PreparedStatement ps = ConnectionFactory.getInstance().getConnection().prepareStatement(DEVICE_TYPE_SQL + condition);
			try {
				ps.setObject(1, value);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					deviceType = new KLMDeviceType();
					deviceType.setInstanceId(rs.getInt(1));
					deviceType.setName(rs.getString(2));
					deviceType.setBaseDeviceFamily(rs.getInt(3));
				}
			} finally {
				ps.close();
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookupDeviceType", ex);
		}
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
		boolean exist = false;
		try {
			PreparedStatement ps = ConnectionFactory.getInstance().getConnection().prepareStatement("SELECT 1 FROM " + table + NO_BACKUP_SQL);
			try {
				exist = ps.executeQuery().next();
			} finally {
				ps.close();
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "existWithNoBackup", ex);
		}
		debug.trace("klmstoreapi", CLASS_NAME, "existWithNoBackup", table + " " + exist);
		return exist;
	}

	public Date getLastBackupDate() throws KLMException {
		Date date = null;
		try {
			PreparedStatement ps = ConnectionFactory.getInstance().getConnection().prepareStatement("SELECT MAX(BACKUP_DATE) FROM KMT_BACKUP");
			try {
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					date = rs.getTimestamp(1);
				}
			} finally {
				ps.close();
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "getLastBackupDate", ex);
		}
		return date;
	}

	public List<KLMKey> getKeyMaterial(String deviceTypeName, Integer offset, Integer count) throws KLMException {
		debug.entry("klmstoreapi", CLASS_NAME, "getKeyMaterial", new Object[] {deviceTypeName, offset, count});
		List<String> uuids = new ArrayList<String>();
		try {
			PreparedStatement ps = ConnectionFactory.getInstance().getConnection().prepareStatement(KEY_MATERIAL_SQL);
			try {
				ps.setString(1, deviceTypeName);
				ps.setInt(2, offset - 1);
				ps.setInt(3, count);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					uuids.add(rs.getString(1));
				}
			} finally {
				ps.close();
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "getKeyMaterial", ex);
		}
		List<KLMKey> keys = new ArrayList<KLMKey>();
		for (String uuid : uuids) {
			keys.add((KLMKey) KmipKeyEntity.getInstance().lookupByUuid(uuid));
		}
		debug.exit("klmstoreapi", CLASS_NAME, "getKeyMaterial", keys.size());
		return keys;
	}
}
