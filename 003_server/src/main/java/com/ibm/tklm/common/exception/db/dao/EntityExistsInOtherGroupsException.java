package com.ibm.tklm.common.exception.db.dao;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The entity already belongs to other groups.
 */
public class EntityExistsInOtherGroupsException extends KLMException {

	private static final long serialVersionUID = 1L;

	public EntityExistsInOtherGroupsException(String msgId, Object[] args) {
		super(msgId, args);
	}
}
