/*
 * Parses a header block from a byte array. The layout is two skipped bytes, a flag byte from which
 * the top three bits are taken, one more skipped byte, then two KeyAttributeSet structures back to
 * back. The constructor runs parse, which records the three flags, both sets and the block length.
 * The getters then return those fields, each wrapped in KMSDebug entry and exit calls labelled
 * from a static table built when the class loads. The second set starts where the first one ends,
 * so the two sets must be parsed in that order.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

/**
 *
 * This class is used to parse a header block made of a flag byte
 * and two key attribute sets.
 */
class HeaderBlock {

	// flag
    byte flagHigh;
    /**
     * flagMid and flagLow come from a signed shift, so they hold 0 or -1, while flagHigh holds 0
     * or 1.
     */
    byte flagMid;
    byte flagLow;
    // header block length
    BigInteger length;
    // first part
    KeyAttributeSet firstPart;
    // second part
    KeyAttributeSet secondPart;
    // data
    byte[] data;
    // className
    private static String className;
    // debug
    private KMSDebug debug = KMSDebug.getInstance();

	/**
	 * toXorChars applies this mask only to a one-character string.
	 */
	private static final int XOR_MASK = 0x4e;
	
    // debug
    private final static String[] strings = 
    { 
    	HeaderBlock.fromXorChars(HeaderBlock.toXorChars("")),
    	HeaderBlock.fromXorChars(HeaderBlock.toXorChars("")),
    	HeaderBlock.fromXorChars(HeaderBlock.toXorChars("")),
    	HeaderBlock.fromXorChars(HeaderBlock.toXorChars("")),
    	HeaderBlock.fromXorChars(HeaderBlock.toXorChars("")),
    	HeaderBlock.fromXorChars(HeaderBlock.toXorChars("")),
    	HeaderBlock.fromXorChars(HeaderBlock.toXorChars("")),
    	HeaderBlock.fromXorChars(HeaderBlock.toXorChars("")),
    	HeaderBlock.fromXorChars(HeaderBlock.toXorChars("")),
    };

	static {
		// Built like the strings table, and used as the class label in every debug call.
		className = HeaderBlock.fromXorChars(HeaderBlock.toXorChars(""));
	}
    
    /**
     * constuctor
     */
    HeaderBlock(byte[] op, int offset) throws KLMException {
        
        debug.entry(strings[1], className, strings[0]);
        parse(op, offset);
        debug.exit(strings[1], className, strings[0]);
    }

    /**
     * offset marks the block's first byte, so the flag byte is at offset + 2 and the first set
     * starts at offset + 4.
     */
    void parse(byte[] op, int offset) throws KLMException {
        
        debug.entry(strings[1], className, strings[8]);
        // skip the first two bytes
        int pos = offset;
        pos += 2;
        // flag
        flagHigh = (byte) (((op[pos] >>> 7) & 0x1));
        // Shifting left by one puts bit 6 in the sign position of the byte cast, and the
        // arithmetic right shift by 7 spreads that bit: flag byte 0x40 gives -1 and 0x00 gives 0.
        flagMid = (byte) ((byte) (op[pos]<<1)>>7);
        // This works like flagMid, but for bit 5: 0x20 shifted left by two becomes 0x80 as a byte,
        // which gives -1.
        flagLow = (byte) ((byte) (op[pos]<<2)>>7);
        // skip the flag byte and the byte after it
        pos++;
        pos++;
        firstPart = new KeyAttributeSet(op, pos);
        // Moving past the first set's encoded length places pos at the start of the second set.
        pos += firstPart.getEncodedLength();
        secondPart = new KeyAttributeSet(op, pos);
        // The 4 counts the two skipped bytes, the flag byte and the byte after it, so sets of 12
        // and 20 bytes give 36.
        int len = 4 + firstPart.getEncodedLength() + secondPart.getEncodedLength();
        length = new BigInteger("" + len);
        
        debug.exit(strings[1], className, strings[8]);
    }

    KeyAttributeSet getFirstPart() {
        
        debug.entry(strings[1], className, strings[6]);
        debug.exit(strings[1], className, strings[6]);
        return this.firstPart;
    }

    KeyAttributeSet getSecondPart() {
        
        debug.entry(strings[1], className, strings[4]);
        debug.exit(strings[1], className, strings[4]);
        return this.secondPart;
    }

    byte getFlagHigh() {
        
        debug.entry(strings[1], className, strings[7]);
        debug.exit(strings[1], className, strings[7]);
        return this.flagHigh;
    }
    
    byte getFlagMid() {
        
        debug.entry(strings[1], className, strings[5]);
        debug.exit(strings[1], className, strings[5]);
        return this.flagMid;
    }
    
   byte getFlagLow() {
        
        debug.entry(strings[1], className, strings[2]);
        debug.exit(strings[1], className, strings[2]);
        return this.flagLow;
    }

    /**
     * Returns the total computed in parse, which the constructor always runs first.
     */
    int getLength() {
        
        debug.entry(strings[1], className, strings[3]);
        debug.exit(strings[1], className, strings[3]);
        return this.length.intValue();
    }

	// one-character strings get their only character masked
	private static char[] toXorChars(String s)
	{
		// A string of any length other than one is returned as is; a single character is XORed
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
			// The key repeats every five characters by index, and each character is XORed in
			// place.
			switch (i % 5)
			{
				case 0:
					key = 104;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 112;
					break;
				case 3:
					key = 83;
					break;
				default:
					key = 78;
					break;
			}
			chars[i] ^= key;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
