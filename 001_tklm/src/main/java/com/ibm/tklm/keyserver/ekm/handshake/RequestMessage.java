package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The peer's request: a block of the key records it offers.
 */
public class RequestMessage extends HandshakeMessage {

	private KeyContext context;

	public RequestMessage(byte[] bytes, int offset) throws Exception {
		parse(bytes, offset);
	}

	protected void readBlock(byte tag, byte type, byte[] value) throws Exception {
		if (tag == TAG_RECORDS) {
			context = new KeyContext(value);
		}
	}

	public KeyContext getContext() {
		return context;
	}
}
