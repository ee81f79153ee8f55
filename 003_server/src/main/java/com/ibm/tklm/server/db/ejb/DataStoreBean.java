package com.ibm.tklm.server.db.ejb;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The data store over the server's database (ConnectionFactory).
 */
public class DataStoreBean implements DataStoreLocal {
	private final static String CLASS_NAME = DataStoreBean.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();

	private static final String DEVICE_TYPE_SQL = "SELECT DEVICE_TYPE_ID, NAME, BASE_FAMILY FROM KMT_DEVICE_TYPE WHERE ";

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
}
