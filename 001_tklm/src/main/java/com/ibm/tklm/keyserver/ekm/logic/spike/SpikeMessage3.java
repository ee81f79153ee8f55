/*
 * Holds one tagged message: tag bytes 2 and 0, a two-byte length, then a fixed header. The parsing
 * constructor checks the tag and length, copies the message into payload and fills the header
 * fields. The copying constructor clones another message's payload, can bump the four-byte counter
 * at offset 24, stamps a new type byte at offset 28 and parses the header again. Both paths end in
 * parseHeader, which calls resolveDevice. The device name, ordinal and recognized flag therefore
 * follow the last parsed header unless a setter overrides them.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

class SpikeMessage3 {
	private KMSDebug debug = KMSDebug.getInstance();
	private static String className = SpikeMessage3.class.getName();
	/**
	 * Fixed-size buffers that parseHeader overwrites in place on every call; the getters return
	 * these same arrays, so a caller's writes change this message.
	 */
	byte[] sessionId = new byte[8];
	byte[] nonce = new byte[12];
	byte[] checksum = new byte[4];
	byte version;
	byte flags;
	byte reserved;
	byte status;
	byte[] payload;
	byte deviceType;
	byte deviceSubtype;
	/**
	 * These defaults hold only until resolveDevice first runs.
	 */
	boolean recognized = false;
	String deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName();
	int deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
	public final static String unknownDeviceName = decode("");
	private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	BigInteger bigLength;
	SpikeMessage3(SpikeMessage3 copyFrom, byte type, boolean incrementSeq) throws KLMException {
		final String methodName = strings[0];
		debug.entry(strings[1], className, methodName);
		// The copy takes exactly copyFrom's declared length, so copyFrom's payload must hold at
		// least that many bytes.
		this.bigLength = copyFrom.getBigLength();
		payload = new byte[copyFrom.getLength()];
		System.arraycopy(copyFrom.getPayload(), 0, payload, 0, copyFrom.getLength());
		// The counter is bytes 24 to 27, the same bytes parseHeader stores as checksum, read as a
		// signed big-endian int. For example, 00 00 00 05 becomes 6, while 7F FF FF FF becomes
		// 2^31, whose intValue wraps to Integer.MIN_VALUE before being turned back into four
		// bytes.
		if (incrementSeq) {
			byte[] seqCountBuffer = new byte[4];
			System.arraycopy(this.payload, 24, seqCountBuffer, 0, seqCountBuffer.length);
			BigInteger seqCountBigInt = new BigInteger(seqCountBuffer);
			seqCountBigInt = seqCountBigInt.add(BigInteger.ONE);
			byte[] newSeqCountBuffer = RequestHandler.hexToFixedBytes(seqCountBigInt.intValue(), 4);
			System.arraycopy(newSeqCountBuffer, 0, payload, 24, 4);
		}
		// Offset 28 is the byte parseHeader reads as version, so the new type appears there after
		// the header is parsed again.
		payload[28] = type;
		/* parse header to update status sub type etc */
		parseHeader(payload, 0);
		debug.exit(strings[1], className, methodName);
	}
	SpikeMessage3(byte[] source, int offset) throws KLMException {
		final String methodName = strings[5];

		debug.entry(strings[1], className, methodName);

		final String lengthStr = strings[8] + offset;

		debug.trace(strings[1], className, strings[3], lengthStr);

		// Byte 0 must be 2 and byte 1 must be 0; otherwise the message is rejected before any
		// length is read.
		if (source[offset] != 2 || source[offset + 1] != 0) {
			debug.exit(strings[1], className, strings[7], strings[6] + source[offset] + source[offset + 1]);
			throw new KLMException(2,
					1,
					strings[4],
					new Object[] { strings[9] });
		}
		byte[] buffer = new byte[2];
		buffer[0] = source[offset + 2];
		buffer[1] = source[offset + 3];
		// The two length bytes are read as a signed big-endian value: 01 00 gives 256, while
		// 0x8000 and above come out negative and fail the check below.
		bigLength = new BigInteger(buffer);
		bigLength = bigLength.add(new BigInteger(""));
		// Rejects negative lengths and lengths that run past the end of source counted from
		// offset; with source.length 100 and offset 10, anything over 90 fails.
		if (bigLength.signum() < 0 || bigLength.compareTo(BigInteger.valueOf((long) source.length - offset)) > 0) {
			throw new KLMException(2,
					1,
					strings[4],
					new Object[] { strings[9] });
		}
		payload = new byte[bigLength.intValue()];
		// parseHeader then reads from source at offset, which holds the same bytes just copied
		// into payload.
		System.arraycopy(source, offset, payload, 0, bigLength.intValue());
		/* parse header to discover device type and sub type etc */
		parseHeader(source, offset);
		debug.exit(strings[1], className, methodName);
	}
	
	/*
	After the 2-byte tag and 2-byte length: 8-byte session id, 12-byte nonce,
	4-byte checksum, then one byte each for version, flags, reserved, status,
	device type and device subtype.
	*/
	
	void parseHeader(byte[] source, int offset) {
		final String methodName = strings[10];
		debug.entry(strings[1], SpikeMessage3.className, methodName);

		// Skips the tag and length. The session id sits at +4, the nonce at +12, the checksum at
		// +24 and the six single bytes at +28 through +33, so 34 bytes from offset are read.
		int offsetTmp = offset + 4;
		
		System.arraycopy(source, offsetTmp, this.sessionId, 0, this.sessionId.length);
		offsetTmp += this.sessionId.length;
		System.arraycopy(source, offsetTmp, this.nonce, 0, this.nonce.length);
		offsetTmp += this.nonce.length;
		System.arraycopy(source, offsetTmp, this.checksum, 0, this.checksum.length);
		offsetTmp += this.checksum.length;
		
		this.version = source[offsetTmp++];
		this.flags = source[offsetTmp++];
		this.reserved = source[offsetTmp++];
		this.status = source[offsetTmp++];
		this.deviceType = source[offsetTmp++];
		this.deviceSubtype = source[offsetTmp++];
		// Keeps the device name, ordinal and recognized flag in step with the type bytes just
		// read.
		resolveDevice();
		
		debug.exit(strings[1], SpikeMessage3.className, methodName);
	}

	int getLength() {
		return bigLength.intValue();
	}

	BigInteger getBigLength() {
		return bigLength;
	}

	byte[] getSessionId() {
		return this.sessionId;
	}

	byte[] getNonce() {
		return this.nonce;
	}

	byte[] getChecksum() {
		final String methodName = strings[2];
		debug.entry(strings[1], className, methodName);
		
		debug.exit(strings[1], className, methodName);
		
		return checksum;
	}
	
	byte getVersion() {
		return this.version;
	}
   byte getFlags() {
	   return this.flags;
   }
   
   byte getReserved() {
	   return this.reserved;
  }

	byte getStatus() {
		return this.status;
	}
	

	byte[] getPayload() {
		return this.payload;
	}

	public byte getDeviceType() {
		return deviceType;
	}

	public byte getDeviceSubtype() {
		return deviceSubtype;
	}

	public void resolveDevice () {
		// Each call starts as unrecognized with unknownDeviceName. deviceTypeOrdinal is not reset
		// here, so an unmatched pair keeps the previous ordinal, which is UNKNOWN's on a fresh
		// object.
		deviceTypeName = unknownDeviceName;
		recognized=false;
		// Types 0x11 and 0x21 match any subtype; types 0x00, 0x10 and 0x20 match only listed
		// subtypes. For example, type 0x10 with subtype 0x30 matches nothing and stays
		// unrecognized, while type 0x00 with subtype 0x00 is recognized but named UNKNOWN.
		switch (deviceType) {
			case 0x00:
				switch (deviceSubtype) {
					case 0x00: recognized = true; deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName(); deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
				}
				break;
			case 0x10:
				switch (deviceSubtype) {
					case 0x00: recognized = true; deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName(); deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();break;
					case 0x10: recognized = true; deviceTypeName = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName(); deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.TS3592.ordinal(); break;
					case 0x11: recognized = true; deviceTypeName = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName(); deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.TS3592.ordinal(); break;
					case 0x20: recognized = true; deviceTypeName = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();    deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.LTO.ordinal(); break;
					case 0x21: recognized = true; deviceTypeName = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();    deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.LTO.ordinal(); break;
				}
				break;
			case 0x20:
				switch (deviceSubtype) {
					case 0x00: recognized = true; deviceTypeName = KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();  deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.DS8K.ordinal(); break;
					case 0x10: recognized = true; deviceTypeName = KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();  deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.DS8K.ordinal();; break;
				}
				break;
			case 0x11:
				recognized = true; deviceTypeName = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();  deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
				break;
			case 0x21:
				recognized = true; deviceTypeName = KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();  deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.DS8K.ordinal();
				break;
		}
	}
	public boolean isRecognized() {
		return recognized;
	}
	/**
	 * The next parseHeader or resolveDevice call resets this value, and likewise the name set by
	 * setDeviceTypeName.
	 */
	public void setRecognized(boolean recognized) {
		this.recognized = recognized;
	}
	public String getDeviceTypeName() {
		return deviceTypeName;
	}
	public int getDeviceTypeOrdinal() {
		return deviceTypeOrdinal;
	}
	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	// string literals are stored XOR-obfuscated and decoded once when the class loads
	private static String decode(String encoded) {
		// Each char is XORed with one of five masks chosen by its index mod 5; index 6, for
		// example, uses 40.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0: mask = 112; break;
				case 1: mask = 40; break;
				case 2: mask = 124; break;
				case 3: mask = 106; break;
				default: mask = 26; break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	
}
