/*
 * Holds a session timeout and a session limit as two big-endian four-byte ints. The package
 * constructor reads them in the order toBytes writes them, timeout first.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The session timeout and session limit, four bytes each.
 */
public class TimeoutBlock {

	private int timeout;

	private int sessionLimit;

	public TimeoutBlock() {
	}

	TimeoutBlock(byte[] value) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
		// readInt throws EOFException when the value has fewer than eight bytes; bytes after the
		// first eight are ignored.
		timeout = in.readInt();
		sessionLimit = in.readInt();
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setSessionLimit(int sessionLimit) {
		this.sessionLimit = sessionLimit;
	}

	/**
	 * The session limit.
	 */
	public int getValue() {
		return sessionLimit;
	}

	byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(timeout);
		out.writeInt(sessionLimit);
		return bytes.toByteArray();
	}
}
