package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.server.db.ejb.DataStoreBean;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.security.AccessController;
import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

/**
 * What the service implementations share: the data store, audit, trace and the caller.
 */
public class APIUtil {
	private static final DataStoreLocal dataStore = new DataStoreBean();

	private APIUtil() {}

	public static DataStoreLocal getDataStore() {
		return dataStore;
	}

	public static Audit getAudit() {
		return TKLMUtil.getAudit();
	}

	public static KMSDebug getDebug() {
		return TKLMUtil.getDebug();
	}

	/** The name of the first principal of the subject the calling thread runs as, or null. */
	public static String getCallerId() {
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject != null) {
			Iterator<Principal> principals = subject.getPrincipals().iterator();
			if (principals.hasNext()) {
				return principals.next().getName();
			}
		}
		return null;
	}
}
