package com.ibm.tklm.common.exception;

/**
 * A template holds no such attribute or value.
 */
public class KLMTemplateException extends KLMException {

	private static final long serialVersionUID = 1L;

	public KLMTemplateException(String msgId) {
		super(msgId);
	}

	public KLMTemplateException(String msgId, Object[] args) {
		super(msgId, args);
	}
}
