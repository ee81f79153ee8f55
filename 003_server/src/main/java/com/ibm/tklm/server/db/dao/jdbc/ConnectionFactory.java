package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

/**
 * Singleton that owns the server's one database connection. Callers share it and do not close
 * it. The database is H2 in DB2 mode, reached through the DB2 driver, in the server's folder
 * unless the configuration names another URL under Database.url. The schema is created, and the
 * default device types are stored, when the database is first opened.
 */
public class ConnectionFactory {
	private final static String CLASS_NAME = ConnectionFactory.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();

	/** The configuration key of the JDBC URL. */
	public static final String DATABASE_URL = "Database.url";
	private static final String DRIVER = "com.ibm.db2.jcc.DB2Driver";
	private static final String SCHEMA = "schema.sql";

	private static ConnectionFactory theInstance = null;

	private Connection connection = null;
	private String url = null;

	private ConnectionFactory() {}

	public static synchronized ConnectionFactory getInstance() {
		if (theInstance == null) {
			theInstance = new ConnectionFactory();
		}
		return theInstance;
	}

	/**
	 * The shared connection, opened on first use and again when it was closed or the configured
	 * URL has changed.
	 */
	public synchronized Connection getConnection() throws SQLException {
		String configuredUrl = getURL();
		if (connection == null || connection.isClosed() || !configuredUrl.equals(url)) {
			if (connection != null) {
				connection.close();
			}
			debug.trace("klmstoreapi", CLASS_NAME, "getConnection()", configuredUrl);
			try {
				Class.forName(DRIVER);
			} catch (ClassNotFoundException e) {
				throw new SQLException(e);
			}
			connection = DriverManager.getConnection(configuredUrl);
			url = configuredUrl;
			createSchema(connection);
		}
		return connection;
	}

	private static String getURL() throws SQLException {
		try {
			Object configured = TKLMUtil.getConfig().get(DATABASE_URL);
			if (configured != null && configured.toString().trim().length() > 0) {
				return configured.toString().trim();
			}
		} catch (KLMException e) {
			throw new SQLException(e);
		}
		return "jdbc:db2:file:" + TKLMUtil.TKLM_ROOT + "data" + File.separator + "tklmdb;AUTO_SERVER=TRUE;MODE=DB2";
	}

	/*
	 * Runs the schema resource, statement by statement, when the database has no tables yet, and
	 * stores each default device type under its ordinal as instance id, with the base family of
	 * the same name (GENERIC where there is none).
	 */
	private static void createSchema(Connection conn) throws SQLException {
		ResultSet tables = conn.getMetaData().getTables(null, null, "KMT_DEVICE_TYPE", null);
		boolean exists = tables.next();
		tables.close();
		if (exists) {
			return;
		}
		debug.trace("klmstoreapi", CLASS_NAME, "createSchema(Connection)", SCHEMA);
		InputStream in = ConnectionFactory.class.getResourceAsStream(SCHEMA);
		if (in == null) {
			throw new SQLException(SCHEMA);
		}
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";");
		Statement st = conn.createStatement();
		try {
			while (scanner.hasNext()) {
				String sql = scanner.next().replaceAll("(?m)^--.*$", "").trim();
				if (sql.length() > 0) {
					st.execute(sql);
				}
			}
		} finally {
			st.close();
			scanner.close();
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		PreparedStatement ps = conn.prepareStatement("INSERT INTO KMT_DEVICE_TYPE (DEVICE_TYPE_ID, NAME, BASE_FAMILY) VALUES (?, ?, ?)");
		try {
			for (DefaultDeviceType type : DefaultDeviceType.values()) {
				ps.setInt(1, type.ordinal());
				ps.setString(2, type.getDeviceTypeName());
				BaseDeviceFamily family = BaseDeviceFamily.GENERIC;
				for (BaseDeviceFamily f : BaseDeviceFamily.values()) {
					if (f.name().equals(type.name())) {
						family = f;
					}
				}
				ps.setInt(3, family.ordinal());
				ps.executeUpdate();
			}
		} finally {
			ps.close();
		}
	}
}
