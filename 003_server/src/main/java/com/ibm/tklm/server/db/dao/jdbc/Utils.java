package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.SQLException;

/**
 * Helpers of the JDBC data access classes.
 */
public class Utils {
	private final static KMSDebug debug = KMSDebug.getDebug();

	// messages specific to this class
	private static final String CTGKM0920E = "CTGKM0920E";

	private Utils() {}

	/**
	 * Traces the SQL failure of the named method and throws it on as a TklmDataStoreException
	 * carrying the class, method, SQL state and message.
	 */
	public static void defaultSqlExceptionHandler(String className, String method, SQLException ex) throws TklmDataStoreException {
		debug.trace("klmstoreapi", className, method, ex);
		TklmDataStoreException dse = new TklmDataStoreException(CTGKM0920E, new Object[] {className, method, ex.getSQLState(), ex.getMessage()});
		dse.initCause(ex);
		throw dse;
	}
}
