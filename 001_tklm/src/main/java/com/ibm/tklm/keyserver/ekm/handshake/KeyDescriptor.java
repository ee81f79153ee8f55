package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The message sent after the signed response, before the peer's signed message; it has no blocks.
 */
public class KeyDescriptor extends HandshakeMessage {

	private static final byte MESSAGE_TYPE = 7;

	public KeyDescriptor(boolean response) {
		super(MESSAGE_TYPE, response);
	}
}
