/*
 * Builds or parses a MAC block that starts with bytes 0x04 0x31 and a two-byte content length. The
 * building constructor acts only for inner message size 1073: it computes an HMAC over a caller's
 * byte range and lays out a 24-byte block in encoded. The parsing constructor checks the tag and
 * lengths and keeps both the content and the whole block. verify passes a signed byte range and
 * the parsed content to keyCrypto.verifyMac. Both the building constructor and verify pick the key
 * from the device type in the same way and store it in the shared key field.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.CharWhitelist;
import com.ibm.tklm.keyserver.ekm.logic.KeyCrypto;

import java.math.BigInteger;

public class SpikePacket2 {
	byte[] messageType = new byte[2];
	BigInteger contentLength;
	byte[] content;
	BigInteger totalLength;
	byte[] encoded;
	byte[] key = null;

	private KMSDebug debug = KMSDebug.getInstance();
	private static String className = decode("");
	private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };

	SpikePacket2(byte[] copyFrom, int offset, int length, int innerMessageSize, KeyCrypto keyCrypto, byte deviceType)
			throws KLMException {
		final String methodName = strings[11];

		debug.entry(strings[2], SpikePacket2.className, methodName);
		switch (innerMessageSize) {
			case 1073:
				// Device types 0, 1 and 2 each pick a fixed CharWhitelist key; any other value
				// falls back to a key parsed from a hex string.
				if (deviceType == (byte) 0) {
					key = CharWhitelist.emptyBytesA;
				} else if (deviceType == (byte) 1) {
					key = CharWhitelist.emptyBytesB;
				} else if (deviceType == (byte) 2) {
					key = CharWhitelist.emptyBytesC;
				} else {
					key = CharWhitelist.fromHex(strings[1]);
				}
				// The header 04 31 00 14 declares 20 content bytes, leaving room for a 20-byte MAC
				// at offset 4; a longer MAC makes arraycopy throw IndexOutOfBoundsException.
				this.encoded = new byte[4 + 20];
				this.totalLength = new BigInteger(strings[13]);
				int offsetTmp = 0;
				this.encoded[offsetTmp++] = 0x04;
				this.encoded[offsetTmp++] = 0x31;
				this.encoded[offsetTmp++] = 0x00;
				this.encoded[offsetTmp++] = 0x14;
				// The MAC covers length bytes of copyFrom starting at offset.
				byte[] hmac = keyCrypto.hmac(strings[0], key, copyFrom, offset, length);
				System.arraycopy(hmac, 0, this.encoded, offsetTmp, hmac.length);
				break;
			default:
				// Any other size only logs, so encoded and totalLength stay null.
				debug.trace(strings[2], SpikePacket2.className, methodName, strings[12] + innerMessageSize);
		}

		debug.exit(strings[2], SpikePacket2.className, methodName);
	}

	SpikePacket2(byte[] source, int offset) throws KLMException {
		final String methodName = strings[16];

		debug.entry(strings[2], SpikePacket2.className, methodName);
		int offsetTmp = offset;

		this.messageType[0] = source[offsetTmp++];
		this.messageType[1] = source[offsetTmp++];
		// The block is rejected unless it starts 04 31, which is checked before the length is
		// read.
		if (this.messageType[0] != 0x04 || this.messageType[1] != 0x31) {
			debug.exit(strings[2], SpikePacket2.className, methodName, strings[15] + this.messageType[0]
					+ this.messageType[1]);
			throw new KLMException(2,
					20, ErrorMessages.getBundle().getString(strings[10]));
		}
		byte[] buffer = new byte[2];
		buffer[0] = source[offsetTmp++];
		buffer[1] = source[offsetTmp++];
		// The length is read as signed big-endian: 00 14 gives 20, and values of 0x8000 and above
		// are negative and rejected below.
		this.contentLength = new BigInteger(buffer);
		debug.exit(strings[2], SpikePacket2.className, methodName, strings[14]
				+ this.contentLength.intValue());

		// The content must fit in the bytes after the four header bytes; a zero length leaves
		// content null.
		if (this.contentLength.signum() < 0
				|| this.contentLength.compareTo(BigInteger.valueOf((long) source.length - offsetTmp)) > 0) {
			throw new KLMException(2,
					20, ErrorMessages.getBundle().getString(strings[10]));
		}
		if (this.contentLength.intValue() != 0) {
			this.content = new byte[this.contentLength.intValue()];
			System.arraycopy(source, offsetTmp, this.content, 0, this.contentLength.intValue());
		}
		this.totalLength = this.contentLength.add(new BigInteger(""));
		if (this.totalLength.signum() < 0
				|| this.totalLength.compareTo(BigInteger.valueOf((long) source.length - offset)) > 0) {
			throw new KLMException(2,
					20, ErrorMessages.getBundle().getString(strings[10]));
		}

		// encoded keeps the whole block, header included, copied from the original offset.
		this.encoded = new byte[this.totalLength.intValue()];
		System.arraycopy(source, offset, this.encoded, 0, this.totalLength.intValue());
		debug.exit(strings[2], SpikePacket2.className, methodName);
	}

	boolean verify(byte[] packet, int offset, int lengthSigned, KeyCrypto keyCrypto, byte deviceType)
			throws KLMException {
		final String methodName = strings[9];
		debug.entry(strings[2], SpikePacket2.className, methodName);

		if (deviceType == (byte) 0) {
			key = CharWhitelist.emptyBytesA;
		} else if (deviceType == (byte) 1) {
			key = CharWhitelist.emptyBytesB;
		} else if (deviceType == (byte) 2) {
			key = CharWhitelist.emptyBytesC;
		} else {
			key = CharWhitelist.fromHex(strings[1]);
			debug.trace(strings[8], SpikePacket2.className, strings[7], strings[6]);
			debug.trace(strings[8], SpikePacket2.className, strings[7], strings[5] + deviceType);
		}
		new HexDumpEncoder();
		// Only the parsing constructor fills messageType; on a built instance it stays zeroed and
		// verify returns false.
		if (this.messageType[0] != 0x04 || this.messageType[1] != 0x31) {
			debug.exit(strings[2], SpikePacket2.className, methodName, strings[3]);
			return false;
		}
		debug.exit(strings[2], SpikePacket2.className, strings[7], strings[4]);

		// The signed range is copied out and checked against content, which serves as the expected
		// MAC.
		byte[] copyFrom = new byte[lengthSigned];
		System.arraycopy(packet, offset, copyFrom, 0, lengthSigned);

		return keyCrypto.verifyMac(strings[0], key, copyFrom, content);
	}

	int getTotalLength() {
		return this.totalLength.intValue();
	}

	byte[] getEncoded() {
		return this.encoded;
	}

	int getContentLength() {
		return this.contentLength.intValue();
	}

	byte[] getMessageType() {
		return this.messageType;
	}

	/**
	 * Size 0 gives 4 and size 1073 gives 24 (4 plus 20 MAC bytes); any other size throws
	 * KLMException.
	 */
	static int headerLength(int innerMessageSize) throws KLMException {
		int headerLength = 4;
		switch (innerMessageSize) {
			case 0:
				break;
			case 1073:
				headerLength += 20;
				break;
			default:
				throw new KLMException(2, 20,
						ErrorMessages.getBundle().getString(strings[10]));
		}
		return headerLength;
	}

	// string literals are stored XOR-obfuscated and decoded once when the class loads
	private static String decode(String encoded) {
		// A one-char string is first XORed with 0x6e, so its only char gets a combined mask of
		// 0x2d. Longer strings use five masks chosen by index mod 5; index 3, for example, uses
		// 60.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6e;
		}
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0: mask = 67; break;
				case 1: mask = 82; break;
				case 2: mask = 100; break;
				case 3: mask = 60; break;
				default: mask = 110; break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

}
