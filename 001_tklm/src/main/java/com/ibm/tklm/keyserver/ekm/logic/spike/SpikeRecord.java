/*
 * Represents a record starting with marker 85, either parsed from received bytes or built for an
 * AES key size. Both paths use one layout: marker at byte 0, version at 1, four reserved bytes, a
 * two-byte key size at 6 and flags at 8. Getters return the BigInteger fields as ints.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class SpikeRecord {

	/*
	 * 
	 * unsigned char         magic; -- 0x55 
	 * unsigned char         version; -- 0x10 
	 * unsigned char         rsvd[4];
	 * unsigned char         keytype[2]: 2 bytes
	 * unsigned char         keyAttrflags;
	 */

	
	SpikeRecord(byte[] input, int offset, int length) throws KLMException {
		
		debug.entry(_strings[2], tag, _strings[5]);
		debug.trace(_strings[2], tag, _strings[5], _strings[3] + String.valueOf(offset) + _strings[4] + String.valueOf(length));
		
		parse(input, offset, length);
		
		debug.exit(_strings[2], tag, _strings[5]);
		
	}
	
	/**
	 * Blob length comes from a fixed string constant and must be at least 9, as bytes through
	 * index 8 are written; bytes 2 to 5 stay zero.
	 */
	SpikeRecord(int aesSize) throws KLMException {
	
		debug.entry(_strings[2], tag, _strings[1]);
		
		int offset = 0;
		keySize = new BigInteger(""+aesSize);
		marker = 85;
		version = 16;
		flags = 0;	    
		blobLength = new BigInteger(_strings[0]);
		
		blob = new byte[blobLength.intValue()];
		blob[offset] = marker; 							offset++;
		blob[offset] = version;                     	offset++;          
		offset += 4;
		
		// Writes aesSize into bytes 6 and 7 using the two-byte form from
		// RequestHandler.hexToFixedBytes, the same positions parse reads the key size from.
		System.arraycopy(RequestHandler.hexToFixedBytes(aesSize, 2), 0, blob, offset, 2);		
		offset += 2;
		blob[offset] = flags;				offset++;		
		
		debug.exit(_strings[2], tag, _strings[1]);

	}

	/**
	 * Precondition: input must hold index offset+8 and offset+length-1; neither is checked here,
	 * so a short array raises an index exception rather than a KLMException.
	 */
	void parse(byte[] input, int offset, int length) throws KLMException {
				
		int byteCounter = 0;
		debug.entry(_strings[2], tag, _strings[8]);
		
		marker = input[offset];
		blobLength = new BigInteger(""+length);
		
		debug.trace(_strings[2], tag, _strings[8], _strings[6] + blobLength);
		
		byteCounter += offset;
		if(input[offset] != 85) {
			debug.exit(_strings[2], tag, _strings[8], _strings[11]);
			throw new KLMException(2,
					1,
					_strings[10], new Object[]{_strings[9]});
		}
		
    	blob = new byte[length];
    	System.arraycopy(input, offset, blob, 0, length);
    	
		byteCounter++;
		// Fields are read from input, not blob, at offset+1, offset+6..7 and offset+8; for offset
		// 10 that is 11, 16..17 and 18, leaving byteCounter at 19.
		version = input[byteCounter]; 			byteCounter++;
		byteCounter+=4; // skip reserved bytes		 
		byte[] keySizeBytes = new byte[2];
		keySizeBytes[0] = input[byteCounter]; 	byteCounter++;
		keySizeBytes[1] = input[byteCounter]; 	byteCounter++;
		// BigInteger treats the two bytes as signed big-endian, so 0x01 0x00 gives 256 and 0x80
		// 0x00 gives -32768.
		keySize = new BigInteger(keySizeBytes);
		flags = input[byteCounter];				byteCounter++;
				
		debug.trace(_strings[2], tag, _strings[8], _strings[3] + offset + _strings[7] + byteCounter);
		
		debug.exit(_strings[2], tag, _strings[8]);
	}

	int getBlobLength() {
		return blobLength.intValue();
	}
	
	byte[] getBlob() {
		return blob;
	}
	
	byte getMarker() {
		return marker;
	}

	int getKeySize() {
		return keySize.intValue();
	}

	byte getFlags() {
		return flags;
	}
	
	byte marker;
	byte version;
	BigInteger keySize;
	byte flags;
	byte[] blob;
	BigInteger blobLength;
		
	private KMSDebug debug = KMSDebug.getInstance();
	private static String tag;
	private static final String[] _strings;
	static {
		String[] strings = new String[12];
		strings[0] = _unmaskString( _unmaskChars("") );
		strings[1] = _unmaskString( _unmaskChars("") );
		strings[2] = _unmaskString( _unmaskChars("") );
		strings[3] = _unmaskString( _unmaskChars("") );
		strings[4] = _unmaskString( _unmaskChars("") );
		strings[5] = _unmaskString( _unmaskChars("") );
		strings[6] = _unmaskString( _unmaskChars("") );
		strings[7] = _unmaskString( _unmaskChars("") );
		strings[8] = _unmaskString( _unmaskChars("") );
		strings[9] = _unmaskString( _unmaskChars("") );
		strings[10] = _unmaskString( _unmaskChars("") );
		strings[11] = _unmaskString( _unmaskChars("") );
		_strings = strings;
		tag = _unmaskString( _unmaskChars("") );
	}
	// Decodes an obfuscated string constant.
	private static char[] _unmaskChars( String s ) {
		char[] cs=s.toCharArray();
		// Runs at most once: only a one-char array has that char XORed; other lengths come back
		// unchanged.
		while(cs.length==1) {
			if(cs.length!=0) {
				cs[0]^=0x27;
				break;
			}
		}
		return cs;
	}
	/**
	 * Each char is XORed in place with a key chosen by its index mod 5, then interned.
	 */
	private static String _unmaskString( char[] cs ) {
		int i=0;
		if (cs.length > 0) do {
			switch(i%5) {
				case 0: cs[i]^=0x14; break;
				case 1: cs[i]^=0x7; break;
				case 2: cs[i]^=0xD; break;
				case 3: cs[i]^=0x6c; break;
				default: cs[i]^=0x27; break;
			}
			i++;
		} while(i<cs.length);
		return new String(cs).intern();
	}
}
