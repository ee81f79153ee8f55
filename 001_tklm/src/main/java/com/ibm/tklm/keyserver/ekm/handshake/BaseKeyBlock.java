package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A block that starts with a header of marker A2, protocol version and two-byte message type, as
 * the spike BlobHeader starts. Subclasses set the version and type after construction, so the header
 * is built when asked for.
 */
public class BaseKeyBlock {

	private static final byte MARKER = (byte) 0xA2;

	protected byte protocolVersion;

	protected byte messageType;

	protected byte[] getHeaderBytes() throws Exception {
		return new byte[] { MARKER, protocolVersion, 0, messageType };
	}
}
