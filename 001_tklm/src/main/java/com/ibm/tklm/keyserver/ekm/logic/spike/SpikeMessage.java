/*
 * Builds and reads a message laid out as a type byte, a flags byte, a two-byte length and that
 * many data bytes, so the encoded form is always four bytes longer than its data. One constructor
 * writes this layout from parts. The other passes a buffer and offset to parse, which checks the
 * length and copies out the data and the whole encoded span.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

class SpikeMessage {
	private static final String[] strings = {
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars(""))
	};

	private KMSDebug logger = KMSDebug.getInstance();

	private static String className = unmask(toChars(""));

	byte type;

	byte[] data;
	byte flags;
	BigInteger dataLength;
	byte[] encoded;
	BigInteger totalLength;

	SpikeMessage(byte type, byte flags, byte[] data) throws KLMException {
		String methodName = strings[1];
		int i = 0;
		logger.entry(methodName, className, strings[i++]);

		totalLength = new BigInteger("" + (4 + data.length));
		encoded = new byte[totalLength.intValue()];
		i = 0;
		this.type = type;
		encoded[i++] = type;
		// Keeps the low three flag bits, and the signed shift copies bit 2 into the upper bits: 3
		// stays 3, while 5 becomes 0xFD.
		this.flags = (byte) ((byte) (flags << 5) >> 5);
		encoded[i++] = this.flags;
		System.arraycopy(RequestHandler.hexToFixedBytes(data.length, 2), 0, encoded, i, 2);
		i += 2;
		System.arraycopy(data, 0, encoded, i, data.length);
		i += data.length;

		logger.exit(methodName, className, strings[0]);
	}

	SpikeMessage(byte[] data, int i) throws KLMException {
		String methodName = strings[1];

		logger.entry(methodName, className, strings[5]);

		parse(data, i);

		logger.exit(methodName, className, strings[5]);

	}

	void parse(byte[] raw, int i) throws KLMException {

		// The four header bytes are read without a bounds check, so a buffer shorter than i+4
		// fails with ArrayIndexOutOfBoundsException.
		int j = i;
		this.type = raw[j++];
		this.flags = (byte) (raw[j++] << 5);

		byte[] b = new byte[2];
		b[0] = raw[j++];
		b[1] = raw[j++];

		// BigInteger reads the two bytes as signed big-endian, so 0x00 0x10 gives 16, and a first
		// byte of 0x80 or more gives a negative length that the check below rejects.
		dataLength = new BigInteger(b);

		// The data must fit after the header: with raw.length 10 and i 0, j is 4, so any length
		// above 6 throws.
		if (dataLength.intValue() < 0 || dataLength.intValue() > raw.length - j) {
			logger.trace(strings[1], className, strings[4], strings[3] + dataLength.intValue());
			throw new KLMException(2, 1, ErrorMessages
					.getBundle().getString(strings[2]));
		}
		data = new byte[dataLength.intValue()];

		System.arraycopy(raw, j, data, 0, dataLength.intValue());
		totalLength = new BigInteger("" + (dataLength.intValue() + 4));
		encoded = new byte[totalLength.intValue()];
		// Copies from the original offset i, so the header is kept in encoded.
		System.arraycopy(raw, i, encoded, 0, totalLength.intValue());

		logger.exit(strings[1], className, strings[4]);
	}

	int getTotalLength() {
		return totalLength.intValue();
	}

	byte[] getEncoded() {
		return encoded;
	}

	public byte[] getData() {
		return data;
	}

	public byte getType() {
		return type;
	}

	// first step of decoding the masked string constants
	private static char[] toChars(String s) {
		// A single-character input is XORed with one constant; any other length comes back
		// unchanged, because the do-while returns on its first pass.
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x47;
		return chars;
	}

	// second step of decoding the masked string constants
	private static String unmask(char[] chars) {
		int index = 0;
		if (chars.length > 0) do {
			int key;
			// Index modulo 5 picks the key, so the XOR pattern repeats every five characters
			// before the result is interned.
			switch (index % 5) {
				case 0:
					key = 100;
					break;
				case 1:
					key = 79;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 71;
					break;
			}
			chars[index] ^= key;
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
