/*
 * Builds the encoded bytes of an envelope that wraps a request block and a key material block,
 * followed by a signed key header. The constructor calls build once. build sizes the buffer from
 * the two blocks' lengths, copies in the prefix that ByteReader produces, and writes fixed marker
 * bytes. It then appends the request encoding and the KeyHeader output. The getters return only
 * what build filled in, and each logs entry and exit through the shared debug instance.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class EkmEnvelope {
	
	private KMSDebug debug = KMSDebug.getInstance();
	
	/**
	 * Set by build to the key material block taken from the input buffer. getHeaderLength adds 8
	 * to this block's length.
	 */
	KeyMaterialBlock header = null;
	
	BigInteger length;				// Body length of the envelope, in bytes.
	BigInteger value;
	
	byte[] data;
	byte[] encoded;

	private static String logTag;

	private static final String[] strings;
	
	static {
		String[] table = new String[7];
		table[0] = decode(prepare(""));
		table[1] = decode(prepare(""));
		table[2] = decode(prepare(""));
		table[3] = decode(prepare(""));
		table[4] = decode(prepare(""));
		table[5] = decode(prepare(""));
		table[6] = decode(prepare(""));
		strings = table;
		logTag = decode(prepare(""));
	}

	// Used to create a new envelope.
	EkmEnvelope(ByteReader buffer, byte keyMaterialId, 
			byte requestId, KeyCrypto crypto) throws KLMException {
		
		String methodName = strings[1];
		
		debug.entry(methodName, logTag, strings[6]);
		
		build(buffer, keyMaterialId,
				requestId, crypto);
		
		debug.exit(methodName, logTag, strings[6]);
	}
		
	void build(ByteReader buffer, byte keyMaterialId,
			byte titleIndexId, KeyCrypto crypto) throws KLMException {
		
		String methodName = strings[1];
		
		debug.entry(methodName, logTag, strings[4]);
		
		// This local int shadows the header field, so the field must be set through this.header.
		// The 8 is fixed overhead counted into the body length.
		int header = 8;
		int bodyLength = 0;
		int totalLength = 0;
		ByteReader buffer2 = null;
		
 		// Get the EkmRequest object and use it's size to calculate 
		// the total length of the full envelope.
		EkmRequest ekmRequest = new EkmRequest(titleIndexId);
		KeyMaterialBlock keyMaterialBlock = new KeyMaterialBlock(buffer.getKeyBlock(),
				keyMaterialId, true);
		this.header = keyMaterialBlock;
		// For example, a 24-byte request and a 40-byte key block give 8 + 24 + 40 = 72 body bytes.
		bodyLength = header + ekmRequest.getLength() +
			keyMaterialBlock.getLength();
		
		length = new BigInteger(""+bodyLength);
		
		// Adds 4 bytes and the size of a 1024 key header to the body length. The array below takes
		// 4 bytes more, so the 72-byte example with header size h needs 72 + 4 + h + 4 bytes.
		totalLength = length.intValue() + 4 + KeyHeader.headerSize(1024);

		encoded = new byte[totalLength + 4];
		buffer2 = new ByteReader(keyMaterialBlock, totalLength, bodyLength);
		System.arraycopy(buffer2.getHeader(), 0, encoded, 0, buffer2.getHeaderLength());
		int position = buffer2.getHeaderLength();
		encoded[position] = (byte)32;
		position++;
		encoded[position] = (byte)16;
		position++;
		encoded[position] = (byte)0;
		position++;
		encoded[position] = (byte)20;
		position++;

		// Skip two bytes, then write the fixed block header
		position += 2;
		encoded[position] = (byte)0;
		position++;
		encoded[position] = (byte)16;
		position++;
		
		// Add in the encoded value of the request block.
		System.arraycopy(ekmRequest.getEncoded(), 0, 
				encoded, position, ekmRequest.getLength());
		position += ekmRequest.getLength();

		KeyHeader keyHeader = null;
			// The key header is computed over bodyLength bytes of encoded, starting at offset 8.
			// The request bytes must therefore be copied in before this call. The header's output
			// is placed right after the request block.
			keyHeader = 
				new KeyHeader(encoded, 8, bodyLength, 1024, crypto);
		
		System.arraycopy(keyHeader.getEncoded(), 0, encoded, position, 
					keyHeader.getTotalLength());
		
		debug.exit(methodName, logTag, strings[4]);
	}

	
	BigInteger getValue() {
		String methodName = strings[1];
		debug.entry(methodName, logTag, strings[3]);
		debug.exit(methodName, logTag, strings[3]);
		return value;
	}

	BigInteger getLength() {
		String methodName = strings[1];
		debug.entry(methodName, logTag, strings[2]);
		debug.exit(methodName, logTag, strings[2]);
		return length;
	}

	int getHeaderLength() {
		String methodName = strings[1];
		debug.entry(methodName, logTag, strings[5]);
		debug.exit(methodName, logTag, strings[5]);
		// This relies on build having run, which the constructor ensures; otherwise header would
		// be null.
		return (header.getLength() + 8);
	}

	byte[] getEncoded() {
		String methodName = strings[1];
		debug.entry(methodName, logTag, strings[0]);
		debug.exit(methodName, logTag, strings[0]);
		return encoded;
	}

	// Single-character entries get an extra mask before decoding.
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x3c;
		return chars;
	}
	
	private static String decode(char[] chars) {
		int index = 0;
		// XORs each character with one of five fixed values chosen by its index modulo 5. The
		// result is interned, so equal entries share a single String.
		if (chars.length > 0) do {
			int key;
			switch (index % 5) {
			case 0:
				key = 'E';
				break;
			case 1:
				key = 'y';
				break;
			case 2:
				key = '#';
				break;
			case 3:
				key = 'g';
				break;
			default:
				key = '<';
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	} 
}
