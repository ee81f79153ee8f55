/*
 * Builds and reads the peer block: an int identifier followed by prefix, server identity and
 * client nonce, each written as an unsigned two-byte length and then its bytes. The public
 * constructor takes a fresh identifier from a counter shared by all instances. The package
 * constructor reads the four fields in the same order that toBytes writes them, so the two must
 * change together.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Whom a signed message answers: an identifier, then a prefix, the server's identity and the client's
 * nonce, each with a two-byte length.
 */
public class PeerInfo {

	/**
	 * Raised only inside the synchronized nextIdentifier, so concurrent constructions get distinct
	 * identifiers, starting at 1.
	 */
	private static int lastIdentifier;

	private int identifier;

	private byte[] prefix;

	private byte[] serverIdentity;

	private byte[] clientNonce;

	public PeerInfo() {
		identifier = nextIdentifier();
	}

	PeerInfo(byte[] value) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
		identifier = in.readInt();
		prefix = read(in);
		serverIdentity = read(in);
		clientNonce = read(in);
	}

	private static synchronized int nextIdentifier() {
		return ++lastIdentifier;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setPrefix(byte[] prefix) {
		this.prefix = prefix;
	}

	public void setServerIdentity(byte[] serverIdentity) {
		this.serverIdentity = serverIdentity;
	}

	public void setClientNonce(byte[] clientNonce) {
		this.clientNonce = clientNonce;
	}

	/**
	 * Whether the other names the same server identity and client nonce under the same prefix.
	 */
	public boolean matches(PeerInfo other) {
		// Arrays.equals counts two null arrays as equal, so a field left unset on both sides
		// matches. The identifier is not compared.
		return Arrays.equals(prefix, other.prefix) && Arrays.equals(serverIdentity, other.serverIdentity)
				&& Arrays.equals(clientNonce, other.clientNonce);
	}

	byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(identifier);
		write(out, prefix);
		write(out, serverIdentity);
		write(out, clientNonce);
		return bytes.toByteArray();
	}

	private static byte[] read(DataInputStream in) throws IOException {
		// The length is read unsigned, from 0 to 65535; readFully throws EOFException if fewer
		// bytes remain.
		byte[] field = new byte[in.readUnsignedShort()];
		in.readFully(field);
		return field;
	}

	private static void write(DataOutputStream out, byte[] field) throws IOException {
		// Every field must be set and at most 65535 bytes long: writeShort keeps only the low 16
		// bits of the length, and read takes it back unsigned.
		out.writeShort(field.length);
		out.write(field);
	}
}
