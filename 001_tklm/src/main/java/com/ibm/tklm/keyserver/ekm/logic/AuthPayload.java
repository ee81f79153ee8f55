/*
 * Parses a block from a byte array that holds a count followed by that many EkmResponseParser
 * entries, and keeps the count, the parsed entries, the total byte length and a copy of the
 * block's bytes. The layout is two skipped bytes, a two-byte count, then the entries back to back.
 * Each entry reports its own length, so the next entry can be found. The constructor runs parse
 * once, and the getters return the fields parse set. Every method brackets its work with KMSDebug
 * entry and exit calls, whose labels come from a static table built when the class loads.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class AuthPayload {

    private static String className;

    // entry count
    BigInteger entryCount;
    // array of ekm response block
    EkmResponseParser entries[];
    // message data
    byte[] data;
    // total length
    BigInteger totalLength;

    // debug
    private KMSDebug debug = KMSDebug.getInstance();

    /**
     * offset is the index of the block's first byte, and response must hold the whole block from
     * there on, or a read past its end throws an index exception.
     */
    AuthPayload(byte[] response, int offset) throws KLMException {
        
        debug.entry(strings[1], className, strings[5]);
        parse(response, offset);
        debug.exit(strings[1], className, strings[5]);
    }

    void parse(byte[] response, int offset) throws KLMException {

        debug.entry(strings[1], className, strings[3]);
        int pos = offset;

        // skip the first two bytes
        pos += 2;

        byte[] bytes = new byte[2];
        bytes[0] = response[pos++];
        bytes[1] = response[pos++];
        // BigInteger reads the two bytes as a big-endian two's-complement value, so 0x00 0x03
        // gives 3 entries.
        entryCount = new BigInteger(bytes);
        entries = new EkmResponseParser[entryCount.intValue()];

        // Starts at 4 to count the two skipped bytes and the two count bytes; three entries of 10
        // bytes each give 4 + 30 = 34.
        int totalLen = 4;
        for (int i = 0; i < entryCount.intValue(); i++) {

            entries[i] = new EkmResponseParser(response, pos);
            // Each entry's own length moves pos to the start of the next entry, so the entries can
            // only be parsed in order.
            pos += entries[i].getTotalLength();
            totalLen += entries[i].getTotalLength();
        }
        totalLength = new BigInteger("" + totalLen);

        data = new byte[totalLength.intValue()];
        // Copies from offset, not from pos, so data holds the skipped bytes, the count and all
        // entries.
        System.arraycopy(response, offset, data, 0, totalLength.intValue());

        debug.exit(strings[1], className, strings[3]);
    }

    int getTotalLength() {
        
        debug.entry(strings[1], className, strings[2]);
        debug.exit(strings[1], className, strings[2]);
        return totalLength.intValue();
    }

    int getEntryCount() {
        
        debug.entry(strings[1], className, strings[6]);
        debug.exit(strings[1], className, strings[6]);
        return entryCount.intValue();
    }

    EkmResponseParser[] getEntries() {
        
        debug.entry(strings[1], className, strings[0]);
        debug.exit(strings[1], className, strings[0]);
        return entries;
    }

    byte[] getData() {
        
        debug.entry(strings[1], className, strings[4]);
        debug.exit(strings[1], className, strings[4]);
        return data;
    }

	/**
	 * toXorChars applies this mask only to a string of exactly one character.
	 */
	private static final int XOR_MASK = 0x34;

    // debug
    private final static String[] strings = 
    {
    	AuthPayload.fromXorChars(AuthPayload.toXorChars("")),
    	AuthPayload.fromXorChars(AuthPayload.toXorChars("")),
    	AuthPayload.fromXorChars(AuthPayload.toXorChars("")),
    	AuthPayload.fromXorChars(AuthPayload.toXorChars("")),
    	AuthPayload.fromXorChars(AuthPayload.toXorChars("")),
    	AuthPayload.fromXorChars(AuthPayload.toXorChars("")),
		AuthPayload.fromXorChars(AuthPayload.toXorChars("")), 
    };

	static {
		// Built by the same two steps as the strings table, and passed as the class label in every
		// debug call.
		className = AuthPayload.fromXorChars(AuthPayload.toXorChars(""));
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
			// The key cycles with period five over the character index, so index 7 uses the case 2
			// key; the XOR changes the passed array in place.
			switch (i % 5)
			{
				case 0:
					key = 14;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 52;
					break;
			}
			chars[i] ^= key;
			i++;
		} while (i < chars.length);
		// intern returns the pooled String instance for equal content.
		return new String(chars).intern();
	}
}
