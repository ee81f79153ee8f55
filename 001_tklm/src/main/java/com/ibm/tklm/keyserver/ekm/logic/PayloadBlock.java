/*
 * Parses a payload block from a byte array. The block is a four-byte header, made of two skipped
 * bytes and two length bytes that are never read, followed by one KeyAttributeSet. The constructor
 * runs parse, which builds the set and assembles data from the original four header bytes plus the
 * set's encoded bytes. getLength computes the block length on its first call and caches it. Every
 * method logs entry, exit and trace messages through one shared KMSDebug instance, with labels
 * from a static table built when the class loads.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

/**
 * This class is used to parse a payload block: a four byte header
 * followed by a key attribute set.
 */
class PayloadBlock
{
	// debug
	private static KMSDebug debug;
	private static String className;
	
	// block length
	BigInteger length;
	// key attribute set
	KeyAttributeSet payload;

	// message data
	byte[] data;

	/**
	 * toXorChars applies this mask only to a one-character string.
	 */
	private static final int XOR_MASK = 0x52;
	
	// debug
	private final static String[] strings
		= {
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 0
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 1
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 2
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 3
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 4
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 5
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 6
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 7
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 8
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 9
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 10
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")), // 11
			PayloadBlock.fromXorChars(PayloadBlock.toXorChars("")) // 12
	};

	static {
		// debug is static here, so all instances share the one KMSDebug that getInstance returns.
		debug = KMSDebug.getInstance();
		className = PayloadBlock.fromXorChars(PayloadBlock.toXorChars(""));
	}
	
	/**
	 * constructor
	 */
	PayloadBlock(byte[] response, int offset) throws KLMException
	{
		debug.entry(strings[1], className, strings[0]);
		parse(response, offset);
		debug.exit(strings[1], className, strings[0]);
	}

	/**
	 * parse
	 */
	void parse(byte[] response, int offset) throws KLMException
	{
		debug.entry(strings[1], className, strings[6]);
		debug.trace(strings[1], className, strings[6], strings[4]);

		int pos = offset;
	
		// These traces record offset, then pos after each skip, and then the full response array.
		debug.trace(strings[1], className, strings[6], strings[2] + offset);
		
		// skip the first two bytes
		pos += 2;
		
		debug.trace(strings[1], className, strings[6], strings[2] + pos);
		// skip the length
		pos += 2;
		debug.trace(strings[1], className, strings[6], strings[2] + pos);
		debug.trace(strings[1], className, strings[6], strings[8] + pos);
		debug.trace(strings[1], className, strings[6], response);
		// retrieve the payload
		payload = new KeyAttributeSet(response, pos);
		// The 4 covers the header bytes, so a 28-byte set gives a 32-byte block.
		int len = 4 + payload.getEncodedLength();
		debug.trace(strings[1], className, strings[6], strings[7] + len);
		data = new byte[len];
		// copy header block
		System.arraycopy(response, offset, data, 0, 4);
		debug.trace(strings[1], className, strings[6], strings[5]);
		// copy key attribute set
		System.arraycopy(payload.getEncoded(), 0, data, 4, payload.getEncodedLength());
		debug.trace(strings[1], className, strings[6], strings[3]);
		debug.exit(strings[1], className, strings[6]);
	}

	/**
	 * get payload
	 */
	KeyAttributeSet getPayload()
	{
		debug.entry(strings[1], className, strings[12]);
		debug.exit(strings[1], className, strings[12]);
		return payload;
	}
	
	/**
	 * get length
	 */
	int getLength()
	{
		debug.entry(strings[1], className, strings[10]);
		// parse never sets length, so the first call computes it from the set's encoded length and
		// later calls reuse the cached value; the result equals the size of data.
		if (length == null)
		{
			int len = 4 + payload.getEncodedLength();
			length = new BigInteger("" + len);
		}
		
		debug.trace(strings[1], className, strings[10], strings[9] + length.intValue());
		debug.exit(strings[1], className, strings[10]);
		return length.intValue();
	}
	
	/**
	 * get data
	 */
	byte[] getData()
	{
		debug.entry(strings[1], className, strings[11]);
		debug.exit(strings[1], className, strings[11]);
		return data;
	}

	// one-character strings get their only character masked
	private static char[] toXorChars(String s)
	{
		// A string of any length other than one is returned unchanged; a single character is XORed
		// with XOR_MASK.
		char[] chars = s.toCharArray();
		int length;
		do
		{
			length = chars.length;
			if (length != 1)
				return chars;
		} while (length == 0);
		chars[0] ^= XOR_MASK;
		return chars;
	}
	
	private static String fromXorChars(char[] chars)
	{
		int i = 0;
		if (chars.length > 0) do
		{
			int key;
			// The key cycles with period five over the character index, so index 5 uses the case 0
			// key again.
			switch (i % 5)
			{
				case 0:
					key = 22;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 13;
					break;
				case 3:
					key = 97;
					break;
				default:
					key = 82;
					break;
			}
			chars[i] ^= key;
			i++;
		} while (i < chars.length);
		// intern returns the pooled String instance for equal content.
		return new String(chars).intern();
	}
}
