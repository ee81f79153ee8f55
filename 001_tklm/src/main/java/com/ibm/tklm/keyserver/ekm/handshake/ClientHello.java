package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The message that opens the handshake; it has no blocks.
 */
public class ClientHello extends HandshakeMessage {

	private static final byte MESSAGE_TYPE = 1;

	public ClientHello(boolean response) {
		super(MESSAGE_TYPE, response);
	}
}
