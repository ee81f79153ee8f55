// Stand-in for the vendor JDK's com.ibm.security.util.DerInputStream: reads DER values one after
// another from a byte array (UTCTime through BouncyCastle).
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1UTCTime;

/**
 * Reads DER tag-length-value items one after another from a byte range. getDerValue moves pos past
 * each value it reads, while peekByte looks at the next tag without moving. The typed getters
 * check the tag before reading the contents, and a wrong tag, or a length longer than four bytes
 * or running past end, gives IOException.
 */
public class DerInputStream {

	private final byte[] buf;
	private int pos;
	private final int end;

	public DerInputStream(byte[] data) throws IOException {
		this(data, 0, data.length);
	}

	DerInputStream(byte[] buf, int offset, int length) {
		this.buf = buf;
		this.pos = offset;
		this.end = offset + length;
	}

	/** The tag byte of the next value, which stays unread. */
	public int peekByte() throws IOException {
		if (pos >= end) {
			throw new IOException("end of DER data");
		}
		return buf[pos] & 0xFF;
	}

	public DerValue getDerValue() throws IOException {
		byte tag = (byte) peekByte();
		int at = pos + 1;
		if (at >= end) {
			throw new IOException("DER length missing");
		}
		int length = buf[at++] & 0xFF;
		if (length > 0x7F) {
			int count = length & 0x7F;
			if (count == 0 || count > 4 || at + count > end) {
				throw new IOException("bad DER length");
			}
			length = 0;
			for (int i = 0; i < count; i++) {
				length = (length << 8) | (buf[at++] & 0xFF);
			}
		}
		if (length < 0 || length > end - at) {
			throw new IOException("DER value runs past the data");
		}
		pos = at + length;
		return new DerValue(tag, Arrays.copyOfRange(buf, at, at + length));
	}

	public byte[] getOctetString() throws IOException {
		return contents(0x04);
	}

	public String getGeneralString() throws IOException {
		return new String(contents(0x1B), StandardCharsets.UTF_8);
	}

	public void getNull() throws IOException {
		if (contents(0x05).length != 0) {
			throw new IOException("DER NULL with contents");
		}
	}

	public BigInteger getBigInteger() throws IOException {
		byte[] value = contents(0x02);
		if (value.length == 0) {
			throw new IOException("empty DER INTEGER");
		}
		return new BigInteger(value);
	}

	public Date getUTCTime() throws IOException {
		if (peekByte() != 0x17) {
			throw new IOException("DER value is not a UTCTime");
		}
		try {
			return ASN1UTCTime.getInstance(getDerValue().encode()).getAdjustedDate();
		} catch (ParseException e) {
			throw new IOException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	private byte[] contents(int tag) throws IOException {
		if (peekByte() != tag) {
			throw new IOException("expected DER tag " + tag + ", found " + peekByte());
		}
		return getDerValue().value;
	}
}
