package com.ibm.tklm.keyserver.ekm.km;

import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

/**
 * The key server's way to the server's data store: the one the server's services use.
 */
public class DataStoreFactory {

	private DataStoreFactory() {
	}

	public static DataStoreLocal getDataStore() {
		return APIUtil.getDataStore();
	}
}
