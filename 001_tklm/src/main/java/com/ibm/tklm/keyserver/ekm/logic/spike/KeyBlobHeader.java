/*
 * Parses a key blob header from a byte buffer at an offset. The constructor checks two marker
 * bytes, reads a two-byte length and copies that many bytes from the offset into data. readFields
 * then takes prefix, flags and type from fixed offsets. Bad markers or lengths raise KLMException.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class KeyBlobHeader {
	private static String debugName;
	byte prefix[] = new byte[8];
	byte flags[] = new byte[2];
	byte type;
	byte[] data;
	BigInteger length;
	private KMSDebug debug = KMSDebug.getInstance();
	
    
    public KeyBlobHeader(byte[] readBuf, int position)
    throws KLMException
	{
		debug.entry(strings[0], debugName, strings[4]);
		
		// Both marker bytes must match, 48 then 16; a buffer that ends before them throws
		// ArrayIndexOutOfBoundsException instead.
		if (readBuf[position] != 48 || readBuf[position+1] != 16) {
			debug.trace(strings[0], debugName, strings[4], strings[3]);
			throw new KLMException(2, 1,
					strings[2], new Object[]{strings[1]});
		}
		
		byte[] len = new byte[2];
		len[0] = readBuf[position+2];
		len[1] = readBuf[position+3];
		// Signed big-endian: bytes 0x01,0x00 give 256, while 0x80,0x00 give -32768, which the
		// check below rejects.
		length= new BigInteger(len);
		length = length.add(new BigInteger(""));
		if (length.signum() < 0
				|| length.compareTo(BigInteger.valueOf(readBuf.length - position)) > 0) {
			throw new KLMException(2, 1,
					strings[2], new Object[]{strings[1]});
		}
		data = new byte[length.intValue()];
		// The copy starts at position, so data holds the marker and length bytes too.
		System.arraycopy(readBuf, position, data, 0, length.intValue());
		  
		readFields(readBuf, position+4);
		
		debug.exit(strings[0], debugName, strings[4]);
		
	}
   
    private void readFields(byte[] readBuf, int position) throws KLMException 
    {  	
    	debug.entry(strings[0], debugName, strings[5]);
    	int index = position;
		
		// From the constructor's position, prefix is at +4..+11, flags at +16..+17 and type at
		// +19; nothing checks these against length, so the buffer must reach position+20.
		System.arraycopy(readBuf, index, prefix, 0, 8);
		index+=8 + 4;
		System.arraycopy(readBuf, index, flags, 0, 2);
		index+=2 + 1;
		type = readBuf[index];
	    
		debug.exit(strings[0], debugName, strings[5]);
    }
    public byte[] getData(){
    	return data;
    }
    public byte getType(){
    	return type;
    }
    public int getLength(){
    	return length.intValue();
    }
    private static final String[] strings;
	static {
		String[] s = new String[6];
		
		String tmp = "";
		int i=-1;
		// Fills s[0] on the first pass, then one later slot per pass, until case 4 ends the loop
		// after s[5].
		do {
			String string = _unxor(_prepare(tmp));
			switch(i) {
				case 0: s[1] = string; i=1; tmp =""; continue;
				case 1: s[2] = string; i=2; tmp =""; continue;
				case 2: s[3] = string; i=3; tmp =""; continue;
				case 3: s[4] = string; i=4; tmp =""; continue;
				case 4: s[5] = string; break;
				default: s[0] = string; i=0; tmp =""; continue;
			}
			break;
		} while (true);
		strings = s;
		debugName = _unxor(_prepare(""));
	}
	// Masks the first character when the text is one character long.
	private static char[] _prepare(String text) {
		char[] chars = text.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) return chars;
		} while (length == 0);
		chars[0] ^= 5;
		return chars;
	}
	private static String _unxor(char[] string) {
		int index = 0;
		if (string.length > 0) do {
			int key;
			// Each char is XORed with a key chosen by index % 5, so index 7 uses key 53.
			switch (index % 5) {
				case 0: key = 15; break;
				case 1: key = 50; break;
				case 2: key = 53; break;
				case 3: key = 22; break;
				default: key = 5; break;
			}
			string[index] = (char)(string[index] ^ key);
			index++;
		} while (index < string.length);
		return new String(string).intern();
	}
}
