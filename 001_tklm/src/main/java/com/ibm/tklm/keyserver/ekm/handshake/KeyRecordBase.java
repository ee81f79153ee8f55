/*
 * An abstract base for records that hold two type bytes and a size and can turn themselves into
 * bytes. Subclasses supply reset, getLength, getCount and getBytes, and dump renders the getBytes
 * output as numbered hex lines. The static print helpers write one table row per field to standard
 * output: padLeft aligns the row number, padCenter centres the name and value, and toHex makes hex
 * text by indexing the name constant by nibble. The static block must set name, strings and log
 * before any helper runs.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.keyserver.ekm.logic.spike.SpikeLogic;

public abstract class KeyRecordBase {

	public static final String name;
	// constants
	public static final byte MARK_A = 64;
	public static final byte MARK_B = 65;
	public static final byte ZERO_BYTE_A = 0;
	public static final byte ONE_BYTE_A = 1;
	public static final byte ONE_BYTE_B = 1;
	public static final byte ZERO_BYTE_B = 0;
	public static final int ZERO_INT = 0;
	public static final int ONE_INT = 1;
	public static final int TWO_INT = 2;
	public static final byte ZERO_BYTE_C = 0;
	public static final int EIGHT_INT = 8;
	// log
	protected static final KMSDebug log;
	// fields
	protected byte typeA;
	protected byte typeB;
	protected short size;
	protected byte flag;
	private static final String[] strings;

	// methods: getters
	public byte getTypeA() {
		return typeA;
	}

	public byte getTypeB() {
		return typeB;
	}

	public short getSize() {
		return size;
	}

	// method: reset
	public abstract void reset();

	// methods: sizes
	public abstract int getLength();

	public abstract int getCount();

	public abstract byte[] getBytes() throws Exception;

	// methods: protected services
	protected static String padLeft(String str, int length) {
		// If str is already length or longer, count is zero or negative, the loop does nothing and
		// str is returned as is. For example padLeft("7", 5) gives four spaces then 7.
		int count = length - str.length();
		StringBuffer buffer = new StringBuffer();
		for (int x = 0; x < count; x++)
			buffer.append(' ');
		buffer.append(str);
		return buffer.toString();
	}

	protected static String padCenter(String str, int length) {
		// Any odd space goes on the right: "ab" in width 5 has padding 3, so 1 space on the left
		// and 2 on the right. Overlong text gets no padding.
		int padding = length - str.length();
		int left = padding / 2;
		int right = padding - left;
		StringBuffer buffer = new StringBuffer();
		for (int x = 0; x < left; x++)
			buffer.append(' ');
		buffer.append(str);
		for (int x = 0; x < right; x++)
			buffer.append(' ');
		return buffer.toString();
	}

	protected static String toHex(byte byt) {
		// Masking with 0xFF keeps the index positive, and name must have at least 16 characters.
		// For example byte -1 gives 255, so the high and low indexes are both 15.
		int val = byt & 0xFF;
		StringBuffer buffer = new StringBuffer();
		buffer.append(strings[4]);
		buffer.append(KeyRecordBase.name.charAt(val / 16));
		buffer.append(KeyRecordBase.name.charAt(val % 16));
		return buffer.toString();
	}

	protected static void printHeader(String name) {
		System.out.print("");
		System.out.print(padCenter(name, 51));
		System.out.print("");
		System.out.println();
	}

	protected static void printByte(int num, String name, byte byt) {
		System.out.print("");
		System.out.print(padLeft("" + num, 5));
		System.out.print(strings[0]);
		System.out.print(padCenter(name, 30));
		System.out.print(strings[0]);
		System.out.print(padCenter(toHex(byt), 10));
		System.out.print("");
		System.out.println();
	}

	protected static void printHexInt(int num, String name, int integer) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(strings[4]);
		int vals[] = new int[4];
		// Splits the int into four bytes, highest first; 0x01020304 gives 1, 2, 3, 4, and each
		// becomes two hex characters after the prefix.
		vals[0] = (integer >> 24 & 0xFF);
		vals[1] = (integer >> 16 & 0xFF);
		vals[2] = (integer >> 8 & 0xFF);
		vals[3] = (integer & 0xFF);
		for (int x = 0; x < 4; x++) {
			buffer.append(KeyRecordBase.name.charAt(vals[x] / 16));
			buffer.append(KeyRecordBase.name.charAt(vals[x] % 16));
		}
		System.out.print("");
		System.out.print(padLeft("" + num, 5));
		System.out.print(strings[0]);
		System.out.print(padCenter(name, 30));
		System.out.print(strings[0]);
		System.out.print(padCenter(buffer.toString(), 10));
		System.out.print("");
		System.out.println();
	}

	protected static void printByteArray(int num, String name, byte[] array) {
		// array[0] is read without a check, so the array must be non-null and non-empty. Later
		// rows cover indexes 1 to length-2, each numbered num plus its index.
		System.out.print("");
		System.out.print(padLeft("" + num, 5));
		System.out.print(strings[0]);
		System.out.print(padCenter(name, 30));
		System.out.print(strings[0]);
		System.out.print(padCenter(toHex(array[0]), 10));
		System.out.print("");
		System.out.println();

		for (int x = 1; x < array.length - 1; x++) {
			System.out.print("");
			System.out.print(padLeft("" + (num + x), 5));
			System.out.print(strings[0]);
			System.out.print(padCenter(strings[5], 30));
			System.out.print(strings[0]);
			System.out.print(padCenter(toHex(array[x]), 10));
			System.out.print("");
			System.out.println();
		}
	}

	protected static void printByteArrayEnds(int num, String name, byte[] array) {
		// Prints at most two rows, first and last byte. For num 10 and a 4-byte array they are
		// numbered 10 and 13. A 1-byte array prints only the first row.
		if ((array == null) || (array.length == 0))
			return;

		System.out.print("");
		System.out.print(padLeft("" + num, 5));
		System.out.print(strings[0]);
		System.out.print(padCenter(name, 30));
		System.out.print(strings[0]);
		System.out.print(padCenter(toHex(array[0]), 10));
		System.out.print("");
		System.out.println();

		if (array.length > 1) {
			System.out.print("");
			System.out.print(padLeft("" + (num + array.length - 1), 5));
			System.out.print(strings[0]);
			System.out.print(padCenter(strings[5], 30));
			System.out.print(strings[0]);
			System.out.print(padCenter(toHex(array[(array.length - 1)]), 10));
			System.out.print("");
			System.out.println();
		}
	}

	protected static void printFlagBits(int num, String name, byte value) {
		// Builds a decimal number whose digits copy the bits, highest bit first; 0xA0 gives
		// 10100000 and 0x05 gives 101, with leading zeros dropped.
		int bits = 0;
		if ((value & 0x80) > 0)
			bits += 10000000;
		if ((value & 0x40) > 0)
			bits += 1000000;
		if ((value & 0x20) > 0)
			bits += 100000;
		if ((value & 0x10) > 0)
			bits += 10000;
		if ((value & 0x8) > 0)
			bits += 1000;
		if ((value & 0x4) > 0)
			bits += 100;
		if ((value & 0x2) > 0)
			bits += 10;
		if ((value & 0x1) > 0)
			bits++;
		System.out.print("");
		System.out.print(padLeft("" + num, 5));
		System.out.print(strings[0]);
		System.out.print(padCenter(name, 30));
		System.out.print(strings[0]);
		System.out.print(padCenter("" + bits, 10));
		System.out.print("");
		System.out.println();
	}

	protected static void printShort(int num, String name, short value) {
		System.out.print("");
		System.out.print(padLeft("" + num, 5));
		System.out.print(strings[0]);
		System.out.print(padCenter(name, 30));
		System.out.print(strings[0]);
		System.out.print(padCenter("" + value, 10));
		System.out.print("");
		System.out.println();
	}

	protected static void printInt(int num, String name, int value) {
		System.out.print("");
		System.out.print(padLeft("" + num, 5));
		System.out.print(strings[0]);
		System.out.print(padCenter(name, 30));
		System.out.print(strings[0]);
		System.out.print(padCenter("" + value, 10));
		System.out.print("");
		System.out.println();
	}

	protected static void printLong(int num, String name, long value) {
		System.out.print("");
		System.out.print(padLeft("" + num, 5));
		System.out.print(strings[0]);
		System.out.print(padCenter(name, 30));
		System.out.print(strings[0]);
		System.out.print(padCenter("" + value, 10));
		System.out.print("");
		System.out.println();
	}

	public String dump() throws Exception {
		// Calls the subclass's getBytes and writes one line per byte: the offset padded to width
		// 4, a separator, then the hex value.
		StringBuffer response = new StringBuffer();
		byte[] data = getBytes();
		for (int x = 0; x < data.length; x++) {
			response.append("");
			response.append(padLeft("" + x, 4));
			response.append(strings[6]);
			response.append(toHex(data[x]));
			response.append("");
			response.append("\n");
		}
		return response.toString();
	}

	public static void dumpHexBlock(String label, int length) {
		// Never throws. Any failure while converting length to 4 bytes or hex-dumping it is traced
		// with the exception in place of the dump.
		HexDumpEncoder encoder = new HexDumpEncoder();
		try {
			String sep = strings[2];
			byte[] data = SpikeLogic.IntToByteArray(length, 4);
			log.trace(strings[1], strings[3], sep + label, encoder.encodeBuffer(data));
		} catch (Exception ex) {
			log.trace(strings[1], strings[3], strings[2] + label, ex);
		}
	}

	// XORs each character with a rotating five-value key
	private static String decode(String text) {
		// The same rotating XOR by j % 5 as the sibling decoders, with a key of its own.
		char[] val = text.toCharArray();
		int j = 0;
		if (val.length > 0) do {
			char c;
			switch (j % 5) {
			case 0:
				c = 80;
				break;
			case 1:
				c = 95;
				break;
			case 2:
				c = 77;
				break;
			case 3:
				c = 83;
				break;
			default:
				c = 31;
				break;
			}
			val[j] = (char) (val[j] ^ c);
			j++;
		} while (j < val.length);
		return new String(val).intern();
	}

	static {

		// name must be set before toHex or printHexInt runs; the seven entries of strings cover
		// every index the helpers use, 0 through 6.
		name = decode("");

		String[] str = new String[7];
		for (int idx = 0; idx < str.length; idx++) {
			str[idx] = decode("");
		}
		strings = str;
		log = KMSDebug.getInstance();

	}

}
