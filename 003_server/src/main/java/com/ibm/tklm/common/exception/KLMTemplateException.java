package com.ibm.tklm.common.exception;

/**
 * A template holds no such attribute or value.
 */
public class KLMTemplateException extends KLMException {

	private static final long serialVersionUID = 1L;
}
