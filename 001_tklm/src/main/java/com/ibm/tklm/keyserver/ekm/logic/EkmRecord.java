/*
 * Encodes and decodes one length-prefixed record: two header bytes, the first always 0x19 and the
 * second giving the kind, then a two-byte length and that many value bytes. The two-argument
 * constructor builds encoded either from a name string (kind 0x10, or 0x14 when a payload is also
 * passed) or, with no name, from a binary payload (kind 0x12). The offset constructor runs parse,
 * which checks the header and length against the buffer and fills name for string kinds or payload
 * for the binary kind.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public class EkmRecord {

	/**
	 * Shared by building and parsing: parse overwrites it with the two bytes at offset, and
	 * getHeader returns this same array.
	 */
	byte[] header = new byte[2];
	BigInteger length; // but not total length

	String name = null;
	byte[] payload;
	byte[] encoded;
	BigInteger totalLength;

	private KMSDebug debug = KMSDebug.getInstance();

	private static String sourceName;

	private static final String[] strings;

	static {
		String[] table = new String[15];
		String[] target = table;
		int index = 0;
		String decodeString = "";
		int decodeChar = -1;
		// Runs as a small state machine, one stored value per pass: the initial state -1 fills
		// index 0 and state 13 fills index 14, then sets sourceName and exits.
		while (true) {
			String string = decodeString(decodeChars(decodeString));
			switch (decodeChar) {
				case 0:
					target[index] = string;
					target = table;
					index = 2;
					decodeString = "";
					decodeChar = 1;
					continue;
				case 1:
					target[index] = string;
					target = table;
					index = 3;
					decodeString = "";
					decodeChar = 2;
					continue;
				case 2:
					target[index] = string;
					target = table;
					index = 4;
					decodeString = "";
					decodeChar = 3;
					continue;
				case 3:
					target[index] = string;
					target = table;
					index = 5;
					decodeString = "";
					decodeChar = 4;
					continue;
				case 4:
					target[index] = string;
					target = table;
					index = 6;
					decodeString = "";
					decodeChar = 5;
					continue;
				case 5:
					target[index] = string;
					target = table;
					index = 7;
					decodeString = "";
					decodeChar = 6;
					continue;
				case 6:
					target[index] = string;
					target = table;
					index = 8;
					decodeString = "";
					decodeChar = 7;
					continue;
				case 7:
					target[index] = string;
					target = table;
					index = 9;
					decodeString = "";
					decodeChar = 8;
					continue;
				case 8:
					target[index] = string;
					target = table;
					index = 10;
					decodeString = "";
					decodeChar = 9;
					continue;
				case 9:
					target[index] = string;
					target = table;
					index = 11;
					decodeString = "";
					decodeChar = 10;
					continue;
				case 10:
					target[index] = string;
					target = table;
					index = 12;
					decodeString = "";
					decodeChar = 11;
					continue;
				case 11:
					target[index] = string;
					target = table;
					index = 13;
					decodeString = "";
					decodeChar = 12;
					continue;
				case 12:
					target[index] = string;
					target = table;
					index = 14;
					decodeString = "";
					decodeChar = 13;
					continue;
				case 13:
					target[index] = string;
					strings = table;
					sourceName = decodeString(decodeChars(""));
					break;
				default:
					target[index] = string;
					target = table;
					index = 1;
					decodeString = "";
					decodeChar = 0;
					continue;
			}
			break;
		}
	}

	public EkmRecord(String name, byte[] payload) throws KLMException {
		debug.entry(strings[2], sourceName, strings[1]);

		if (name != null) { // this is a string field
			header[0] = 0x19;
			if (payload != null) {
				// With a name, a non-null payload only changes the kind byte to 0x14; the payload
				// itself is neither stored nor encoded.
				header[1] = 0x14;
			} else {
				header[1] = 0x10;
			}
			this.name = name;
			// Counts characters: the name "ABC" with no payload gives length 3, totalLen 7, and
			// encoded as 0x19 0x10, two length bytes, then three name bytes.
			length = new BigInteger("" + name.length());
			int totalLen = name.length() + header.length + 2;
			totalLength = new BigInteger("" + totalLen);
			encoded = new byte[totalLen];
			System.arraycopy(header, 0, encoded, 0, header.length);
			int iLen = header.length;
			byte[] fixed2ByteLen = RequestHandler.hexToFixedBytes(length.intValue(), 2);
			System.arraycopy(fixed2ByteLen, 0, encoded, iLen, 2);
			iLen += 2;
			try {
				// Copies exactly name.length() bytes of the encoded name, so the chosen encoding
				// must yield at least one byte per character; if it is unsupported, the platform
				// default charset is used instead.
				System.arraycopy(name.getBytes(strings[0]), 0, encoded, iLen, name.length());
			} catch (UnsupportedEncodingException e) {
				System.arraycopy(name.getBytes(), 0, encoded, iLen, name.length());
			}
		} else {
			// Without a name, the payload must be non-null, since its length is read directly.
			header[0] = 0x19;
			header[1] = 0x12;
			this.payload = payload;
			length = new BigInteger("" + payload.length);
			int totalLen = header.length + payload.length + 2;
			this.totalLength = new BigInteger("" + totalLen);
			encoded = new byte[totalLen];
			System.arraycopy(header, 0, encoded, 0, header.length);
			int iLen = header.length;
			byte[] fixed2ByteLen = RequestHandler.hexToFixedBytes(length.intValue(), 2);
			System.arraycopy(fixed2ByteLen, 0, encoded, iLen, 2);
			iLen += 2;
			System.arraycopy(payload, 0, encoded, iLen, payload.length);
		}
		debug.exit(strings[2], sourceName, strings[1]);

	}

	public EkmRecord(byte[] payload, int offset) throws KLMException {
		debug.entry(strings[2], sourceName, strings[5]);
		parse(payload, offset);
		debug.exit(strings[2], sourceName, strings[5]);
	}

	void parse(byte[] payload, int offset) throws KLMException {
		debug.entry(strings[2], sourceName, strings[13]);
		int start = offset;
		int iLen = start;

		// Needs the two header bytes and the two length bytes to lie within payload from offset
		// before anything is read.
		if (payload == null || offset < 0 || offset > payload.length - header.length - 2) {
			debug.exit(strings[2], sourceName, strings[13], strings[11]);
			throw new KLMException(2, 1, strings[9]);
		}

		System.arraycopy(payload, start, header, 0, header.length);
		// The check below accepts second header bytes 0, 16, 18, 20, 0x30 and 0x31 only; any other
		// value, or a first byte other than 0x19, fails with the same KLMException code as the
		// bounds check.
		iLen += header.length; // iLen now points to the length bytes.
		// check the appropriate bytes in the header for value
		if (header[0] != 0x19 || (header[1] != 0 && header[1] != 16 && header[1] != 18 && header[1] != 20 && header[1] != 0x30 && header[1] != 0x31)) {
			debug.exit(strings[2], sourceName, strings[13], strings[11]);
			throw new KLMException(2, 1, strings[9]);
		}

		byte[] length = new byte[2];
		length[0] = payload[iLen++];
		length[1] = payload[iLen++];
		// Read as a signed big-endian number, so 0x00 0x05 gives 5 while 0x80 0x00 gives -32768,
		// which the next check rejects.
		this.length = new BigInteger(length);
		totalLength = this.length.add(new BigInteger(""));
		// Rejects a negative value, a totalLength larger than the bytes left from offset, and a
		// value running past the end of payload after the four header and length bytes.
		if (this.length.signum() < 0 || totalLength.signum() < 0
				|| totalLength.compareTo(BigInteger.valueOf(payload.length - offset)) > 0
				|| this.length.compareTo(BigInteger.valueOf(payload.length - iLen)) > 0) {
			debug.exit(strings[2], sourceName, strings[13], strings[11]);
			throw new KLMException(2, 1, strings[9]);
		}
		encoded = new byte[totalLength.intValue()];
		// encoded is a copy of the input bytes starting at offset, not a rebuilt form.
		System.arraycopy(payload, offset, encoded, 0, totalLength.intValue());

		// A zero-length value, or second header byte 0, leaves both name and payload null.
		if (this.length.intValue() > 0) {
			if (header[1] == 16 || header[1] == 20 || header[1] == 0x30 || header[1] == 0x31) {
				// string data
				try {
					// String kinds become name; a failing character set throws KLMException with
					// code 99 rather than the format code 1.
					name = new String(payload, iLen, this.length.intValue(), strings[14]);
				} catch (UnsupportedEncodingException e) {
					debug.exit(strings[2], sourceName, strings[12], strings[10] + e.getMessage());
					throw new KLMException(2, 99, e.getMessage());
				}
			} else if (header[1] == 18) {
				// binary data
				this.payload = new byte[this.length.intValue()];
				System.arraycopy(payload, iLen, this.payload, 0, this.payload.length);
			}
		}
		debug.exit(strings[2], sourceName, strings[13]);
	}

	String getName() {
		debug.entry(strings[2], sourceName, strings[3]);
		debug.exit(strings[2], sourceName, strings[3]);
		return name;
	}

	byte[] getPayload() {
		debug.entry(strings[2], sourceName, strings[6]);
		debug.exit(strings[2], sourceName, strings[6]);
		return payload;
	}

	/**
	 * Returns the two header bytes of the record.
	 */
	byte[] getHeader() {
		debug.entry(strings[2], sourceName, strings[8]);
		debug.exit(strings[2], sourceName, strings[8]);
		return header;
	}

	int getTotalLength() {
		debug.entry(strings[2], sourceName, strings[7]);
		debug.exit(strings[2], sourceName, strings[7]);
		return totalLength.intValue();
	}

	byte[] getEncoded() {
		debug.entry(strings[2], sourceName, strings[4]);
		debug.exit(strings[2], sourceName, strings[4]);
		return encoded;
	}

	/**
	 * First decoding step of the string constants: only one-character strings
	 * are changed.
	 */
	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length != 1)
			return chars;
		chars[0] ^= 16;
		return chars;
	}

	/**
	 * Second decoding step of the string constants: XOR with a five byte key.
	 */
	private static String decodeString(char[] chars) {
		// XORs each character with a key value picked by its position modulo 5, and interns the
		// result so equal entries share one instance.
		for (int i = 0, l = chars.length; i < l; i++) {
			int charValue;
			switch (i % 5) {
				case 0:
					charValue = 16;
					break;
				case 1:
					charValue = 7;
					break;
				case 2:
					charValue = 10;
					break;
				case 3:
					charValue = 102;
					break;
				default:
					charValue = 16;
			}
			chars[i] ^= charValue;
		}
		return new String(chars).intern();
	}

}
