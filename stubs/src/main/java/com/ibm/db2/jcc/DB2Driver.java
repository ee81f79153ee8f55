/*
 * Stand-in for the DB2 JDBC driver (com.ibm.db2.jcc.DB2Driver). These machines have no DB2 server;
 * the server's database is H2 in DB2 mode. This driver takes "jdbc:db2:" URLs, opens
 * "jdbc:h2:" with the rest of the URL, and hands each statement on to H2. The one DB2 spelling
 * that H2 lacks, the function ROWNUMBER() OVER(), is passed on as H2's ROW_NUMBER() OVER().
 */
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class DB2Driver implements java.sql.Driver {

	private static final String PREFIX = "jdbc:db2:";

	private static final Pattern ROWNUMBER = Pattern.compile("\\bROWNUMBER\\s*\\(", Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
		return (Connection) wrap(h2, Connection.class);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	/** DB2 SQL text as H2 reads it. */
	static String toH2(String sql) {
		return ROWNUMBER.matcher(sql).replaceAll("ROW_NUMBER(");
	}

	/*
	 * A connection or statement whose SQL text arguments are passed through toH2, and whose
	 * statements are wrapped the same way.
	 */
	private static Object wrap(final Object target, Class<?> type) {
		return Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (args != null && args.length > 0 && args[0] instanceof String && !method.getName().startsWith("set")
						&& !method.getName().startsWith("get"))
					args[0] = toH2((String) args[0]);
				Object result;
				try {
					result = method.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				if (result instanceof Statement && method.getName().equals("createStatement"))
					return wrap(result, Statement.class);
				return result;
			}
		});
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 4;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
