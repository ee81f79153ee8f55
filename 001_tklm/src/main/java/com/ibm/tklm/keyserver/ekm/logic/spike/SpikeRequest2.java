/*
 * Builds a fixed-layout request buffer whose only variable byte is the parameter passed to the
 * constructor. buildBuffer sizes the array from a parsed table entry, then writes the header
 * bytes, two 0xFF bytes and a zero terminator. It mirrors those values into fields that the
 * getters return.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class SpikeRequest2 {
	private static String debugName;
	byte headerA, headerB, param, terminator;
	BigInteger size;
	byte[] buffer, tail = new byte[2];
	private KMSDebug debug = KMSDebug.getInstance();
	SpikeRequest2(byte paramB) throws KLMException{
		debug.entry(strings[1], debugName, strings[3]);
		
		param = paramB;
		buildBuffer(param);

		debug.exit(strings[1], debugName, strings[3]);
	}

	void buildBuffer(byte paramB){
		debug.entry(strings[1], debugName, strings[0]);

		// The parsed size must be at least 10, since bytes up to index 9 are written below.
		size = new BigInteger(strings[2]);
		buffer = new byte[size.intValue()];
		buffer[0] = (byte)'Z';
		headerA = (byte)'Z';
		buffer[1] = 8;
		buffer[2] = (byte)'%';
		headerB = (byte)'%';
		buffer[3] = paramB;

		// bytes 4 to 6 stay zero
		tail[0] = (byte)0xFF;
		tail[1] = (byte)0xFF;
		// buffer gets a copy of tail at indexes 7 and 8, so later changes to the array from
		// getTail do not reach buffer.
		System.arraycopy(tail, 0, buffer, 7, 2);
		terminator = 0x00;
		buffer[9]= terminator;
		debug.exit(strings[1], debugName, strings[0]);
		
	}
	int getSize() { return size.intValue();}
	byte getHeaderByte(){ return  headerA;}
	byte getSecondByte(){ return headerB;}
	byte getParamByte(){ return param;}
	byte[] getTail(){ return tail;}
	byte getTerminator(){return terminator;}
	byte[] getBuffer(){ return buffer;}
	private static final String[] strings;
	static {
		String[] s = new String[4];

		String tmp = "";
		int i=-1;
		// Fills s[0] first, then s[1] and s[2], and stops after s[3] in case 2.
		do {
			String string = _unxor(_prepare(tmp));
			switch(i) {
			case 0: s[1] = string; i=1; tmp =""; continue;
			case 1: s[2] = string; i=2; tmp =""; continue;
			case 2: s[3] = string; break;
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
		// The loop never repeats, because a zero length also returns at the check above.
		chars[0] ^= 0x5b;
		return chars;
	}
	private static String _unxor(char[] string) {
		int index = 0;
		if (string.length > 0) do {
			int key;
			switch (index % 5) {
			case 0: key = 81; break;
			case 1: key = 69; break;
			case 2: key = 55; break;
			case 3: key = 22; break;
			default: key = 91; break;
			}
			string[index] = (char)(string[index] ^ key);
			index++;
		} while (index < string.length);
		return new String(string).intern();
	}
}
