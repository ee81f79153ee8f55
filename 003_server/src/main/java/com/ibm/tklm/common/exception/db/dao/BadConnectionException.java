package com.ibm.tklm.common.exception.db.dao;

/**
 * No connection could be had to the data source named.
 */
public class BadConnectionException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	private final String dataSourceName;

	public BadConnectionException(String msgId, Object[] args, String dataSourceName) {
		super(msgId, args);
		this.dataSourceName = dataSourceName;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}
}
