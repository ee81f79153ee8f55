/*
 * Validates and unpacks one framed block from a byte array starting at a given offset. The block
 * needs at least four bytes, the first two must be 13 and 0, and the next two hold a signed
 * big-endian payload length that must be non-negative and fit in the remaining bytes. The
 * constructor copies the whole frame, length plus four, into raw. A zero length ends parsing with
 * only raw and the lengths set. A length of 16 is unpacked by parseHeader into type, subtype,
 * headerBytes, status, reason, payloadPart and trailer, and any other length is rejected. The
 * getters return the stored values, with entry and exit tracing.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class EkmPacket2 {
	private KMSDebug logger = KMSDebug.getInstance();
	private static String className = xorString(xorChars(""));
	/**
	 * Holds the complete frame, including the four-byte prefix, copied from the input.
	 */
	byte[] raw;
	BigInteger totalLength;
	byte type;
	byte subtype;
	byte[] headerBytes = new byte[2];
	byte status;

	byte reason;
	byte[] payloadPart = new byte[2];
	byte[] trailer = new byte[6];
	/**
	 * Holds the payload length read from frame bytes 2 and 3; totalLength is this value plus 4.
	 */
	BigInteger code;

	/**
	 * Each logging call picks its message from this table by index, so the literal order must be
	 * preserved.
	 */
	private static final String strings[] = initStrings("", "", "", "", "", "", "", 
			"", "", "", "", "", "",
			"", "", "", "", "");	


	EkmPacket2(byte[] bytes,int index) throws KLMException {
		logger.entry(strings[0], EkmPacket2.className , strings[13]);
		// The bounds test comes before any byte access, so a short array or a negative index is
		// rejected without an ArrayIndexOutOfBoundsException.
		if ((index < 0) || (bytes.length - index < 4)
				|| (bytes[index] != 13) || (bytes[index+1] != 0)) {
			logger.exit(strings[0],EkmPacket2.className ,strings[11], strings[9]);
			throw new KLMException(2, 1, strings[7]);
		}
		byte[] lengthBytes = new byte[2];
		lengthBytes[0] = bytes[index+2];
		lengthBytes[1] = bytes[index+3];
		// BigInteger reads the two bytes as a two's-complement big-endian value: 0x00 0x10 gives
		// 16, while 0x80 0x00 gives a negative number that the next check rejects.
		code = new BigInteger(lengthBytes);
		// Example: with index 0 and a 20-byte array there are 16 bytes after the prefix, so a
		// length of 16 passes and a length of 17 throws.
		if ((code.signum() < 0) || (code.intValue() > bytes.length - index - 4)) {
			logger.exit(strings[0],EkmPacket2.className ,strings[11], strings[9]);
			throw new KLMException(2, 1, strings[7]);
		}
		// With a length of 16 this gives 20, so raw holds the prefix plus the full payload.
		totalLength = new BigInteger((code.intValue()+4) + "");
		raw = new byte[totalLength.intValue()];
		System
				.arraycopy(bytes,index,raw, 0, raw.length);
		// This early return skips the exit trace that the other successful path writes.
		if (code.intValue() == 0) 
			return;

		if (code.intValue() == 16) {		
			parseHeader(bytes,index);
		} else {
			logger.exit(strings[0],EkmPacket2.className ,strings[12], strings[10]);
			throw new KLMException(2, 14, strings[8]);		
		}
		logger.exit(strings[0], EkmPacket2.className , strings[13]);
	}

	/**
	 * Expects 16 payload bytes after the prefix: type at offset+4, subtype at +5, two skipped
	 * bytes at +6 and +7, headerBytes at +8 to +9, status at +10, reason at +11, payloadPart at
	 * +12 to +13, and trailer at +14 to +19.
	 */
	void parseHeader(byte[] bytes,int index) throws KLMException {
		int i=index+4;
		logger.entry(strings[0], EkmPacket2.className , strings[5]);

		type = bytes[i++];
		subtype = bytes[i++];
		// These two bytes are stepped over and are not stored in any field.
		i=i+2;
		System.arraycopy(bytes,i,headerBytes, 0, headerBytes.length);
		i=i+2;
		status = bytes[i++];
		reason = bytes[i++];		
		System.arraycopy(bytes,i,payloadPart, 0, payloadPart.length);
		i=i+payloadPart.length;
		System.arraycopy(bytes,i,trailer, 0, trailer.length);
		logger.exit(strings[0],EkmPacket2.className ,strings[5]);

	}

	int getTotalLength() {
		logger.entry(strings[0], EkmPacket2.className ,strings[3]);
		logger.exit(strings[0], EkmPacket2.className ,strings[3]);
		return totalLength.intValue();
	}
	byte[] getRaw() {
		logger.entry(strings[0], EkmPacket2.className ,strings[2]);
		logger.exit(strings[0], EkmPacket2.className ,strings[2]);
		return raw;
	}
	byte getType() {
		logger.entry(strings[0],EkmPacket2.className ,strings[17]);
		logger.exit(strings[0], EkmPacket2.className ,strings[17]);
 		return type;
	}
	byte getSubtype() {
		logger.entry(strings[0], EkmPacket2.className ,strings[14]);
		logger.exit(strings[0],EkmPacket2.className ,strings[14]);
		return subtype;
	}
	/**
	 * Returns the field array itself, so any change the caller makes is visible in this object.
	 */
	byte[] getHeaderBytes() {
		logger.entry(strings[0], EkmPacket2.className ,strings[6]);
		logger.exit(strings[0], EkmPacket2.className ,strings[6]);
		return headerBytes;
	}
	byte getStatus() {
		logger.entry(strings[0],EkmPacket2.className ,strings[15]);
		logger.exit(strings[0], EkmPacket2.className ,strings[15]);
		return status;
	}
	byte getReason() {
		logger.entry(strings[0],EkmPacket2.className ,strings[16]);
		logger.exit(strings[0], EkmPacket2.className ,strings[16]);
		return reason;
	}
	byte[] getPayloadPart() {
		logger.entry(strings[0], EkmPacket2.className ,strings[1]);
		logger.exit(strings[0], EkmPacket2.className ,strings[1]);
		return payloadPart;
	}
	byte[] getTrailer() {
		logger.entry(strings[0], EkmPacket2.className ,strings[4]);
		logger.exit(strings[0], EkmPacket2.className ,strings[4]);
		return trailer;
	}

        // First step of decoding the string constants: only single-character strings are changed here
        private static char[] xorChars(String str) {
	char[] charArray = str.toCharArray();
	if (charArray.length == 1) {
	    // Only a one-character input is flipped, with 0x34; this key differs from the one in
	    // CertificateLoader.
	    charArray[0] ^= 0x34;
        }
	return charArray;
    }
    private static String xorString(char[] charArray) {
	for (int i = 0; i < charArray.length; i++) {
	    int ok = 0x6D;
	    // The key cycles through 0x7C, 0x25, 0x5D, 0x6D, 0x34 by position modulo 5.
	    switch (i % 0x05) {
	    case 0  : ok = 0x7C; break;
	    case 1  : ok = 0x25; break;
	    case 2  : ok = 0x5D; break;
	    case 3  : ok = 0x6D; break;
	    default : ok = 0x34;
	    }
	    charArray[i] ^= ok;
	}
	return new String(charArray).intern();
    }
    private static String[] initStrings(String... ss) {
        String[]     result = new String[ss.length];
        for (int n = 0; n < result.length; n++)
	    result[n] = xorString(xorChars(ss[n]));
        return result;
    }

}
