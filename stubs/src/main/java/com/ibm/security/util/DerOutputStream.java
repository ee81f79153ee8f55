// Stand-in for the vendor JDK's com.ibm.security.util.DerOutputStream: writes DER values into a
// byte array (UTCTime through BouncyCastle).
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1UTCTime;

/**
 * Appends DER tag-length-value items to its own buffer through putTLV. A length under 128 takes
 * one byte; a longer one is 0x80 plus a count, followed by that many big-endian length bytes, so
 * 300 is written as 82 01 2C.
 */
public class DerOutputStream extends ByteArrayOutputStream {

	/** Writes tag, length and the bytes of out as the contents. */
	public void write(byte tag, DerOutputStream out) throws IOException {
		putTLV(tag, out.toByteArray());
	}

	public void putOctetString(byte[] octets) throws IOException {
		putTLV((byte) 0x04, octets);
	}

	public void putGeneralString(String s) throws IOException {
		putTLV((byte) 0x1B, s.getBytes(StandardCharsets.UTF_8));
	}

	public void putIA5String(String s) throws IOException {
		putTLV((byte) 0x16, s.getBytes(StandardCharsets.US_ASCII));
	}

	public void putNull() throws IOException {
		putTLV((byte) 0x05, new byte[0]);
	}

	public void putBoolean(boolean val) throws IOException {
		putTLV((byte) 0x01, new byte[] { (byte) (val ? 0xFF : 0x00) });
	}

	public void putInteger(int i) throws IOException {
		putTLV((byte) 0x02, BigInteger.valueOf(i).toByteArray());
	}

	public void putUTCTime(Date d) throws IOException {
		write(new ASN1UTCTime(d).getEncoded(ASN1Encoding.DER));
	}

	public void putOID(ObjectIdentifier oid) throws IOException {
		write(oid.encode());
	}

	public void putSequence(DerValue[] seq) throws IOException {
		DerOutputStream contents = new DerOutputStream();
		for (int i = 0; i < seq.length; i++) {
			contents.write(seq[i].encode());
		}
		write(DerValue.tag_Sequence, contents);
	}

	void putTLV(byte tag, byte[] value) {
		write(tag);
		int length = value.length;
		if (length < 0x80) {
			write(length);
		} else {
			int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
			write(0x80 | count);
			for (int i = count - 1; i >= 0; i--) {
				write(length >>> (8 * i));
			}
		}
		write(value, 0, length);
	}
}
