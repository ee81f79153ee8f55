/*
 * Reads one binary key-file layout and checks it: a ByteReader header, the marker bytes 0x21 0x00,
 * a two-byte field, an 8-byte seed, the encoded EkmMessage2 parameters, and then a KeyHeader hash
 * block. The constructor copies the input into rawData and calls parse, which fills header,
 * keyData, seed and keyParams in that order. parse throws a KLMException when the marker is wrong
 * or the hash does not verify.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;

import java.math.BigInteger;

public class KeyFileParser {
	BigInteger modulus;
	BigInteger exponent;
	ByteReader header;
	EkmMessage2 keyParams;
	KeyMaterialBlock keyData = null;
	/**
	 * Holds the eight bytes read right after the two-byte field.
	 */
	byte[] seed;
	byte[] rawData;

	private KMSDebug debug = KMSDebug.getInstance();

	private static final String[] strings;

	private static String sourceName;
	private static PropertyResource messages;

	// Resource strings are kept masked and decoded when the class is loaded.
	static {
		strings = new String[] {
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")) };
		sourceName = unmask(toMaskedChars(""));
		// Runs after the strings array is filled, because it reads strings[13].
		messages = new PropertyResource(strings[13]);
	}

	/* 
	 * Create a new KeyFileParser using the byte[] for the key file.
	 */
	KeyFileParser(byte[] bs, KeyCrypto options) throws KLMException {
		debug.entry(strings[0], sourceName, strings[12]);

		// rawData is a private copy, so later changes to bs do not alter it.
		rawData = new byte[bs.length];
		System.arraycopy(bs, 0, rawData, 0, bs.length);

		parse(bs, options);

		debug.exit(strings[0], sourceName, strings[12]);
	}

	void parse(byte[] keyFileData, KeyCrypto options) throws KLMException {
		debug.entry(strings[0], sourceName, strings[4]);

		header = new ByteReader(keyFileData);
		keyData = header.getKeyBlock();

		int offset = header.getHeaderLength();
		// The second marker byte must be 0, unlike the 0xFE that KeyFileBuilder writes, so only
		// this form of the file gets through.
		if (keyFileData[offset] != 0x21 || keyFileData[offset + 1] != 0) {
			debug.exit(strings[0], sourceName, strings[4], strings[2]);
			throw new KLMException(2, 1, messages.getFormattedString(strings[1], new Object[] {
						strings[6] }));
		}
		offset += 2;
		
		byte[] toByteArray = new byte[2];
		System.arraycopy(keyFileData, offset, toByteArray, 0, 2);
		new BigInteger(toByteArray);
		offset += 2;
		
		// 8-byte seed field.
		seed = new byte[8];
		// The seed begins four bytes past the header, after the marker and the two-byte field.
		System.arraycopy(keyFileData, offset, seed, 0, 8);
		offset += 8;
		
		// This EkmMessage2 constructor reads the parameters that follow the seed, and its raw
		// length then moves the offset to the hash block.
		keyParams = new EkmMessage2(keyFileData, offset, options);

		offset += keyParams.getRawLength();

		KeyHeader hash = new KeyHeader(keyFileData, offset);

		// The hash covers the bytes from offset 8 for the header's body length.
		if (! hash.verify(keyFileData, 8, header.getBodyLength().intValue(),
				options)) {
			debug.exit(strings[0], sourceName, strings[4], strings[5]);
			throw new KLMException(2, 2, strings[3]);
		}

		debug.exit(strings[0], sourceName, strings[4]);
	}

	EkmMessage2 getKeyParams() {
		debug.entry(strings[0], sourceName, strings[10]);
		debug.exit(strings[0], sourceName, strings[10]);
		return keyParams;
	}

	ByteReader getHeader() {
		debug.entry(strings[0], sourceName, strings[8]);
		debug.exit(strings[0], sourceName, strings[8]);
		return header;
	}

	BigInteger getModulus() {
		debug.entry(strings[0], sourceName, strings[7]);
		debug.exit(strings[0], sourceName, strings[7]);
		return modulus;
	}

	BigInteger getExponent() {
		debug.entry(strings[0], sourceName, strings[9]);
		debug.exit(strings[0], sourceName, strings[9]);
		return exponent;
	}

	int getLength() {
		debug.entry(strings[0], sourceName, strings[11]);
		debug.exit(strings[0], sourceName, strings[11]);
		// keyData comes from the header in parse, which the constructor always runs.
		return keyData.getLength() + 8;
	}

	private static char[] toMaskedChars(String s) {
		char[] cs = s.toCharArray();

		// Only a one-character string is altered here.
		if (cs.length < 2 && cs.length != 0) {
			cs[0] ^= 0x52;
		}

		return cs;
	}

	private static String unmask(char[] cs) {
		// The key cycles on the index modulo 5, and each character is XORed with its key.
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 62;
				break;
			case 2:
				key = 25;
				break;
			case 3:
				key = 35;
				break;
			default:
				key = 82;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}

		return new String(cs).intern();
	}
}
