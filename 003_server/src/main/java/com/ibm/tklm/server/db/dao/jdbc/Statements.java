package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.exception.KLMException;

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

	private Statements() {
	}

	/** The rows of the query, each as its column values. */
	public static List<Object[]> query(String className, String method, String sql, Object... params) throws KLMException {
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			Connection conn = ConnectionFactory.getInstance().getConnection();
			synchronized (conn) {
				PreparedStatement ps = conn.prepareStatement(sql);
				try {
					for (int i = 0; i < params.length; i++) {
						ps.setObject(i + 1, params[i]);
					}
					ResultSet rs = ps.executeQuery();
					int columns = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						Object[] row = new Object[columns];
						for (int i = 0; i < columns; i++) {
							row[i] = rs.getObject(i + 1);
						}
						rows.add(row);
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
			throws KLMException {
		List<String> values = new ArrayList<String>();
		for (Object[] row : query(className, method, sql, params)) {
			values.add(row[0] == null ? null : row[0].toString());
		}
		return values;
	}

	/** The count of rows the statement changed. */
	public static int update(String className, String method, String sql, Object... params) throws KLMException {
		int count = 0;
		try {
			Connection conn = ConnectionFactory.getInstance().getConnection();
			synchronized (conn) {
				PreparedStatement ps = conn.prepareStatement(sql);
				try {
					for (int i = 0; i < params.length; i++) {
						ps.setObject(i + 1, params[i]);
					}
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
}
