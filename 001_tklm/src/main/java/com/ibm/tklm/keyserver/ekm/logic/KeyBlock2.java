/*
 * Builds and reads a binary key block laid out as a header byte, one byte left at zero, a two-byte
 * big-endian version, then an encoded WrappedKey and a KeyAttributeSet. The seven-argument
 * constructor assembles a block from key names, values, IVs and wrapping material. The (byte[],
 * offset) constructor hands off to parse, which splits the header bits and lets WrappedKey and
 * KeyAttributeSet read their own sections, using each one's encoded length to find where the next
 * begins. Both paths leave the block's bytes in encoded and its size in length, which the getters
 * report, and every method brackets its work with debug entry and exit calls labelled from a
 * string table converted once at class load.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class KeyBlock2 {
	
	private KMSDebug debug = KMSDebug.getInstance();
	WrappedKey wrappedKey; 
	KeyAttributeSet attributes;
	byte header;
	BigInteger length;
    // critical (1-bit)        | set to '0'
	byte critical;
	// reserved (1-bit)      | set to 0
	byte reserved;
	// usage (low bits of the header byte)
	byte usage;
	// version (2-bytes)
	BigInteger version;
	byte[] encoded;
	
	/**
	 * Label table read by position: entry 1 is the first argument of every debug call, and each
	 * method takes its own label from another index as methodName.
	 */
	private final static String [] _clsStrings = new String[] {
		/* 0 	*/ "",
		/* 1 	*/ "",
		/* 2 	*/ "",
		/* 3 	*/ "",
		/* 4 	*/ "",
		/* 5 	*/ "",
		/* 6 	*/ "",
		/* 7 	*/ "",
		/* 8 	*/ "",
		/* 9 	*/ "",
		/* 10 	*/ "",
		/* 11 	*/ ""
	};
    private static String logSource;
    // decode the string table in place
    static {
    	// Runs once at class load, before any constructor or getter, so each label is already
    	// converted when read; each entry goes through toCharsXor and then toStringXor and
    	// replaces itself in the same slot, and logSource is produced the same way.
    	final int len = _clsStrings.length;
        final String[] data = _clsStrings;
        int cnt = 0;
        while (cnt != len) {
        	data[cnt] = toStringXor(toCharsXor(_clsStrings[cnt]));
    		cnt += 1;
        }
        KeyBlock2.logSource = toStringXor(toCharsXor(""));
    } 
    
	KeyBlock2(
		final String[] KeyNames,
		final byte[][] KeyValues,
		final byte[][] IVs,
		final byte[] WPKI,
		final int Algorithm,
		final byte[] WPK,
		final byte[] UURI
	) throws KLMException {
		
		String methodName = KeyBlock2._clsStrings[11];
		this.debug.entry(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		
		// 8-bits
		this.critical = 0;
		this.reserved = 0;
		this.usage = 0;
		// Critical takes bit 7, reserved bit 6 and usage the low bits, the same positions parse
		// shifts them back out of; with all three at zero the header byte is 0.
		this.header = (byte) ((this.critical << 7) | (this.reserved << 6) | (this.usage));
		this.version = new BigInteger("");
		this.wrappedKey = new WrappedKey(WPK,2,0x00,null,UURI,WPKI);
		final byte[] kb = this.wrappedKey.getEncoded();
		
		this.attributes = new KeyAttributeSet(KeyNames,KeyValues,IVs,WPKI,Algorithm);
		
		// Header(1) + unused(1) + Version(2) + KeyBlock + attributeTable
		int len = 2 + 1 + 1 + kb.length + this.attributes.getEncodedLength();
		this.length = new BigInteger(""+len);
		
		// build encoded byte array
		this.encoded = new byte[len]; // allocate byte array
		int off = 0;
		this.encoded[off] = this.header;
		// Index 1 is skipped and stays 0 from the array allocation; parse skips the same byte.
		off += 2;
		// The version goes out as 0x00 0x01 at indices 2 and 3, which parse reads back through
		// BigInteger as 1.
		this.encoded[off++] = 0x00;
		this.encoded[off++] = 0x01;
		// In the 54-byte example the wrapped key fills indices 4 to 23 and the attribute table 24
		// to 53, ending exactly at len.
		System.arraycopy(kb,0,this.encoded,off,kb.length);
		off += kb.length;
		System.arraycopy(this.attributes.getEncoded(),0,this.encoded,off,this.attributes.getEncodedLength());
				
		this.debug.exit(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
	}
	
	/**
	 * The block may sit inside a larger buffer with more data after it, since parse copies out
	 * only the bytes it consumes.
	 */
	KeyBlock2(final byte[] encoded, final int offset) throws KLMException {
		
		String methodName = KeyBlock2._clsStrings[6];
		this.debug.entry(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);

		this.parse(encoded, offset);  // entire KeyBlock2

		this.debug.exit(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
	}
	
	/**
	 * data must hold the whole block from offset on; a short buffer fails with an array index
	 * exception from the reads or the final copy. offset is a local copy, so a caller moves past
	 * the block with getLength().
	 */
	void parse(final byte[] data, int offset) throws KLMException {

		String methodName = KeyBlock2._clsStrings[10];
		this.debug.entry(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
			
		final int start = offset;
		byte header = data[offset];
		offset += 2;
		// header is a signed byte, so a set top bit yields -1 rather than 1, and a clear one
		// yields 0.
		this.critical = (byte) (header >> 7); 			// get most significant bit
		this.reserved = (byte) ((header << 1) >> 7);  	// get next, then bring back into the right shifted byte position
		// Example: low bits 101 shift up to 0xA0, which is -96 as a byte, and back down to -3,
		// while 011 gives 3.
		this.usage = (byte) ((byte) (header << 5) >> 5);  	// low three bits, sign-extended
		
		final byte[] bi = new byte[2];
		bi[0] = data[offset++];
		bi[1] = data[offset++];
		// BigInteger reads the two bytes as signed big-endian, so 0x00 0x01 gives 1 and a first
		// byte of 0x80 or above gives a negative version.
		this.version = new BigInteger(bi);  //  2-bytes, BigInteger encodes integers as byte[], re-interpret bytes
		
		// offset increment by the number of bytes consumed for the wrapped key block.
		this.wrappedKey = new WrappedKey(data,offset);
		// The attribute set is found only through this offset, so WrappedKey must report exactly
		// how many bytes it read.
		offset += this.wrappedKey.getEncodedLength();
		this.attributes = new KeyAttributeSet(data,offset);
		
		// The 4 covers the header byte, the unused byte and the two version bytes.
		int len = 4 + this.wrappedKey.getEncodedLength() + this.attributes.getEncodedLength();
		this.length = new BigInteger(""+len);
		
		this.encoded = new byte[len]; // allocate byte array
		// Copies from start rather than the advanced offset, so encoded holds the block as it
		// stood in the input, header included.
		System.arraycopy(data,start,this.encoded,0,len);

		this.debug.exit(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
	}
	
	int getLength() {
		final String methodName = KeyBlock2._clsStrings[2];
		this.debug.entry(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		this.debug.exit(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		// Adding this to the offset the block was read from gives the position just after it.
		return this.length.intValue();
	}
	byte[] getEncoded() {
		final String methodName = KeyBlock2._clsStrings[9];
		this.debug.entry(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		this.debug.exit(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		// Returns the internal array itself, so changes made through it show in this object.
		return this.encoded;
	}
	int getVersion() {
		final String methodName = KeyBlock2._clsStrings[0];
		this.debug.entry(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		this.debug.exit(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		return this.version.intValue();
	}
	WrappedKey getWrappedKey() {
		final String methodName = KeyBlock2._clsStrings[4];
		this.debug.entry(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		this.debug.exit(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		return this.wrappedKey;
	}
	KeyAttributeSet getAttributes() {
		final String methodName = KeyBlock2._clsStrings[8];
		this.debug.entry(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		this.debug.exit(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		return this.attributes;
	}
	
	byte getCritical() {
		final String methodName = KeyBlock2._clsStrings[7];
		this.debug.entry(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		this.debug.exit(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		return this.critical;
	}
	byte getReserved() {
		final String methodName = KeyBlock2._clsStrings[3];
		this.debug.entry(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		this.debug.exit(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		return this.reserved;
	}
	byte getUsage() {
		final String methodName = KeyBlock2._clsStrings[5];
		this.debug.entry(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		this.debug.exit(KeyBlock2._clsStrings[1], KeyBlock2.logSource, methodName);
		return this.usage;
	}
	/**
	 * Alters only a one-character string, XORing its single char with 0x49; empty strings and
	 * strings of two or more characters come back as unchanged char arrays.
	 */
	private static char[] toCharsXor(final String s){
        char[] result = s.toCharArray();
        while (true) {
        	final int len = result.length;
        	if(len >= 2) break;
        	if(len == 0) break; 
        	result[0] = (char) (result[0]^0x49);
        	break;
        }
        return result;
	}
	/**
	 * XORs each character in place with a key that cycles through five values by index mod 5, then
	 * returns the interned string; the skip flag checks the bound before each character, so an
	 * empty array comes back as an empty string.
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
        	data[cnt] = (char) (data[cnt]^(cnt%5==0 ? 0x4D : cnt%5==1 ? 0x57 : cnt%5==2 ? 0x35 : cnt%5==3 ? 0x66 : 0x49));
    		cnt += 1;
    		if(len != 0) { 
    			skip = true; 
    			continue; 
    		}
        }
		return (new String(data)).intern();
	}
}
