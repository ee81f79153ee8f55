/*
 * Builds a fixed-format message: magic 0x5A at index 0, 0x08 at 1, kind 0x25 at 2, the caller's
 * status at 3, three zero bytes, two 0xFF reserved bytes at 7 and 8, and a zero flags byte at 9.
 * The constructor stores the status and calls build, which allocates encoded and fills it together
 * with the matching fields. The getters only return those values, tracing entry and exit on the
 * shared KMSDebug instance.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class EkmRequest {

	byte magic;
	BigInteger length;
	byte kind;
	byte status;
	/**
	 * Set to 0xFF 0xFF by build; getReserved returns this same array.
	 */
	byte[] reserved = new byte[2];
	byte flags;
	byte[] encoded;
	
	private KMSDebug debug = KMSDebug.getInstance();

	private static String sourceName;
	
	private static final String[] strings;

	static {
		String[] table = new String[11];
		String[] target = table;
		int index = 0;
		String decodeString = "";
		int decodeChar = -1;
		// Fills string table entries 0 to 10 in order, one per pass, then sets sourceName; the
		// initial state -1 handles index 0 and state 9 handles index 10.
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
	
	/**
	 * Building happens at once, so encoded and every field are set before any getter can run.
	 */
	EkmRequest(byte status) throws KLMException {
		debug.entry(strings[0], sourceName, strings[5]);
		
		this.status  = status;

		build(this.status);
		debug.exit(strings[0], sourceName, strings[5]);
	}

	/*
	 * Package private, cannot be used outside the logic package due to access restrictions.
	 * 
	 */
	void build(byte status) {
		debug.entry(strings[0], sourceName, strings[3]);
		
		// Buffer size comes from a string table entry; the writes reach index 9, so it must parse
		// to at least 10.
		length = new BigInteger(strings[2]);
		encoded = new byte[length.intValue()];
		int iLen  = 0;
		
		encoded[iLen++] = 0x5A;
		magic = 0x5A;
		// This byte is written only into encoded; no field holds it.
		encoded[iLen++] = 0x8;
		encoded[iLen++] = 0x25;
		kind = 0x25;
		encoded[iLen++] = status;
		reserved[0] = (byte) 0xFF;
		reserved[1] = (byte) 0xFF;
		// Placed at fixed index 7 regardless of iLen; indexes 4 to 6 keep their zero default.
		System.arraycopy(reserved, 0, encoded, 7, 2);
		iLen+= 5; // three unused bytes followed by the two reserved bytes
		flags = 0x00;
		// iLen is 9 here: four bytes written plus the five skipped.
		encoded[iLen++] = flags;
		
		debug.exit(strings[0], sourceName, strings[3]);
	}
	
	int getLength() {
		debug.entry(strings[0], sourceName, strings[1]);
		
		debug.exit(strings[0], sourceName, strings[1]);
		return length.intValue();
	}
	byte getMagic() {
		debug.entry(strings[0], sourceName, strings[10]);
		
		debug.exit(strings[0], sourceName, strings[10]);
		return magic;
	}
	byte getKind() {
		debug.entry(strings[0], sourceName, strings[6]);
		
		debug.exit(strings[0], sourceName, strings[6]);
		return kind;
	}
	byte getStatus() {
		debug.entry(strings[0], sourceName, strings[9]);
		
		debug.exit(strings[0], sourceName, strings[9]);
		return status;
	}
	byte[] getReserved() {
		debug.entry(strings[0], sourceName, strings[7]);
		
		debug.exit(strings[0], sourceName, strings[7]);
		return reserved;
	}
	byte getFlags() {
		debug.entry(strings[0], sourceName, strings[4]);
		
		debug.exit(strings[0], sourceName, strings[4]);
		return flags;
	}
	byte[] getEncoded() {
		debug.entry(strings[0], sourceName, strings[8]);
		
		debug.exit(strings[0], sourceName, strings[8]);
		// Returns the internal buffer, not a copy.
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
		chars[0] ^= 65;
		return chars;
	}

	/**
	 * Second decoding step of the string constants: XOR with a five byte key.
	 */
	private static String decodeString(char[] chars) {
		// XORs each character with a key value picked by its position modulo 5; the result is
		// interned.
		for (int i = 0, l = chars.length; i < l; i++) {
			int charValue;
			switch (i % 5) {
				case 0:
					charValue = 105;
					break;
				case 1:
					charValue = 86;
					break;
				case 2:
					charValue = 101;
					break;
				case 3:
					charValue = 9;
					break;
				default:
					charValue = 65;
			}
			chars[i] ^= charValue;
		}

		return new String(chars).intern();

	}

}
