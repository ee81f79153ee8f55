package com.ibm.tklm.common.exception;

import com.ibm.tklm.common.nls.PropertyResource;

/**
 * The server's checked exception. The message is a message id, resolved through the server's
 * messages (an id without a message stands as it is), with its arguments put in.
 */
public class KLMException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final String MESSAGES = "com.ibm.tklm.messages.";

	private int minor;

	public KLMException() {
		super();
	}

	public KLMException(String msgId) {
		super(resolve(msgId, null));
	}

	public KLMException(Throwable cause) {
		super(cause);
	}

	public KLMException(String msgId, Throwable cause) {
		super(resolve(msgId, null), cause);
	}

	public KLMException(String msgId, Object[] args) {
		super(resolve(msgId, args));
	}

	public KLMException(int major, int minor, String msgId) {
		this(major, minor, msgId, null);
	}

	public KLMException(int major, int minor, String msgId, Object[] args) {
		super(resolve(msgId, args));
		this.minor = minor;
	}

	public int getMinor() {
		return minor;
	}

	private static String resolve(String msgId, Object[] args) {
		if (msgId == null)
			return null;
		PropertyResource resource = new PropertyResource(MESSAGES);
		return args == null ? resource.getString(msgId) : resource.getFormattedString(msgId, args);
	}
}
