/*
 * Parses a message from a byte buffer, or derives a new one from an existing message. Both
 * constructors keep a payload copy whose first bytes are a two-byte marker and a two-byte length.
 * Both end in readFields, which fills id, iv, checksum and six single-byte fields from fixed
 * offsets. The derived form can bump the four-byte value at offset 24, and it always overwrites
 * byte 28 with a command before reparsing.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class SpikeMessage2 {

	byte id[] = new byte[8]; 
	byte iv[] = new byte[12];
	byte checksum[]= new byte[4];
	byte  status, code, kind, priority, payload[], level, extra;
	BigInteger length;
	private KMSDebug debug = KMSDebug.getInstance();
	private static String debugName;


	public SpikeMessage2(byte b[], int position)
	throws KLMException
	{
		debug.entry(strings[0], debugName, strings[3]);

		// The message must open with bytes 2 and 0.
		if (b[position] != 2 || b[position+1] != 0) {
			debug.trace(strings[0], debugName, strings[4], strings[2]);
			throw new KLMException(2, 1, strings[1], new Object[]{strings[5]});
		}

		byte len[] = new byte[2];
		len[0] = b[position+2];
		len[1] = b[position+3];
		// Signed big-endian, so 0x00,0x40 gives 64, and any first byte of 0x80 or above gives a
		// negative length, which is rejected below.
		length= new BigInteger(len);
		length = length.add(new BigInteger(""));
		if (length.signum() < 0
				|| length.compareTo(BigInteger.valueOf(b.length - position)) > 0) {
			throw new KLMException(2, 1, strings[1], new Object[]{strings[5]});
		}
		payload = new byte[length.intValue()];
		System.arraycopy(b, position, payload, 0, length.intValue());
		// The payload copy includes the header, so its offsets match the ones readFields uses from
		// position.
		readFields(b, position);
		debug.exit(strings[0], debugName, strings[3]);
	}
	public SpikeMessage2(SpikeMessage2 s, byte command, boolean incrementSequenceNbr)
	throws KLMException
	{
		debug.entry(strings[0], debugName, strings[4]);
		int position=0;
		length = s.getLengthNumber();
		// A fresh array, so the changes below leave the payload of s untouched; s must hold at
		// least 34 bytes for readFields to succeed.
		payload = new byte[s.getLength()];
		System.arraycopy(s.getPayload(), 0, payload, 0, s.getLength());
		if(incrementSequenceNbr) {
			byte seqNbr[] = new byte[4];
			// Bytes 24..27, which readFields also exposes as checksum, are read as a signed
			// number: 0x00000009 becomes 10, while 0x7FFFFFFF becomes 2147483648, whose intValue
			// wraps to -2147483648.
			System.arraycopy(payload, 24, seqNbr, 0, seqNbr.length);
			BigInteger seq = new BigInteger(seqNbr);
			seq=seq.add(BigInteger.ONE);
			byte seqBts[] = RequestHandler.hexToFixedBytes(seq.intValue(), 4);
			System.arraycopy(seqBts, 0, payload, 24, 4);
		}
		// Byte 28 is the status field, so getStatus returns command after the reparse below.
		payload[28] = command;
		readFields(payload, position);
		debug.exit(strings[0], debugName, strings[4]);
	}

	public void readFields(byte b[], int position) 
	{
		debug.entry(strings[0], debugName, strings[7]);
		// Offsets from position: id at +4..+11, iv at +12..+23, checksum at +24..+27, then status,
		// code, kind, priority, level and extra at +28..+33.
		int index = position+4;
		System.arraycopy(b, index, id, 0, 8);
		index+=8;
		System.arraycopy(b, index, iv, 0, 12);
		index+=12;
		System.arraycopy(b, index, checksum, 0, 4);
		index+=4;
		status =  b[index++];
		code =  b[index++];
		kind = b[index++];
		priority = b[index++];
		level = b[index++];
		extra = b[index];

		debug.exit(strings[0], debugName, strings[7]);
	}

	public int getLength()  {return length.intValue();}
	public BigInteger getLengthNumber()  {return length;}
	public byte[] getId()  {return id;}
	public byte[] getIv() {
		debug.entry(strings[0], debugName, strings[8]);
		debug.exit(strings[0], debugName, strings[8]);
		return iv;
	}
	public byte[] getChecksum() {
		debug.entry(strings[0], debugName, strings[6]);
		debug.exit(strings[0], debugName, strings[6]);
		return checksum;
	}
	public byte getStatus(){return status;}
	public byte getCode(){return code;}
	public byte getKind(){return kind;}
	public byte getPriority(){return priority;}
	/**
	 * These getters return the internal arrays, so callers that modify them change this object's
	 * state.
	 */
	public byte[] getPayload(){return payload;}
	public byte getLevel(){return level;}
	public byte getExtra(){return extra;}

	private static final String[] strings;
	static {
		String[] s = new String[9];

		String tmp = "";
		int i=-1;
		do {
			String string = _unxor(_prepare(tmp));
			switch(i) {
			case 0: s[1] = string; i=1; tmp =""; continue;
			case 1: s[2] = string; i=2; tmp =""; continue;
			case 2: s[3] = string; i=3; tmp =""; continue;
			case 3: s[4] = string; i=4; tmp =""; continue;
			case 4: s[5] = string; i=5; tmp =""; continue;
			case 5: s[6] = string; i=6; tmp =""; continue;
			case 6: s[7] = string; i=7; tmp =""; continue;
			case 7: s[8] = string; break;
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
		chars[0] ^= 0x4f;
		return chars;
	}
	private static String _unxor(char[] string) {
		int index = 0;
		// Keys cycle by index % 5, so index 5 uses 34 again.
		if (string.length > 0) do {
			int key;
			switch (index % 5) {
			case 0: key = 34; break;
			case 1: key = 33; break;
			case 2: key = 13; break;
			case 3: key = 29; break;
			default: key = 79; break;
			}
			string[index] = (char)(string[index] ^ key);
			index++;
		} while (index < string.length);
		return new String(string).intern();
	}
}
