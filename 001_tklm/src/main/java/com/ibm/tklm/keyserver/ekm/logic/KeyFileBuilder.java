/*
 * Builds and reads one binary key-file layout: a header from ByteReader, the two marker bytes 0x21
 * 0xFE, a two-byte parameter length, the encoded EkmMessage2 parameters, and then a hash block
 * from KeyHeader. The first constructor assembles these parts into the encoded array in that
 * order. The second constructor copies caller bytes and calls parse, which walks the same layout,
 * checks the marker and verifies the hash. Both paths fill the shared fields header, keyData and
 * keyParams, which the getters return, and every method brackets its work with KMSDebug entry and
 * exit calls.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;

import java.math.BigInteger;

public class KeyFileBuilder {
	BigInteger modulus;
	BigInteger exponent;
	ByteReader header;
	EkmMessage2 keyParams;
	KeyMaterialBlock keyData = null;
	byte[] encoded;
	/**
	 * Byte size of encoded as a BigInteger; only the first constructor sets it.
	 */
	BigInteger totalLength;
	
	private KMSDebug debug = KMSDebug.getInstance();

	/**
	 * Every debug call passes strings[0] and sourceName, and strings[15] names the message
	 * resource, so indexes here must stay in step with their uses.
	 */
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
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")),
			unmask(toMaskedChars("")) };
		sourceName = unmask(toMaskedChars(""));
		// Has to run after the strings array is filled, because it reads strings[15].
		messages = new PropertyResource(strings[15]);
	}

	/* 
	 * Create a new KeyFileBuilder using the source Key and algorithm. 
	 */
	KeyFileBuilder(KeyMaterialBlock source, KeyDescriptor clientDesc, EkmPacket2 cc, 
			byte keyFlag, byte enhancedSecurity, byte fipsMode, byte operation, 
			byte config, KeyCrypto options) throws KLMException {
		debug.entry(strings[0], sourceName, strings[14]);
		
		// Built first because its raw length feeds every size and offset computed below.
		keyParams = new EkmMessage2(clientDesc, cc, keyFlag, null, null, null, null, (byte) 0, 
				null, 0, null, null, (byte) 0, enhancedSecurity, fipsMode, 
				operation, config, options);

		// Total length: parameters, 8 + 4 bytes, key data and the hash block,
		// which is larger when options are given.
		int headerLength = 0;
		// With raw parameters of 40 bytes and a source of 32, the total is 84 plus
		// KeyHeader.headerSize(0), or headerSize(1024) when options are given.
		if (options == null) {
			headerLength = keyParams.getRawLength() + 8 + 4 + source.getLength()
					+ KeyHeader.headerSize(0);
		} else {
			headerLength = keyParams.getRawLength() + 8 + 4 + source.getLength()
					+ KeyHeader.headerSize(1024);
		}
		
		// Length of the data covered by the hash.
		int keyDataLength = keyParams.getRawLength() + source.getLength() + 4;
		// For the same 40 and 32 bytes, the hashed length is 40 + 32 + 4 = 76, and ByteReader
		// receives the total minus 4 together with that 76.
		totalLength = new BigInteger(headerLength + "");
		encoded = new byte[headerLength];
		// Create the key information field.
		keyData = new KeyMaterialBlock(source, (byte) 0, false);
		
		// Create the file header.
		header = new ByteReader(keyData, headerLength - 4, keyDataLength);
		// The header goes first at offset 0, and each later field starts where the previous one
		// ends.
		int offset = 0;
		// Write the file header
		System.arraycopy(header.getHeader(), 0, encoded, offset, header.getHeaderLength());
		offset += header.getHeaderLength();
		
		// Record marker bytes 0x21 0xFE.
		encoded[offset] = 0x21;
		offset += 1;
		
		encoded[offset] = (byte) 0xfe;
		offset += 1;
		
		// Two-byte length of the encoded key parameters.
		byte[] encodeParms = RequestHandler.hexToFixedBytes(keyParams.getRawLength(), 2);
		System.arraycopy(encodeParms, 0, encoded, offset, 2);
		offset += 2;
		
		// write the encoded key params
		byte[] params = keyParams.getRaw();
		System.arraycopy(params, 0, encoded, offset, keyParams.getRawLength());
		offset += keyParams.getRawLength();

		// Calculate/get the hash
		KeyHeader hash = null;

		// The hash is taken only after the header, marker, length and parameters are in encoded,
		// because it reads encoded from offset 8 for keyDataLength bytes. The 0 or 1024 choice
		// matches the length computation, so the block fits the space reserved for it.
		if (options == null) {
			hash = new KeyHeader(encoded, 8, keyDataLength, 0, options);
		} else {
			hash = new KeyHeader(encoded, 8, keyDataLength,
					1024, options);
		}

		// Write the hash.
		params = hash.getEncoded();
		// The hash block fills the rest of encoded, so no offset update follows.
		System.arraycopy(params, 0, encoded, offset, hash.getTotalLength());

		debug.exit(strings[0], sourceName, strings[14]);
	}
	
	/* 
	 * Create a new KeyFileBuilder using the byte[] for the key file. 
	 */
	KeyFileBuilder(byte[] source, KeyCrypto options) throws KLMException {
		debug.entry(strings[0], sourceName, strings[13]);

		// encoded gets its own copy, so later changes to the caller's array do not alter what
		// getEncoded returns.
		encoded = new byte[source.length];
		System.arraycopy(source, 0, encoded, 0, source.length);

		parse(source, options);

		debug.exit(strings[0], sourceName, strings[13]);
	}

	void parse(byte[] source, KeyCrypto options) throws KLMException {
		debug.entry(strings[0], sourceName, strings[7]);

		header = new ByteReader(source);
		keyData = header.getKeyBlock();

		int offset = header.getHeaderLength();
		// -2 is the signed byte value of 0xFE, the marker the first constructor writes. Input
		// shorter than the header plus two bytes raises ArrayIndexOutOfBoundsException here.
		if (source[offset] != 0x21 || source[offset + 1] != -2) {
			debug.exit(strings[0], sourceName, strings[7], strings[5]);
			throw new KLMException(2, 1, messages.getFormattedString(strings[10], new Object[] {
						strings[9] }));
		}
		offset += 2;
		
		byte[] toByteArray = new byte[2];
		System.arraycopy(source, offset, toByteArray, 0, 2);
		new BigInteger(toByteArray);
		offset += 2;
		
		// EkmMessage2 reads from the current offset, and its raw length then moves the offset to
		// the hash block.
		keyParams = new EkmMessage2(source, offset, false, options);

		offset += keyParams.getRawLength();

		KeyHeader hash = new KeyHeader(source, offset);

		// Checks the same region the builder hashed, from offset 8 for the header's body length. A
		// mismatch ends parsing with a KLMException.
		if (!hash.verify(source, 8, header.getBodyLength().intValue(), options)) {
			debug.exit(strings[0], sourceName, strings[7], strings[8]);
			throw new KLMException(2, 2, strings[6]);
		}

		debug.exit(strings[0], sourceName, strings[7]);
	}

	EkmMessage2 getKeyParams() {
		debug.entry(strings[0], sourceName, strings[4]);
		debug.exit(strings[0], sourceName, strings[4]);
		return keyParams;
	}

	ByteReader getHeader() {
		debug.entry(strings[0], sourceName, strings[3]);
		debug.exit(strings[0], sourceName, strings[3]);
		return header;
	}

	BigInteger getModulus() {
		debug.entry(strings[0], sourceName, strings[1]);
		debug.exit(strings[0], sourceName, strings[1]);
		return modulus;
	}

	BigInteger getExponent() {
		debug.entry(strings[0], sourceName, strings[2]);
		debug.exit(strings[0], sourceName, strings[2]);
		return exponent;
	}

	byte[] getEncoded() {
		debug.entry(strings[0], sourceName, strings[11]);
		debug.exit(strings[0], sourceName, strings[11]);
		return encoded;
	}

	int getLength() {
		debug.entry(strings[0], sourceName, strings[12]);
		debug.exit(strings[0], sourceName, strings[12]);
		// keyData is always set by either constructor before this can be called.
		return keyData.getLength() + 8;
	}

	private static char[] toMaskedChars(String s) {
		char[] cs = s.toCharArray();

		// Only a one-character string is altered here. Longer strings pass through unchanged to
		// unmask.
		if (cs.length < 2 && cs.length != 0) {
			cs[0] ^= 0x3b;
		}

		return cs;
	}

	private static String unmask(char[] cs) {
		// Each character is XORed with a key picked by its index modulo 5, so the five keys repeat
		// every five characters.
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 3;
				break;
			case 1:
				key = 49;
				break;
			case 2:
				key = 121;
				break;
			case 3:
				key = 114;
				break;
			default:
				key = 59;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}

		// Interning returns the shared canonical String instance for each decoded value.
		return new String(cs).intern();
	}
}
