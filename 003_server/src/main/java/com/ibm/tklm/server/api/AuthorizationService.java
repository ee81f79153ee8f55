package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;

/**
 * Checks whether a session may perform an operation.
 */
public interface AuthorizationService {

	/** The role of the server's administrators, who may perform every operation. */
	public static final String ADMIN_ROLE = "admin";

	/**
	 * Returns when the session may perform the operation, on the object when one is given.
	 * 
	 * @throws KLMException
	 *             when it may not
	 */
	public void checkPermission(KLMUserSession session, KLMOperation operation, Object object) throws KLMException;
}
