/*
 * Carries only a message id and arguments to KLMException; subclasses such as
 * BadConnectionException add their own detail.
 */
package com.ibm.tklm.common.exception.db.dao;

import com.ibm.tklm.common.exception.KLMException;

/**
 * A data store operation failed.
 */
public class TklmDataStoreException extends KLMException {

	private static final long serialVersionUID = 1L;

	public TklmDataStoreException(String msgId, Object[] args) {
		super(msgId, args);
	}
}
