package com.ibm.tklm.common.exception.migration;

import com.ibm.tklm.common.exception.KLMException;

/**
 * A hardware key store cannot be migrated.
 */
public class MigrateHWKeystoreException extends KLMException {

	private static final long serialVersionUID = 1L;

	public MigrateHWKeystoreException(String msgId) {
		super(msgId);
	}
}
