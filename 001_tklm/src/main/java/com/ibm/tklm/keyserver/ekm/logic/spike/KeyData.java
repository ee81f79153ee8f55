/*
 * KeyData either builds one framed key-exchange response or parses such a frame from a received
 * buffer. The building constructor writes a header, an optional record, a response detail and a
 * MAC trailer into one byte buffer. The two parsing constructors read a frame with or without a
 * leading tag/subtype/length prefix, then verify its MAC. Both parse paths read signed big-endian
 * length fields into BigInteger and use lengthWithin to reject lengths that overrun the source.
 * They decode header, record, type code and detail in that order, because each part's length fixes
 * where the next one starts. Only subtype -2 detail is handled, and the static initializer must
 * fill STRINGS and logSource before any debug call or error message can use them.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.logic.KeyCrypto;

import java.math.BigInteger;

public class KeyData {
	
	private KMSDebug debug = KMSDebug.getInstance();
	byte tag ;
	byte subtype ;
	boolean initialized = false;
	BigInteger totalLength = null;
	BigInteger trailerOffset = null;
	BigInteger checkedLength = null;
	SpikeMessage3 header = null;
	SpikeRecord2 body = null;
	/**
	 * Byte 0 is the kind byte (33 when built here) and byte 1 is the subtype that the parse
	 * switches use to choose how to decode the detail.
	 */
	byte[] typeCode = new byte[2];
	BigInteger dataLength = null;
	SpikePacket2 mac = null;
	Object detail = null;
	byte[] buffer;
	BigInteger bufferLength = null;
	byte version;
	byte flags;
	private static String logSource;
	private static final String[] STRINGS;
	
	/**
	 * Builds an outgoing frame for subtype -2 only; any other subtype throws KLMException code 6
	 * after the header and record have already been prepared. Because only -2 gets past that
	 * point, a successfully built object always has its header made with authenticatedMessage
	 * false, and body, mac and tag stay at their defaults.
	 */
	KeyData(SpikeMessage3 sm3, SpikeRecord2 sr2, byte subtype, 
			byte version, byte status, 
			byte KACP, byte KAR, byte KR, KeyCrypto kc)
		throws KLMException {
		final String METHOD_NAME = STRINGS[8];
		debug.entry(STRINGS[1], logSource, METHOD_NAME);
		int header_length = 4;
		int fieldLength = 4;
		int datalength = 0;
		int checksum_offset = 0;
		int checked_length = 0;
		boolean authenticatedMessage = true;
		if(subtype == -2) {
			authenticatedMessage = false;
		}
		this.header = new SpikeMessage3(sm3, version, authenticatedMessage);
		datalength = this.header.getLength();
		datalength += header_length;
		byte[] localBuffer = null;
		// A missing record is replaced by a two-byte zero-filled placeholder, so the record slot
		// still takes two bytes in the frame and in the length sums.
		if(sr2 != null) {
			localBuffer = new byte[sr2.getTotalLength()];
			System.arraycopy(sr2.getRaw(), 0, localBuffer, 0, localBuffer.length);
			new SpikeRecord2(localBuffer, 0);
		} else {
			debug.trace(STRINGS[1], logSource, METHOD_NAME, STRINGS[7]);
			localBuffer = new byte[2];
		}
		// 	Add the record length
		datalength += localBuffer.length + 4;
		if ( subtype == -2 ) {
			SpikeResponse2 sr2Obj = new SpikeResponse2(status, KACP, KAR, KR);
			byte[] localSr2Obj = null;
			datalength += sr2Obj.getTotalLength();
			detail = sr2Obj;
			localSr2Obj = sr2Obj.getBuffer();
			// Worked example: header 10, record 6, response 5 gives datalength 10+4+6+4+5 = 29 and
			// checked_length 25, matching the 10+6+2+2+5 bytes written from offset 8 up to the
			// trailer, provided sr2Obj.getTotalLength() equals its buffer length.
			checked_length = datalength - fieldLength;
			checksum_offset = datalength + SpikePacket2.headerLength(1073);
			int total_length = checksum_offset + 4;
			buffer = new byte[total_length];

			// The length fields are kept as BigInteger, so the parse paths and these getters share
			// one representation.
			bufferLength = new BigInteger(buffer.length + "");
			dataLength = new BigInteger(localSr2Obj.length + "");
			checkedLength = new BigInteger(checked_length + "");
			trailerOffset = new BigInteger(checksum_offset + "");
			totalLength = new BigInteger(total_length + "");

			tag = 0; 
			this.subtype = subtype;
			typeCode[0] = 33; 
			typeCode[1] = subtype;
			int offset = 0;

			// Layout: 4-byte trailer offset, 4-byte checked length, header payload, record bytes,
			// kind byte 33, subtype, 2-byte detail length, detail bytes, then the MAC trailer.
			System.arraycopy(SpikeLogic.IntToByteArray(checksum_offset,4), 0, buffer, offset, 4);
			offset += 4;
			System.arraycopy(SpikeLogic.IntToByteArray(checked_length, 4), 0, buffer, offset, 4);
			offset += 4;			
			System.arraycopy(header.getPayload(), 0, buffer, offset, header.getLength());
			offset += header.getLength();
			System.arraycopy(localBuffer, 0, buffer, offset, localBuffer.length);
			offset += localBuffer.length;
			buffer[offset] = 33; 
			offset ++;
			buffer[offset] = subtype;
			offset ++;
			System.arraycopy(SpikeLogic.IntToByteArray(localSr2Obj.length, 2), 0, buffer, offset, 2);
			offset += 2;
			System.arraycopy(localSr2Obj, 0, buffer, offset, localSr2Obj.length);
			offset += localSr2Obj.length;
			// The trailer covers checked_length bytes starting at offset 8, just past the two
			// 4-byte length fields. It uses the supplied KeyCrypto and the flags of the incoming
			// sm3, and its encoding is copied right after the detail.
			SpikePacket2 trailer = new SpikePacket2(buffer, 8, checked_length, 1073,
					kc, sm3.getFlags());
			System.arraycopy(trailer.getEncoded(), 0, buffer, offset, trailer.getTotalLength());
		} else {
			debug.exit(STRINGS[1], logSource, METHOD_NAME, STRINGS[6]);
			throw new KLMException(2,
								6,
								ErrorMessages.getInstance().getString(STRINGS[5]));
		}
		debug.exit(STRINGS[1], logSource, METHOD_NAME);
	}
	
	/**
	 * Parses a frame that starts with the tag, subtype and total-length prefix at offset.
	 */
	KeyData(byte[] buffer, int offset, KeyCrypto kc, ProtocolSession ps)
			throws KLMException {
		final String METHOD_NAME = STRINGS[3];
		debug.entry(STRINGS[1], logSource, METHOD_NAME);
		debug.trace(STRINGS[1], logSource, METHOD_NAME, String.valueOf(offset));
		parseWithTag(buffer, offset, kc, ps);
		debug.exit(STRINGS[1], logSource, METHOD_NAME);
	}


	/**
	 * Parses a frame that starts directly with the trailer offset, with no tag prefix.
	 */
	KeyData(byte[] buffer, int offset, boolean discovery, KeyCrypto kc, ProtocolSession ps)
			throws KLMException {
		final String METHOD_NAME = STRINGS[3];
		debug.entry(STRINGS[1], logSource, METHOD_NAME);
		debug.trace(STRINGS[1], logSource, STRINGS[9], String.valueOf(offset));
		parseWithoutTag(buffer, offset, kc, ps);
		debug.exit(STRINGS[1], logSource, METHOD_NAME);
	}

	
	/**
	 * This method will construct the KeyData object based on the buffer received.
	 * @param buffer
	 * @param current_offset
	 * @param kc
	 * @param ps
	 * @throws KLMException
	 */
	void parseWithTag(byte[] buffer, int current_offset, KeyCrypto kc, ProtocolSession ps)
			throws KLMException {
		final String METHOD_NAME = STRINGS[29];
		int offset = 0;
		debug.entry(STRINGS[1], logSource, METHOD_NAME);
		int position = current_offset;
		
		byte continuation_bit = (byte) (buffer[position] >> 7);
		byte buffer_length = (byte) (buffer[position] << 1 >> 7);
		// The low six bits of the first byte are the tag, and only tag 37 is accepted; the two
		// high bits are masked off, so they do not affect the check.
		tag = (byte) (buffer[position] & 0x3F);
		position += 1;
		if (tag != 37) {
			debug.exit(STRINGS[1], logSource, METHOD_NAME, STRINGS[32] + tag);
			throw new KLMException(
					2,
					1,
					STRINGS[19],
					new Object[] { STRINGS[21] });
		}
		subtype = buffer[position];
		position += 1;
		debug.trace(STRINGS[1], logSource, METHOD_NAME, STRINGS[22] + subtype);
		byte[] lengthBuffer = new byte[2];
	
		lengthBuffer[0] = buffer[position];
		position += 1;
		lengthBuffer[1] = buffer[position];		
		position += 1;
		// The two length bytes are read as a signed big-endian number: 0x01 0x2C gives 300, while
		// a first byte of 0x80 or more gives a negative value that lengthWithin rejects.
		totalLength = new BigInteger(lengthBuffer);
		debug.trace(STRINGS[1], logSource, METHOD_NAME, STRINGS[23] + totalLength.intValue());
		// offset is 0, so bufferLength equals totalLength. The copy starts at current_offset and
		// therefore includes the four prefix bytes.
		bufferLength = totalLength.add(new BigInteger(offset + ""));
		this.buffer = new byte[lengthWithin(buffer, current_offset, bufferLength)];
		System.arraycopy(buffer, current_offset, this.buffer, 0, bufferLength.intValue());
		debug.trace(STRINGS[1], logSource, METHOD_NAME, STRINGS[25] + position);
		
		byte[] trailerOffsetBuffer = new byte[4];

		trailerOffsetBuffer[0] = buffer[position];
		position += 1;
		trailerOffsetBuffer[1] = buffer[position];
		position += 1;
		trailerOffsetBuffer[2] = buffer[position];
		position += 1;
		trailerOffsetBuffer[3] = buffer[position];
		position += 1;
		trailerOffset = new BigInteger(trailerOffsetBuffer);
		debug.trace(STRINGS[1], logSource, METHOD_NAME, STRINGS[27] + trailerOffset.intValue());
		
		byte[] checkedLengthBuffer = new byte[4];
		
		checkedLengthBuffer[0] = buffer[position];
		position += 1;
		checkedLengthBuffer[1] = buffer[position];
		position += 1;
		checkedLengthBuffer[2] = buffer[position];
		position += 1;
		checkedLengthBuffer[3] = buffer[position];
		position += 1;
		checkedLength = new BigInteger(checkedLengthBuffer);
		debug.trace(STRINGS[1], logSource, METHOD_NAME, STRINGS[28] + checkedLength.intValue());

		// The header is parsed from the source array, not from the copy. Each part's length then
		// moves position to the start of the next part.
		header = new SpikeMessage3(buffer, position);
		position += header.getLength();

		body = new SpikeRecord2(buffer, position);
		position += body.getTotalLength();
		
		System.arraycopy(buffer, position, typeCode, 0, 2);
		position += 2;
		byte[] dl = new byte[2];
		dl[0] = buffer[position];
		position += 1;
		dl[1] = buffer[position];
		position += 1;
		dataLength = new BigInteger(dl);
		// The returned length is discarded; the call is there only to throw when the declared
		// detail length runs past the end of the source.
		lengthWithin(buffer, position, dataLength);
		debug.trace(STRINGS[1], logSource, METHOD_NAME, STRINGS[31] + dataLength.intValue());		
		
		debug.trace(STRINGS[1], logSource, METHOD_NAME, STRINGS[33] + position);		
		switch (typeCode[1]) {
	
		case -2:
			detail = new SpikeResponse2(buffer, position);
			debug.trace(STRINGS[1], logSource, METHOD_NAME,
					STRINGS[20]
							+ ((SpikeResponse2)detail).getTotalLength());
			// position moves by the declared dataLength, not by the parsed detail's own length, so
			// the MAC is read where the header says it starts.
			position += dataLength.intValue();
			debug.trace(STRINGS[1], logSource, METHOD_NAME,
					STRINGS[24]
							+ position);
			mac = new SpikePacket2(buffer, position);
			// The MAC is checked against the copied frame at offset 12: 1 tag byte, 1 subtype
			// byte, 2 length bytes, a 4-byte trailer offset and a 4-byte checked length come
			// before the checked region.
			boolean validMac = mac.verify(this.buffer, 12,
									 checkedLength.intValue(), kc, header.getFlags());
			if(!validMac) {
				debug.exit(STRINGS[1], logSource, METHOD_NAME, STRINGS[16]);			
				throw new KLMException(2,
									   2,
									   logSource + STRINGS[26] + ErrorMessages.getInstance().getString(STRINGS[12]));
			}

			debug.exit(STRINGS[1], logSource, STRINGS[30]);
			break;
		// Any subtype other than -2 throws KLMException code 6, after header and body have already
		// been stored on this object.
		default:
			debug.exit(STRINGS[1], logSource, STRINGS[14],
					STRINGS[11] + typeCode[1]);
			throw new KLMException(2,
								   6,
					               ErrorMessages.getInstance().getString(STRINGS[5]));
		}
			
	}
	
	/**
	 * This method will construct the KeyDataObject based on the buffer received
	 * @param buffer
	 * @param current_offset
	 * @param kc
	 * @param ps
	 * @throws KLMException
	 */
	void parseWithoutTag(byte[] buffer, int current_offset, KeyCrypto kc, ProtocolSession ps)
			throws KLMException {
		// Without the prefix, tag and subtype stay 0 and totalLength stays null. The frame copied
		// into this.buffer spans trailerOffset bytes from current_offset.
		final String METHOD_NAME = STRINGS[14];
		int offset = 0;
		debug.entry(STRINGS[1], logSource, METHOD_NAME);
		int position = current_offset;
		
		byte[] trailerOffsetBuffer = new byte[4];

		trailerOffsetBuffer[0] = buffer[position];
		position += 1;
		trailerOffsetBuffer[1] = buffer[position];
		position += 1;
		trailerOffsetBuffer[2] = buffer[position];
		position += 1;
		trailerOffsetBuffer[3] = buffer[position];
		position += 1;
		trailerOffset = new BigInteger(trailerOffsetBuffer);
		debug.exit(STRINGS[1], logSource, STRINGS[17] + trailerOffset.intValue());
		
		byte[] checkedLengthBuffer = new byte[4];
		
		checkedLengthBuffer[0] = buffer[position];
		position += 1;
		checkedLengthBuffer[1] = buffer[position];
		position += 1;
		checkedLengthBuffer[2] = buffer[position];
		position += 1;
		checkedLengthBuffer[3] = buffer[position];
		position += 1;
		checkedLength = new BigInteger(checkedLengthBuffer);
		debug.exit(STRINGS[1], logSource, STRINGS[15] + checkedLength.intValue());

		// offset is 0, so the copied length is exactly the trailer offset. The MAC itself, which
		// lies beyond it, is parsed from the source array.
		bufferLength = trailerOffset.add(new BigInteger(offset + ""));
		this.buffer = new byte[lengthWithin(buffer, current_offset, bufferLength)];
		System.arraycopy(buffer, current_offset, this.buffer, 0, bufferLength.intValue());

		header = new SpikeMessage3(buffer, position);
		position += header.getLength();

		body = new SpikeRecord2(buffer, position);
		position += body.getTotalLength();
		
		System.arraycopy(buffer, position, typeCode, 0, 2);
		position += 2;
		byte[] dl = new byte[2];
		dl[0] = buffer[position];
		position += 1;
		dl[1] = buffer[position];
		position += 1;
		dataLength = new BigInteger(dl);
		lengthWithin(buffer, position, dataLength);

		switch (typeCode[1]) {
	
		case -2:
			detail = new SpikeResponse2(buffer, position);
			position += dataLength.intValue();
			debug.exit(STRINGS[1], logSource, METHOD_NAME, STRINGS[10] + dataLength.intValue());
			mac = new SpikePacket2(buffer, position);
			// Here the checked region starts at offset 8, because the copy begins with the two
			// 4-byte length fields and has no 4-byte prefix.
			boolean validMac = mac.verify(this.buffer, 8, checkedLength.intValue(), kc, header.getFlags());
			if(!validMac) {
				debug.exit(STRINGS[1], logSource, METHOD_NAME, STRINGS[16]);			
				throw new KLMException(2,
									   2,
									   ErrorMessages.getInstance().getString(STRINGS[12]));
			}
			debug.exit(STRINGS[1], logSource, METHOD_NAME);
			break;
		default:
			debug.exit(STRINGS[1], logSource, METHOD_NAME,
					STRINGS[11] + typeCode[1]);
			throw new KLMException(2,
								   6,
								  STRINGS[13]);
		}
			
	}
	
	byte getTag() {
		return this.tag;
	}
	
	byte getSubtype() {
		return this.subtype;
	}
	
	
	/**
	 * Objects made by the prefix-less constructor never set totalLength, so on them this call
	 * throws NullPointerException.
	 */
	int getTotalLength() {
		final String METHOD_NAME = STRINGS[4];
		debug.entry(STRINGS[1], logSource, METHOD_NAME);
		debug.exit(STRINGS[1], logSource, METHOD_NAME);
		return totalLength.intValue();
	}
	
	int getTrailerOffset() {
		final String METHOD_NAME = STRINGS[34];
		debug.entry(STRINGS[1], logSource, METHOD_NAME);
		debug.exit(STRINGS[1], logSource, METHOD_NAME);
		return trailerOffset.intValue();
	}
	
	int getCheckedLength() {
		final String METHOD_NAME = STRINGS[2];
		debug.entry(STRINGS[1], logSource, METHOD_NAME);
		debug.exit(STRINGS[1], logSource, METHOD_NAME);
		return checkedLength.intValue();
	}
	
	SpikeMessage3 getHeader() {
		return this.header;
	}
	
	SpikeRecord2 getBody() {
		return this.body;
	}
	
	/**
	 * Returns the internal array itself, so a caller that writes to it changes this object's type
	 * code.
	 */
	byte[] getTypeCode() {
		return this.typeCode;
	}
	
	Object getDetail() {
		return this.detail;
	}
	
	int getDataLength() {
		final String METHOD_NAME = STRINGS[0];
		debug.entry(STRINGS[1], logSource, METHOD_NAME);
		debug.exit(STRINGS[1], logSource, METHOD_NAME);
		return dataLength.intValue();
	}
	
	int getBufferLength() {
		final String METHOD_NAME = STRINGS[18];
		debug.entry(STRINGS[1], logSource, METHOD_NAME);
		debug.exit(STRINGS[1], logSource, METHOD_NAME);
		return bufferLength.intValue();
	}
	
	/**
	 * Returns the internal frame bytes without a copy: either the built frame or the copy taken
	 * while parsing.
	 */
	byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Checks that start lies within source and that length is non-negative and fits in the bytes
	 * left. Example: with 100 bytes and start 90, a length of 10 passes and 11 throws KLMException
	 * code 6.
	 */
	private static int lengthWithin(byte[] source, int start, BigInteger length)
			throws KLMException {
		if (start < 0 || start > source.length || length.signum() < 0
				|| length.compareTo(BigInteger.valueOf(source.length - start)) > 0) {
			throw new KLMException(2,
								   6,
								   ErrorMessages.getInstance().getString(STRINGS[5]));
		}
		return length.intValue();
	}

	// Decodes the masked string table and the log source at class load
	static {
		// Fills all 35 table entries; the indices used above run from 0 to 34.
		String[] strings = new String[35];
		for (int index = 0; index < strings.length; index++) {
			strings[index] = decode(toMaskedChars(""));
		}
		STRINGS = strings;
		logSource = decode(toMaskedChars(""));
	}

	/**
	 * Only a single-character input is changed, by XOR with 0x3a. Any other input comes back
	 * unchanged as a fresh char array.
	 */
	private static char[] toMaskedChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x3a;
		}
		return chars;
	}

	// XORs each character with a five-byte repeating key
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key is chosen by index % 5, so index 7 uses 79 and index 9 uses 58. Because XOR
			// is its own inverse, applying the same key twice restores a character.
			switch (index % 5) {
			case 0:
				key = 44;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 79;
				break;
			case 3:
				key = 42;
				break;
			default:
				key = 58;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
