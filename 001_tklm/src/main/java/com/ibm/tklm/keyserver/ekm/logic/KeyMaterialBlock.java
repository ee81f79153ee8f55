/*
 * Reads and copies key material blocks with a fixed layout: a two-byte version (0x02 0x00), a
 * two-byte length, an 8-byte prefix, a 12-byte IV, a 4-byte checksum, then six one-byte codes. The
 * byte-stream constructor validates the version and length, copies exactly the block's bytes into
 * its own encoded array, and then calls parseFields to split them into fields. The copy
 * constructor clones another block's encoded bytes, may change bytes 24 to 28, and then parses
 * again, so the fields always match the encoded array.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

/**
 * Representation of a key material block.
 */
public class KeyMaterialBlock {

	/**
	 * Copies an existing block, optionally incrementing the 4-byte counter at
	 * offset 24, and stores the given operation byte at offset 28.
	 */
	public KeyMaterialBlock(KeyMaterialBlock decHDR, byte aksOp, boolean inc) throws KLMException {
		debug.entry(strings[1], logClass, strings[0]);
		// The length is taken from the source block rather than recomputed, so the copy keeps the
		// same size even though bytes inside it change.
		totalLength = decHDR.getLengthInteger();
		encoded = new byte[decHDR.getLength()];
		System.arraycopy(decHDR.getEncoded(), 0, encoded, 0, decHDR.getLength());
		// With this layout, offsets 24 to 27 are the bytes parseFields reads as the checksum, and
		// offset 28 is the byte it reads as typeCode.
		if (inc) {
			byte[] counter = new byte[4];
			System.arraycopy(encoded, 24, counter, 0, counter.length);
			// The four bytes are read as a signed big-endian number; 0x00000005 becomes 6 after
			// the add.
			BigInteger ctrValue = new BigInteger(counter);
			ctrValue = ctrValue.add(BigInteger.ONE);
			// intValue keeps only the low 32 bits, so 0x7FFFFFFF plus one is written back as
			// 0x80000000.
			System.arraycopy(RequestHandler.hexToFixedBytes(ctrValue.intValue(), 4), 0, encoded, 24, 4);
		}
		encoded[28] = aksOp;
		// Parsing again makes the field arrays and codes show the new counter and operation byte.
		parseFields(encoded, 0);
		debug.exit(strings[1], logClass, strings[0]);
	}

	/**
	 * Constructor.
	 * 
	 * @param encoded
	 *            raw encoded input byte stream
	 * @param position
	 *            offset into raw encoded byte stream
	 */
	public KeyMaterialBlock(byte encoded[], int position) throws KLMException {

		debug.entry(strings[1], logClass, strings[11]);

		// The check is written as encoded.length - 4 so that a large position cannot overflow; it
		// ensures that the version and length bytes exist before they are read.
		if ((position < 0) || (position > encoded.length - 4))
			throw new KLMException(2, 1, strings[10]);

		if ((encoded[position] != (byte) 0x02) || (encoded[position + 1] != (byte) 0x00))
			throw new KLMException(2, 1, strings[10]);

		/* first two bytes refer to key material block format version */
		/* [0x02 0x00] */

		/* third and fourth bytes refer to key material block length field */
		byte[] lengthfield = new byte[2];
		lengthfield[0] = encoded[position + 2];
		lengthfield[1] = encoded[position + 3];
		// BigInteger reads these two bytes as a signed value, so any length from 0x8000 upward is
		// negative and is rejected below.
		totalLength = new BigInteger(lengthfield);
		totalLength = totalLength.add(new BigInteger(""));

		// Totals 4 + 8 + 12 + 4 + 6 = 34 bytes. The length field counts the whole block including
		// its four header bytes, so a length field of 0x00 0x22 (34) is the smallest block
		// accepted.
		int fixedFieldsLength = 4 + prefix.length + iv.length + checksum.length + 6;
		// The block must fit within the bytes that remain after position and must hold every fixed
		// field, because parseFields does no bounds checks of its own.
		if ((totalLength.signum() < 0) || (totalLength.compareTo(BigInteger.valueOf(encoded.length - position)) > 0)
				|| (totalLength.intValue() < fixedFieldsLength))
			throw new KLMException(2, 1, strings[10]);

		/* set encoded[] */
		this.encoded = new byte[totalLength.intValue()];
		// Only the block's own bytes are kept, so getEncoded returns exactly this block and none
		// of the data after it.
		System.arraycopy(encoded, position, this.encoded, 0, totalLength.intValue());

		/* parse fields */
		parseFields(encoded, position);

		debug.exit(strings[1], logClass, strings[11]);
	}

	/**
	 * Takes at least 34 readable bytes from position onward as given. Both constructors meet this:
	 * one by the length check and one by copying a block that has already been validated.
	 */
	void parseFields(byte encoded[], int position) {

		debug.entry(strings[1], logClass, strings[6]);

		/* position follows: version bytes (2) + lengthfield (2) */
		int index = position + 4;

		/* extract prefix (8) field */
		System.arraycopy(encoded, index, prefix, 0, prefix.length);
		index += prefix.length;

		/* extract iv (12) field */
		System.arraycopy(encoded, index, iv, 0, iv.length);
		index += iv.length;

		/* extract checksum (4) field */
		System.arraycopy(encoded, index, checksum, 0, checksum.length);
		index += checksum.length;

		// The six single-byte codes follow the checksum in this fixed order, at offsets 28 to 33
		// of the block.
		typeCode = encoded[index++];
		algorithmCode = encoded[index++];
		usageCode = encoded[index++];
		keyLength = encoded[index++];
		majorVersion = encoded[index++];
		minorVersion = encoded[index++];

		debug.exit(strings[1], logClass, strings[6]);
	}

	/* ---------------------------- accessors ---------------------------- */

	/**
	 * Retrieve total key material length.
	 */
	public int getLength() {

		debug.entry(strings[1], logClass, strings[7]);

		debug.exit(strings[1], logClass, strings[7]);

		return totalLength.intValue();
	}

	public BigInteger getLengthInteger() {
		debug.entry(strings[1], logClass, strings[4]);
		debug.exit(strings[1], logClass, strings[4]);
		return totalLength;
	}

	/**
	 * Retrieve prefix.
	 */
	public byte[] getPrefix() {

		debug.entry(strings[1], logClass, strings[12]);

		debug.exit(strings[1], logClass, strings[12]);

		return prefix;
	}

	/**
	 * Retrieve iv.
	 */
	public byte[] getIv() {

		debug.entry(strings[1], logClass, strings[9]);

		debug.exit(strings[1], logClass, strings[9]);

		return iv;
	}

	/**
	 * Retrieve checksum.
	 */
	public byte[] getChecksum() {

		debug.entry(strings[1], logClass, strings[14]);

		debug.exit(strings[1], logClass, strings[14]);

		return checksum;
	}

	/**
	 * Retrieve type code.
	 */
	public byte getTypeCode() {

		debug.entry(strings[1], logClass, strings[5]);

		debug.exit(strings[1], logClass, strings[5]);

		return typeCode;
	}

	/**
	 * Retrieve algorithm code.
	 */
	public byte getAlgorithmCode() {

		debug.entry(strings[1], logClass, strings[13]);

		debug.exit(strings[1], logClass, strings[13]);

		return algorithmCode;
	}

	/**
	 * Retrieve usage code.
	 */
	public byte getUsageCode() {

		debug.entry(strings[1], logClass, strings[2]);

		debug.exit(strings[1], logClass, strings[2]);

		return usageCode;
	}

	/**
	 * Retrieve key length.
	 */
	public byte getKeyLength() {

		debug.entry(strings[1], logClass, strings[3]);

		debug.exit(strings[1], logClass, strings[3]);

		return keyLength;
	}

	/**
	 * Retrieve encoded bytes.
	 */
	public byte[] getEncoded() {

		debug.entry(strings[1], logClass, strings[8]);

		debug.exit(strings[1], logClass, strings[8]);

		// Returns the internal array itself, so any change made by a caller also changes this
		// block. The prefix, IV and checksum getters behave the same way.
		return encoded;
	}

	public byte getMajorVersion() {
		return majorVersion;
	}

	public byte getMinorVersion() {
		return minorVersion;
	}

	/* data members */
	byte[] prefix = new byte[8];
	byte[] iv = new byte[12];
	byte[] checksum = new byte[4];
	byte typeCode;
	byte algorithmCode;
	byte usageCode;
	byte keyLength;
	BigInteger totalLength; /* total length in bytes */
	byte majorVersion;
	byte minorVersion;

	/* raw encoding of the containing object */
	byte encoded[];
	private KMSDebug debug = KMSDebug.getInstance();	

	private static final String[] strings;	
	private static String logClass;
	static {
		String[] decoded = new String[15];
		decoded[0] = strings(chars(""));
		decoded[1] = strings(chars(""));
		decoded[2] = strings(chars(""));
		decoded[3] = strings(chars(""));
		decoded[4] = strings(chars(""));
		decoded[5] = strings(chars(""));
		decoded[6] = strings(chars(""));
		decoded[7] = strings(chars(""));
		decoded[8] = strings(chars(""));
		decoded[9] = strings(chars(""));
		decoded[10] = strings(chars(""));
		decoded[11] = strings(chars(""));
		decoded[12] = strings(chars(""));
		decoded[13] = strings(chars(""));
		decoded[14] = strings(chars(""));
		strings = decoded;
		logClass = strings(chars(""));
	}

	private static char[] chars(String str) {
		char[] ch = str.toCharArray();
		int length;
		do {
			length = ch.length;
			if (length != 1) {
				return ch;
			}
		} while (length == 0);
		ch[0] ^= 0x56;
		return ch;
	}

	private static String strings(char[] chars) {
		int limit = chars.length;
		int index = 0;
		boolean check = limit != 1;
		while (true) {
			if (check && limit <= index) {
				return new String(chars).intern();
			}
			int key;
			switch (index % 5) {
			case 0:
				key = 87;
				break;
			case 1:
				key = 22;
				break;
			case 2:
				key = 36;
				break;
			case 3:
				key = 97;
				break;
			default:
				key = 86;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
			check = true;
		}
	}
}
