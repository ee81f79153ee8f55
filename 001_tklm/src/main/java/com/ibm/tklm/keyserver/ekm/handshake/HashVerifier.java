package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The message sent after the handshake request, before the peer's response; it has no blocks.
 */
public class HashVerifier extends HandshakeMessage {

	private static final byte MESSAGE_TYPE = 4;

	public HashVerifier(boolean response) {
		super(MESSAGE_TYPE, response);
	}
}
