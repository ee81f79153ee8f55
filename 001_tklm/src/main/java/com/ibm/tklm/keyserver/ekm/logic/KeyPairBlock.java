/*
 * Reads a key pair block from a byte buffer: two leading bytes passed over, a flags byte of which
 * only the low two bits are kept, a reserved byte, then two KeyAttributeSet sections, header and
 * then trailer. The constructor just delegates to parse, which moves an offset forward by each
 * attribute set's encoded length to reach the next and records the total size in length. Accessors
 * return the two sections, the flags through getUsage, and the size, each bracketed by debug entry
 * and exit calls labelled from a string table converted at class load.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class KeyPairBlock {
	private KMSDebug debug = KMSDebug.getInstance();
	KeyAttributeSet header;
	KeyAttributeSet trailer;
	byte flags;
	BigInteger length;
	byte[] data;
    /**
     * Label table read by position: entry 0 is the first argument of every debug call and the
     * others serve as method names.
     */
    private final static String [] _clsStrings = new String[] {
		/* 0 	*/ "",
		/* 1 	*/ "",
		/* 2 	*/ "",
		/* 3 	*/ "",
		/* 4 	*/ "",
		/* 5 	*/ "",
		/* 6 	*/ ""
	};
    private static String logSource;
    // decode the string table in place
    static {
    	// Runs once at class load so each label is converted before any method reads it; each slot
    	// is passed through toCharsXor then toStringXor and overwritten, and logSource is made the
    	// same way.
    	final int len = _clsStrings.length;
        final String[] data = _clsStrings;
        int cnt = 0;
        while (cnt != len) {
        	data[cnt] = toStringXor(toCharsXor(_clsStrings[cnt]));
    		cnt += 1;
        }
        KeyPairBlock.logSource = toStringXor(toCharsXor(""));
    }
	
	KeyPairBlock(final byte[] encoded, final int offset) throws KLMException {
		final String methodName = KeyPairBlock._clsStrings[3];
		this.debug.entry(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
		this.parse(encoded,offset);
		this.debug.exit(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
	}
	/**
	 * Needs at least four bytes from offset plus both attribute sets; offset is a local copy, so a
	 * caller moves past the block with getLength().
	 */
	void parse(final byte[] encoded, int offset) throws KLMException {
		
		final String methodName = KeyPairBlock._clsStrings[6];
		this.debug.entry(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
		
		// The bytes at offset and offset+1 are not read.
		offset += 2;
		// Example: a flags byte of 0xFF or 0x07 becomes 3, and 0x04 becomes 0.
		this.flags = (byte)(encoded[offset++] & 0x03); // zero-fill most significant 6-bits of the byte, keep only bit 0 & 1 
		offset += 1; // reserved
		this.header = new KeyAttributeSet(encoded,offset);
		offset += this.header.getEncodedLength();
		// The trailer starts right after the header, so the header's reported length must be exact
		// or the trailer is read from the wrong position.
		this.trailer = new KeyAttributeSet(encoded,offset);
		
		// 2: flags, 3: reserved, then header and trailer
		final int len = 4 + this.header.getEncodedLength() + this.trailer.getEncodedLength();
		this.length = new BigInteger(""+len);
		
		this.debug.exit(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
	}
	
	KeyAttributeSet getHeader() {
		final String methodName = KeyPairBlock._clsStrings[2];
		this.debug.entry(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
		this.debug.exit(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
		return this.header;
	}
	KeyAttributeSet getTrailer() {
		final String methodName = KeyPairBlock._clsStrings[1];
		this.debug.entry(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
		this.debug.exit(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
		return this.trailer;
	}
	byte getUsage() {
		final String methodName = KeyPairBlock._clsStrings[5];
		this.debug.entry(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
		this.debug.exit(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
		// Returns the two kept flag bits, always in the range 0 to 3.
		return this.flags;
	}
	int getLength() {
		final String methodName = KeyPairBlock._clsStrings[4];
		this.debug.entry(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
		this.debug.exit(KeyPairBlock._clsStrings[0], KeyPairBlock.logSource, methodName);
		// Adding this to the offset the block was read from gives the position just after the
		// trailer.
		return this.length.intValue();
	}
	/**
	 * Alters only a one-character string, XORing its char with 0x42; any other length comes back
	 * unchanged as a char array.
	 */
	private static char[] toCharsXor(final String s){
        char[] result = s.toCharArray();
        while (true) {
        	final int len = result.length;
        	if(len >= 2) break;
        	if(len == 0) break; 
        	result[0] = (char) (result[0]^0x42);
        	break;
        }
        return result;
	}
	/**
	 * XORs every character in place with a key cycling through five values by index mod 5 and
	 * returns the interned result; an empty array gives an empty string.
	 */
	private static String toStringXor(final char[] data) {
        int cnt = 0;
        int len = data.length;
        boolean skip = len != 1;
        while (true) {
        	if(skip) {
        		if(len <= cnt) break;
        		skip = false; 
        		continue; 
        	}
        	data[cnt] = (char) (data[cnt]^(cnt%5==0 ? 0x41 : cnt%5==1 ? 0x22 : cnt%5==2 ? 0x73 : cnt%5==3 ? 0x79 : 0x42));
    		cnt += 1;
    		if(len != 0) { 
    			skip = true; 
    			continue; 
    		}
        }
		return (new String(data)).intern();
	}
}
