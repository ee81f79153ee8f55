/*
 * Builds and reads the binary form shared by the handshake messages. Subclasses set their type in
 * the constructor, supply their blocks by overriding writeBlocks, and take received blocks by
 * overriding readBlock. getBytes either returns the bytes a message was parsed from or serializes
 * the header and the blocks from writeBlocks, and only then fixes the length.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message of the handshake. Header: message type (typeA), version (typeB: major version in the high
 * four bits, minor in the low four), flags, two-byte total length (size) and four-byte session number
 * (count). Then blocks, each a tag, a type, a two-byte length and the value. A received message keeps
 * its bytes as they came, since signatures cover them.
 */
abstract class HandshakeMessage extends KeyRecordBase {

	/**
	 * Type, version and flags take one byte each, the length two and the session number four,
	 * which makes 9 bytes.
	 */
	static final int HEADER_LENGTH = 9;

	static final byte TAG_RECORDS = 1;
	static final byte TAG_TIMEOUT = 2;
	static final byte TAG_CAPABILITIES = 3;
	static final byte TAG_ALGORITHMS = 4;
	static final byte TAG_NONCE = 5;
	static final byte TAG_IDENTITY = 6;
	static final byte TAG_LIMIT = 7;
	static final byte TAG_ERROR = 8;
	static final byte TAG_KEY = 9;
	static final byte TAG_EXTENSION = 10;
	static final byte TAG_ISSUER = 11;
	static final byte TAG_PEER = 12;
	static final byte TAG_CERTIFICATE = 13;
	static final byte TAG_SIGNATURE = 14;
	static final byte TAG_VERSION = 15;

	protected int count;

	private byte[] received;

	protected HandshakeMessage() {
	}

	protected HandshakeMessage(byte messageType, boolean response) {
		typeA = messageType;
		flag = response ? ONE_BYTE_A : ZERO_BYTE_A;
	}

	/**
	 * Requires bytes to hold the whole message from offset onward, because length bytes are copied
	 * into received before the blocks are read.
	 */
	protected void parse(byte[] bytes, int offset) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset));
		typeA = in.readByte();
		typeB = in.readByte();
		flag = in.readByte();
		int length = in.readUnsignedShort();
		size = (short) length;
		count = in.readInt();
		received = new byte[length];
		System.arraycopy(bytes, offset, received, 0, length);
		// Each block takes 4 header bytes plus its value. A length of 21 leaves 12 bytes after the
		// header, which is one block with an 8-byte value.
		for (int left = length - HEADER_LENGTH; left > 0;) {
			byte tag = in.readByte();
			byte type = in.readByte();
			byte[] value = new byte[in.readUnsignedShort()];
			in.readFully(value);
			readBlock(tag, type, value);
			left -= 4 + value.length;
		}
	}

	protected void readBlock(byte tag, byte type, byte[] value) throws Exception {
	}

	protected void writeBlocks(DataOutputStream out) throws Exception {
	}

	protected static void writeBlock(DataOutputStream out, byte tag, byte type, byte[] value) throws IOException {
		out.writeByte(tag);
		out.writeByte(type);
		out.writeShort(value.length);
		out.write(value);
	}

	protected static void writeBlock(DataOutputStream out, byte tag, Extension block) throws IOException {
		writeBlock(out, tag, block.getType(), block.getValue());
	}

	protected static <T extends Extension> T fill(T block, byte type, byte[] value) {
		block.setType(type);
		block.setValue(value);
		return block;
	}

	public void setMajorVersion(int majorVersion) {
		// Keeps the low nibble, so typeB 0x01 with major version 2 becomes 0x21.
		typeB = (byte) ((majorVersion << 4) | (typeB & 0x0f));
	}

	public void setMinorVersion(int minorVersion) {
		typeB = (byte) ((typeB & 0xf0) | (minorVersion & 0x0f));
	}

	/**
	 * Clearing received makes getBytes rebuild the message instead of returning the parsed bytes.
	 */
	public void reset() {
		received = null;
		size = 0;
		count = 0;
	}

	public int getLength() {
		// size is a short, so the mask reads lengths above 32767 as unsigned; a stored 40000 comes
		// back as 40000.
		return size & 0xffff;
	}

	public int getCount() {
		return count;
	}

	public byte[] getBytes() throws Exception {
		if (received != null) {
			return received;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeBlocks(new DataOutputStream(body));
		// The body is written first so that the total length is known before the header is
		// written.
		size = (short) (HEADER_LENGTH + body.size());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(typeA);
		out.writeByte(typeB);
		out.writeByte(flag);
		out.writeShort(size);
		out.writeInt(count);
		body.writeTo(out);
		return bytes.toByteArray();
	}
}
