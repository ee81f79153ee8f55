/*
 * Takes only a message id, which KLMException resolves with no arguments to format.
 */
package com.ibm.tklm.common.exception.migration;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The old configuration cannot be migrated.
 */
public class MigrateConfigException extends KLMException {

	private static final long serialVersionUID = 1L;

	public MigrateConfigException(String msgId) {
		super(msgId);
	}
}
