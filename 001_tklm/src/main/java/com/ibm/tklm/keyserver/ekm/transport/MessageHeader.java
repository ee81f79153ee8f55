package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.exception.KLMException;

// The Message Header is a wrapper for the Message Body.
//
// Each Message must have a Header Version, and both a Major and Minor
// message type.  The Header Version is a 1-byte numeric value, the Major
// and Minor message types are 2-byte numeric values.
// The purpose of each is defined below.
//
// The Header Version is used to enforce versioning.
//
// The Major Message Type is used to provide very basic message type checking.
//
// The Minor Message Type is used to provide more granular type checking
// within a given Major Message Type.
//
// INPUT: a byte array
// OUTPUT: a header with a Header Version, a Major Message Type and a Minor Message Type
public class MessageHeader {
	public final static int HEADER_SIZE = 5;
	
	public final static short TAPE_DRIVE_MAJOR_TYPE = 0x0001;
	public final static short TAPE_DRIVE_MINOR_TYPE_SPIKE = 0x0001;
	public final static short ADMIN_MAJOR_TYPE = 0x0010;
	public final static short CLI_MAJOR_TYPE = 0x0011;
	public final static short CLI_MINOR_TYPE = 0x0001;
	public final static short ADMIN_MINOR_TYPE_CONFIG_MERGE = 0x0001;
	public final static short ADMIN_MINOR_TYPE_CONFIG_REWRITE = 0x0002;
	public final static short ADMIN_MINOR_TYPE_DRIVETABLE_MERGE = 0x0003;
	public final static short ADMIN_MINOR_TYPE_DRIVETABLE_REWRITE = 0x0004;
	
	public final static short ADMIN_MINOR_TYPE_EKMID_REQUEST = 0x0005;
	public final static short ADMIN_MINOR_TYPE_EKMID_RESPONSE = 0x0006;
	
	public final static byte FIRST_VERSION = 0x0001;

	private byte version;
	private short majorType;
	private short minorType;

	/**
	 * 
	 * @param version
	 * @param majorType
	 * @param minorType
	 */
	public MessageHeader(byte version, short majorType, short minorType) {
		this.version = version;
		this.majorType = majorType;
		this.minorType = minorType;
	}

	/**
	 * 
	 * @param header
	 * @throws KLMException
	 */
	public MessageHeader(byte[] header) throws KLMException {
		// Make sure the message header is at least HEADER_SIZE bytes in length.
		if (header.length < HEADER_SIZE)
			throw new KLMException(strings[1]);

		// Only the first Header Version is accepted.
		version = header[0];
		if (version != FIRST_VERSION)
			throw new KLMException(strings[0]);

		// A Major Type should match one of the three major types,
		// TAPE_DRIVE, ADMIN or CLI.  No other Major Types are acceptable.
		this.majorType = (short) (((header[1] & 0xFF) << 8)
				| (header[2] & 0xFF));
		if (majorType != TAPE_DRIVE_MAJOR_TYPE
				&& majorType != ADMIN_MAJOR_TYPE 
				&& majorType != CLI_MAJOR_TYPE)
			throw new KLMException(strings[0]);

		// The Minor Type cannot be checked for validity, it can be anything.
		this.minorType = (short) (((header[3] & 0xFF) << 8) | (header[4] & 0xFF));
	}

	/**
	 * 
	 * @return
	 */
	public byte getVersion() {
		return version;
	}

	/**
	 * 
	 * @return
	 */
	public short getMajorType() {
		return majorType;
	}

	/**
	 * 
	 * @return
	 */
	public short getMinorType() {
		return minorType;
	}

	/**
	 * 
	 * @return
	 */
	public byte[] getHeader() {
		byte[] header = new byte[HEADER_SIZE];

		header[0] = version;

		// The Major Type must be sent Most Important Byte first.
		header[1] = (byte) ((getMajorType() >>> 8) & 0xFF);
		header[2] = (byte) (getMajorType() & 0xFF);

		// The Minor Type must be sent Most Important Byte first.
		// The Minor Type cannot be checked for validity, it can be anything.
		header[3] = (byte) ((getMinorType() >>> 8) & 0xFF);
		header[4] = (byte) (getMinorType() & 0xFF);

		return header;
	}
	
	/**
	 * 
	 * @param type
	 * @return
	 */
	public static String typeToString(short type) {
		switch(type) {
		case TAPE_DRIVE_MINOR_TYPE_SPIKE:
			return strings[4];
		case ADMIN_MINOR_TYPE_DRIVETABLE_REWRITE:
			return strings[6];
		case ADMIN_MINOR_TYPE_CONFIG_REWRITE:
			return strings[3];
		case ADMIN_MINOR_TYPE_DRIVETABLE_MERGE:
			return strings[2];
		default:
			return strings[5];
		}
	}

	/*
	 * Strings
	 */
	private static final String[] strings = new String[] { decodeString(""), // 0
			decodeString(""), // 1
			decodeString(""), // 2
			decodeString(""), // 3
			decodeString(""), // 4
			decodeString(""), // 5
			decodeString("") // 6
	};

	private static String decodeString(String s) {
		char ar[] = s.toCharArray();
		for (int i = 0; i < ar.length; i++) {
			int k = 0;
			switch (i % 5) {
			case 0: k = 32; break;
			case 1: k = 34; break;
			case 2: k = 85; break;
			case 3: k = 12; break;
			default: k = 68; break;
			}
			ar[i] ^= k;
		}
		return new String(ar).intern();
	}
}
