package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMManagedObject;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.Statements;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * What the entities of this package share: queries for UUIDs, statements run in one transaction
 * and the device-type update of a key or certificate.
 */
class EntityUtils {
	private final static String CLASS_NAME = EntityUtils.class.getName();

	// message specific to this class: the object was changed or removed since it was read
	private static final String CTGKM0931E = "CTGKM0931E";

	private EntityUtils() {}

	/** The first column of the rows the query gives for the parameters. */
	static List<String> queryStrings(String sql, Object... params) throws TklmDataStoreException {
		return Statements.queryStrings(CLASS_NAME, "queryStrings(String, Object[])", sql, params);
	}

	/**
	 * Runs the statements, each with its parameters, in one transaction; the counts of rows each
	 * changed.
	 */
	static int[] update(String[] sql, Object[][] params) throws TklmDataStoreException {
		int[] counts = new int[sql.length];
		try {
			Connection conn = ConnectionFactory.getInstance().getConnection();
			synchronized (conn) {
				conn.setAutoCommit(false);
				try {
					for (int i = 0; i < sql.length; i++) {
						PreparedStatement ps = Statements.prepare(conn, sql[i], params[i]);
						try {
							counts[i] = ps.executeUpdate();
						} finally {
							ps.close();
						}
					}
					conn.commit();
				} finally {
					conn.rollback();
					conn.setAutoCommit(true);
				}
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "update(String[], Object[][])", ex);
		}
		return counts;
	}

	/**
	 * Sets the device type of the stored key or certificate to that of the object, when the
	 * stored version is the object's, and counts the version up.
	 */
	static void updateDeviceType(String table, String relationTable, String uuid, KLMManagedObject object)
			throws TklmDataStoreException {
		int[] counts = update(new String[] {"UPDATE " + relationTable + " SET DEVICE_TYPE_ID = ? WHERE UUID IN (SELECT UUID FROM "
				+ table + " WHERE UUID = ? AND VERSION = ?)", "UPDATE " + table + " SET VERSION = VERSION + 1 WHERE UUID = ? AND VERSION = ?"},
			new Object[][] {{object.getDeviceType(), uuid, object.getVersion()}, {uuid, object.getVersion()}});
		if (counts[1] == 0) {
			throw new TklmDataStoreException(CTGKM0931E, new Object[] {uuid});
		}
	}
}
