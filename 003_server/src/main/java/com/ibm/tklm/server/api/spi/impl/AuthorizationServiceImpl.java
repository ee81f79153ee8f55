package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;

/**
 * The server's permission check: a session of a user in the administrator role may perform every
 * operation; any other session, or a call without one, none.
 */
public class AuthorizationServiceImpl implements AuthorizationService {
	private final static String CLASS_NAME = AuthorizationServiceImpl.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();

	// message specific to this class: the caller may not perform the operation
	private static final String CTGKM0210E = "CTGKM0210E";

	public void checkPermission(KLMUserSession session, KLMOperation operation, Object object) throws KLMException {
		if (session == null || !session.isUserInRole(ADMIN_ROLE)) {
			debug.trace("klmapi", CLASS_NAME, "checkPermission", "no permission for " + operation);
			throw new KLMException(CTGKM0210E, new Object[] {operation});
		}
	}
}
