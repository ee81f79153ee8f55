package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

/**
 * @see              KeyRecord
 */
public class KeyAttributeSet {

	byte versionBytes[] = new byte[2];
	BigInteger dataLength; /* 2-bytes */

	/* ekm header record field */
	EkmPacket header = null;

	BigInteger entryCount; /* 2-bytes */

	/* key record field */
	KeyRecord entries[] = null;

	/* raw encoding of this (containing) object */
	byte encoded[];
	BigInteger encodedLength;
	private KMSDebug debug = KMSDebug.getInstance();

	/**
	 * Inner constructor.
	 * 
	 * @param keyNames
	 *            Array of unique key identifiers
	 * @param keyTypeByte
	 *            Array of key types
	 * @param keyVersions
	 *            Array of key versions
	 * @param headerIdBytes
	 *            Array of ekm header id bytes
	 * @param type
	 *            type passed to each key record
	 * @exception KLMException
	 *                general key management exception
	 */
	KeyAttributeSet(String[] keyNames, byte[][] keyTypeByte, byte[][] keyVersions, byte[] headerIdBytes, int type)
			throws KLMException {

		debug.entry(strings[1], logClass, strings[11]);

		/* version # = 0x1800 */
		versionBytes[0] = 0x18;
		versionBytes[1] = 0x00;

		/* entry count */
		if ((keyNames == null) && (keyTypeByte == null) && (keyVersions == null))
			entryCount = BigInteger.ZERO;
		else if ((headerIdBytes != null) && (headerIdBytes.length == 1))
			entryCount = new BigInteger("");
		else
			entryCount = new BigInteger("");

		entries = new KeyRecord[entryCount.intValue()];

		/* setup the ekm header record */
		header = new EkmPacket(headerIdBytes, null, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);

		dataLength = new BigInteger(header.getEncodedLength() + "");

		debug.trace(strings[1], logClass, strings[12], strings[10]
				+ dataLength);

		/* setup the key records */
		int totalLength = 0;
		for (int i = 0; i < entryCount.intValue(); i++) {
			entries[i] = new KeyRecord(keyNames[i], keyTypeByte[i], keyVersions[i], type);
			totalLength += entries[i].getLength();
		}

		int numBytesEncoded = totalLength + 4 + dataLength.intValue() + 4;
		encodedLength = new BigInteger(numBytesEncoded + "");
		encoded = new byte[numBytesEncoded];

		/* encode format version */
		int position = 0;
		encoded[position] = versionBytes[0];
		position++;
		encoded[position] = versionBytes[1];
		position++;

		/* encode ekm data length field */
		System.arraycopy(RequestHandler.hexToFixedBytes(dataLength.intValue(), 2), 0, encoded, position, 2);
		position += 2;

		/* encode ekm header record */
		if (dataLength.intValue() != 0) {
			System.arraycopy(header.getEncoded(), 0, encoded, position, dataLength.intValue());
			position += dataLength.intValue();
		}

		/* skip the two bytes preceding the number of entries */
		position += 2;

		/* encode number of entries */
		System.arraycopy(RequestHandler.hexToFixedBytes(entryCount.intValue(), 2), 0, encoded, position, 2);
		position += 2;

		/* encode individual entries */
		for (int i = 0; i < entryCount.intValue(); i++) {
			System.arraycopy(entries[i].getBytes(), 0, encoded, position, entries[i].getLength());
			position += entries[i].getLength();
		}

		debug.exit(strings[1], logClass, strings[11]);

	}

	/**
	 * Inner constructor.
	 * 
	 * @param encoded
	 *            raw encoded input byte stream
	 * @param position
	 *            offset into raw encoded byte stream
	 */
	KeyAttributeSet(byte[] encoded, int position) throws KLMException {

		debug.entry(strings[1], logClass, strings[5]);

		parse(encoded, position);

		debug.exit(strings[1], logClass, strings[5]);
	}

	void parse(byte encoded[], int position) throws KLMException {

		debug.entry(strings[1], logClass, strings[2]);
		int index = position;

		requireBytes(encoded, index, 4);

		/* read format version field */
		System.arraycopy(encoded, index, versionBytes, 0, 2);
		index += 2;

		if ((versionBytes[0] != (byte) 0x18) || (versionBytes[1] != (byte) 0x00)) {
			if (debug.isOn(strings[1])) {
				debug.trace(strings[1], logClass, strings[2], strings[4] + position);
				debug.trace(strings[1], logClass, strings[2], versionBytes);
				debug.exit(strings[1], logClass, strings[2], strings[3]);

			}
			throw new KLMException(2, 1, strings[3]);
		}

		/* read ekm header record */
		byte[] bytelen = new byte[2];
		bytelen[0] = encoded[index++];
		bytelen[1] = encoded[index++];

		dataLength = new BigInteger(bytelen);
		requireBytes(encoded, index, dataLength.intValue());

		if (dataLength.intValue() > 0) {
			header = new EkmPacket(encoded, index, dataLength.intValue());
			index += dataLength.intValue();
		}

		requireBytes(encoded, index, 4);

		/* skip the two bytes preceding the number of key records */
		index += 2;

		/* read number of key records */
		bytelen = new byte[2];
		bytelen[0] = encoded[index++];
		bytelen[1] = encoded[index++];
		entryCount = new BigInteger(bytelen);
		if (entryCount.signum() < 0)
			throw new KLMException(2, 1, strings[3]);

		/* read key records */
		entries = new KeyRecord[entryCount.intValue()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new KeyRecord(encoded, index);
			requireBytes(encoded, index, entries[i].getLength());
			index += entries[i].getLength();
		}

		encodedLength = new BigInteger(new Integer(index - position).toString());
		this.encoded = new byte[encodedLength.intValue()];
		System.arraycopy(encoded, position, this.encoded, 0, encodedLength.intValue());

		debug.exit(strings[1], logClass, strings[2]);

	}

	private void requireBytes(byte[] encoded, int index, int count) throws KLMException {
		if (index < 0 || count < 0 || index > encoded.length - count)
			throw new KLMException(2, 1, strings[3]);
	}

	/* ---------------------------- accessors ---------------------------- */
	/**
	 * Retrieve ekm header record.
	 */
	EkmPacket getHeader() {

		debug.entry(strings[1], logClass, strings[6]);

		debug.exit(strings[1], logClass, strings[6]);

		return header;
	}

	/**
	 * Retrieve data length.
	 */
	int getDataLength() {

		debug.entry(strings[1], logClass, strings[9]);

		debug.exit(strings[1], logClass, strings[9]);

		return dataLength.intValue();
	}

	/**
	 * Retrieve list of key records.
	 */
	KeyRecord[] getEntries() {

		debug.entry(strings[1], logClass, strings[7]);

		debug.exit(strings[1], logClass, strings[7]);

		return entries;
	}

	/**
	 * Retrieve encoded length.
	 */
	int getEncodedLength() {

		debug.entry(strings[1], logClass, strings[0]);

		debug.exit(strings[1], logClass, strings[0]);

		return encodedLength.intValue();
	}

	/**
	 * Retrieve encoded bytes.
	 */
	byte[] getEncoded() {

		debug.entry(strings[1], logClass, strings[8]);

		debug.exit(strings[1], logClass, strings[8]);

		return encoded;
	}


	private static final String[] strings;	
	private static String logClass;
	static {
		String[] decoded = new String[13];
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
		ch[0] ^= 0x37;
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
				key = 94;
				break;
			case 1:
				key = 119;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 55;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
			check = true;
		}
	}
}
