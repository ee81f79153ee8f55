/*
 * A record subtype fixed to type 4. The no-argument constructor sets that type. The parsing
 * constructor lets KeyRecord read the bytes, traces them in hex, then rejects any record whose
 * type is not 4 or whose extra field is nonzero. Its strings and CONST_BYTES are made in the
 * static block by passing each literal through decodeChars and then decodeString.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

public class KeyRecord2 extends KeyRecord {

	private static final String[] strings;

	// constants
	public static final short CONST_SHORT_A = 14;
	public static final short CONST_SHORT_B = 21;
	protected static final byte[] CONST_BYTES;
	public static final byte CONST_BYTE = 2;

	// methods: constructors
	public KeyRecord2() {
		type = 4;
	}

	public KeyRecord2(byte[] record) throws Exception {
		super(record);
		String methodName = strings[4];
		debug.trace(strings[2], strings[0], methodName, RequestHandler.bytesToHexString(record));
		if (type != 4) {
			throw new KeyFormatException(strings[3], strings[4], methodName, (byte) 127);
		}
		if (extra != 0) {
			throw new KeyFormatException(strings[1] + extra + "", strings[4], methodName, (byte) 127);
		}
	}

	public short getKeyLengthShort() {
		// Keeps only the low 16 bits of value; for example 0x00010020 gives 0x0020, which is 32.
		return (short) (value & 0xFFFF);
	}

	static {

		String[] str = new String[5];
		for (int idx = 0; idx < str.length; idx++) {
			str[idx] = decodeString(decodeChars(""));
		}
		strings = str;
		CONST_BYTES = RequestHandler.hexToBytes(decodeString(decodeChars("")));

	}

	// single-character input has its first character flipped
	private static char[] decodeChars(String text) {
		// The loop body runs only once. Any length other than 1 returns the array unchanged, and a
		// one-character array falls through to the XOR below.
		char[] val = text.toCharArray();
		int len;
		do {
			len = val.length;
			if (len != 1) {
				return val;
			}
		} while (len == 0);
		val[0] = (char) (val[0] ^ 0x4);
		return val;
	}

	/**
	 * Uses the same rotating five-value XOR as the other decoders, with its own values. It changes
	 * the passed array in place.
	 */
	private static String decodeString(char[] val) {

		int j = 0;
		if (val.length > 0) do {
			char c;
			switch (j % 5) {
			case 0:
				c = 32;
				break;
			case 1:
				c = 52;
				break;
			case 2:
				c = 52;
				break;
			case 3:
				c = 61;
				break;
			default:
				c = 4;
				break;
			}
			val[j] = (char) (val[j] ^ c);
			j++;
		} while (j < val.length);
		return new String(val).intern();
	}

}
