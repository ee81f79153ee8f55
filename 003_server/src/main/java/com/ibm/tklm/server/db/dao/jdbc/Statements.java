package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one statement with its parameters on the server's connection, which no other thread uses
 * meanwhile (the entities run their transactions under the same lock).
 */
public class Statements {

	/** Reads one row of a query's result. */
	public interface RowReader<T> {
		T read(ResultSet rs) throws SQLException;
	}

	private Statements() {
	}

	/** The rows of the query, each as its column values. */
	public static List<Object[]> query(String className, String method, String sql, Object... params) throws TklmDataStoreException {
		return query(className, method, rs -> {
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(i + 1);
			}
			return row;
		}, sql, params);
	}

	/** The rows of the query, each as the reader reads it. */
	public static <T> List<T> query(String className, String method, RowReader<T> reader, String sql, Object... params)
			throws TklmDataStoreException {
		List<T> rows = new ArrayList<T>();
		try {
			Connection conn = ConnectionFactory.getInstance().getConnection();
			synchronized (conn) {
				PreparedStatement ps = prepare(conn, sql, params);
				try {
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						rows.add(reader.read(rs));
					}
				} finally {
					ps.close();
				}
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className, method, ex);
		}
		return rows;
	}

	/** The first column of the query's rows. */
	public static List<String> queryStrings(String className, String method, String sql, Object... params)
			throws TklmDataStoreException {
		List<String> values = new ArrayList<String>();
		for (Object[] row : query(className, method, sql, params)) {
			values.add(row[0] == null ? null : row[0].toString());
		}
		return values;
	}

	/** The count of rows the statement changed. */
	public static int update(String className, String method, String sql, Object... params) throws TklmDataStoreException {
		int count = 0;
		try {
			Connection conn = ConnectionFactory.getInstance().getConnection();
			synchronized (conn) {
				PreparedStatement ps = prepare(conn, sql, params);
				try {
					count = ps.executeUpdate();
				} finally {
					ps.close();
				}
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className, method, ex);
		}
		return count;
	}

	/** The statement of the SQL on the connection, its parameters set. */
	public static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
		} catch (SQLException ex) {
			ps.close();
			throw ex;
		}
		return ps;
	}
}
