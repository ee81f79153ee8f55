package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A handshake failure: the reason code the session answers with and, where one is given, the state
 * the session moves to.
 */
public class EkmException extends Exception {

	private static final long serialVersionUID = 1L;

	private byte code;

	private int nextState;

	public EkmException(String msg, String className, String method, byte code) {
		this(msg, code, ProtocolSession.NO_VALUE);
	}

	public EkmException(String msg, byte code, int nextState) {
		super(msg);
		this.code = code;
		this.nextState = nextState;
	}

	public byte getCode() {
		return code;
	}

	public int getNextState() {
		return nextState;
	}
}
