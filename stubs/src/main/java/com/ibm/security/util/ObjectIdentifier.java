// Stand-in for the vendor JDK's com.ibm.security.util.ObjectIdentifier: an ASN.1 object identifier,
// built from its arcs or read from DER (hands on to BouncyCastle's ASN1ObjectIdentifier).
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier {

	private final ASN1ObjectIdentifier oid;

	public ObjectIdentifier(int[] values) throws IOException {
		StringBuilder dotted = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				dotted.append('.');
			}
			dotted.append(values[i]);
		}
		try {
			oid = new ASN1ObjectIdentifier(dotted.toString());
		} catch (IllegalArgumentException e) {
			throw new IOException("invalid object identifier: " + dotted);
		}
	}

	/** Reads the next value of in, which must be an OBJECT IDENTIFIER. */
	public ObjectIdentifier(DerInputStream in) throws IOException {
		if (in.peekByte() != 0x06) {
			throw new IOException("DER value is not an object identifier");
		}
		try {
			oid = ASN1ObjectIdentifier.getInstance(in.getDerValue().encode());
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	byte[] encode() throws IOException {
		return oid.getEncoded();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier) other).oid);
	}

	@Override
	public int hashCode() {
		return oid.hashCode();
	}

	@Override
	public String toString() {
		return oid.getId();
	}
}
