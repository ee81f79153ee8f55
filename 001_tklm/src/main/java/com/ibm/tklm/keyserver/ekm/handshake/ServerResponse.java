/*
 * Reads a response message from the offset. readBlock keeps the last identity, limit, error and
 * key block seen, collects extension blocks in order and skips other tags. getVersionInfo builds
 * its values from header fields set while the message is read.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import java.util.ArrayList;

/**
 * The peer's response: version and flags in the header; identity, limit, error, key and extension
 * blocks.
 */
public class ServerResponse extends HandshakeMessage {

	private Extension identityBlock;

	private TimeoutBlock limitBlock;

	private Extension errorBlock;

	private KeyExchangeBlock keyBlock;

	/**
	 * Null until the first extension block arrives, so getExtensions returns null, not an empty
	 * array, when there are none.
	 */
	private ArrayList extensions;

	public ServerResponse(byte[] bytes, int offset) throws Exception {
		parse(bytes, offset);
	}

	protected void readBlock(byte tag, byte type, byte[] value) throws Exception {
		switch (tag) {
		case TAG_IDENTITY:
			identityBlock = fill(new Extension(), type, value);
			break;
		case TAG_LIMIT:
			limitBlock = new TimeoutBlock(value);
			break;
		case TAG_ERROR:
			errorBlock = fill(new Extension(), type, value);
			break;
		case TAG_KEY:
			keyBlock = fill(new KeyExchangeBlock(), type, value);
			break;
		case TAG_EXTENSION:
			if (extensions == null) {
				extensions = new ArrayList();
			}
			extensions.add(fill(new Extension(), type, value));
			break;
		}
	}

	public VersionInfo getVersionInfo() {
		// The major version is the high nibble of typeB, and the flags are flag read unsigned;
		// typeB 0x20 with flag -1 gives major 2 and flags 255.
		return new VersionInfo((typeB >> 4) & 0x0f, flag & 0xff);
	}

	public Extension getIdentityBlock() {
		return identityBlock;
	}

	public TimeoutBlock getLimitBlock() {
		return limitBlock;
	}

	public Extension getErrorBlock() {
		return errorBlock;
	}

	public KeyExchangeBlock getKeyBlock() {
		return keyBlock;
	}

	public Extension[] getExtensions() {
		return extensions == null ? null : (Extension[]) extensions.toArray(new Extension[extensions.size()]);
	}
}
