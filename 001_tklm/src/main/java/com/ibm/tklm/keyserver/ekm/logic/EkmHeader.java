/*
 * Models a fixed ten-byte message header: magic byte 0x55 at index 0, a version byte at 1, five
 * bytes it does not examine, a two-byte tag at 7 and 8, and a flags byte at 9. One constructor
 * parses and checks a received byte range through parse. The other lays out a new buffer from a
 * tag id. Both fill the fields and data that the getters return, and every method wraps its work
 * in entry and exit calls on the shared KMSDebug instance, using names from the string table built
 * when the class loads.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class EkmHeader {
	byte magic; // the magic
	byte version; // the version
	/**
	 * Signed value: parse reads bytes 7 and 8 as a two's-complement big-endian number, so 0x00
	 * 0x2A gives 42 but 0xFF 0xFE gives -2.
	 */
	BigInteger tag; // the tag constant id
	byte flags; // the flags
	/**
	 * getData returns this same array, not a copy, so a caller writing into it changes the stored
	 * header.
	 */
	byte[] data; // complete structure
	BigInteger length; // the total length of the structure

	private KMSDebug debug = KMSDebug.getInstance();

	private static String sourceName;
	
	private static final String[] strings;

	static {
		String[] table = new String[11];
		String[] target = table;
		int index = 0;
		String decodeString = "";
		int decodeChar = -1;
		// Each pass stores the value just produced at index and moves to the next state; the
		// initial state -1 takes the default branch for index 0, and state 9 stores index 10, sets
		// sourceName and leaves the loop.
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

	EkmHeader(byte[] payload, int offset, int len) throws KLMException {
		debug.entry(strings[1], sourceName, strings[9]);
		// parse given byte array
		parse(payload, offset, len);
		debug.exit(strings[1], sourceName, strings[9]);
	}

	EkmHeader(int tagId) throws KLMException {
		debug.entry(strings[1], sourceName, strings[6]);
		
		this.tag = new BigInteger("" + tagId);

		magic = 0x55;
		version = 0x10;
		flags = 0x00;
		// The buffer size comes from a string table entry; the writes below reach index 9, so it
		// must parse to at least 10.
		length = new BigInteger(strings[7]);
		data = new byte[length.intValue()];
		int iLen = 0;
		data[iLen++] = magic;
		data[iLen++] = version;
		
		iLen += 5; // skip 5 bytes; the tag value follows them
	
		// Two-byte form of the tag from RequestHandler, placed at indexes 7 and 8; the five
		// skipped bytes keep their zero default.
		byte[] tagLen = RequestHandler.hexToFixedBytes(tagId, 2);

		// copy the tag
		System.arraycopy(tagLen, 0, data, iLen, 2);
		iLen += 2;
		data[iLen++] = flags;
		
		debug.exit(strings[1], sourceName, strings[6]);
	}
	
	void parse(byte[] payload, int offset, int len) throws KLMException {
		int iLen = 0;
		// The check below requires at least ten bytes from offset, so the fixed reads up to
		// offset+9 stay in bounds, and requires len to fit in the array; any failure throws the
		// same KLMException code as a wrong magic byte.
		debug.entry(strings[1], sourceName, strings[5]);
		// parse byte[] and set to member variables.

		if (payload == null || offset < 0 || len < 0 || offset > payload.length - 10
				|| len > payload.length - offset) {
			debug.exit(strings[1], sourceName, strings[5], strings[4]);
			throw new KLMException(2, 1, strings[4]);
		}

		magic = payload[offset];
		length = new BigInteger(""+len);
		if (payload[offset] == 0x55) {
			data = new byte[len];
			// data keeps all len bytes as given and length records the caller's len, while the
			// fields below are read from payload at fixed positions from offset.
			System.arraycopy(payload, offset, data, iLen, len);
			iLen += 1;
			version = payload[offset + iLen++];
			// Jumps from index 2 to 7, past the five bytes this class does not interpret.
			iLen += 5;
			byte[] tag = new byte[2];
			tag[0] = payload[offset + iLen++];
			tag[1] = payload[offset + iLen++];
			this.tag = new BigInteger(tag);
			flags = payload[offset + iLen++];

		} else {
			debug.exit(strings[1], sourceName, strings[5], strings[4]);
			throw new KLMException(2, 1, strings[4]);
		}
		debug.exit(strings[1], sourceName, strings[5]);
	}

	int getLength() {
		debug.entry(strings[1], sourceName, strings[2]);
		debug.exit(strings[1], sourceName, strings[2]);
		return length.intValue();
	}

	byte[] getData() {
		debug.entry(strings[1], sourceName, strings[10]);
		debug.exit(strings[1], sourceName, strings[10]);
		return data;
	}

	byte getMagic() {
		debug.entry(strings[1], sourceName, strings[8]);
		debug.exit(strings[1], sourceName, strings[8]);
		return magic;
	}

	int getTag() {
		debug.entry(strings[1], sourceName, strings[0]);
		debug.exit(strings[1], sourceName, strings[0]);
		return tag.intValue();
	}
	byte getFlags() {
		debug.entry(strings[1], sourceName, strings[3]);
		debug.exit(strings[1], sourceName, strings[3]);
		return flags;
	}
	/**
	 * First decoding step of the string constants: only one-character strings
	 * are changed.
	 */
	private static char[] decodeChars(String s) {
		// Returns the array unchanged unless the string has exactly one character, so decodeString
		// receives every string either way.
		char[] chars = s.toCharArray();
		if (chars.length != 1)
			return chars;
		chars[0] ^= 32;
		return chars;
	}

	/**
	 * Second decoding step of the string constants: XOR with a five byte key.
	 */
	private static String decodeString(char[] chars) {
		// XORs each character with a key value picked by its position modulo 5, so the key repeats
		// every five characters; the result is interned.
		for (int i = 0, l = chars.length; i < l; i++) {
			int charValue;
			switch (i % 5) {
				case 0:
					charValue = 68;
					break;
				case 1:
					charValue = 40;
					break;
				case 2:
					charValue = 97;
					break;
				case 3:
					charValue = 63;
					break;
				default:
					charValue = 32;
			}
			chars[i] ^= charValue;
		}

		return new String(chars).intern();
	}

}
