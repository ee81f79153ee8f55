/*
 * Reads, validates, orders and writes fixed 12-byte key records: a type byte, a version byte that
 * must be 0, a short length that must be 12, then two ints, value and extra. The static parsers
 * walk a byte buffer in 12-byte steps, pick a subclass from the first byte, and group the records
 * by type into vectors, checking each record against the one before it. encodeAll goes the other
 * way: it sorts each vector with compareTo and joins the toBytes output. Failures are raised as
 * EkmException with a numeric code (80, 84, 125, 126 or 127).
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.nls.PropertyResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Base class of the fixed length (12 byte) key records: type, version,
 * length, value and extra.
 */
public abstract class KeyRecord implements Comparable {

	/**
	 * Built per instance from a table entry; the static string table is filled when the class
	 * loads, so it is ready before any constructor runs.
	 */
	protected PropertyResource resources = new PropertyResource( strings[16]);
	/**
	 * Type bytes found in the first byte of a record; 0xf9 and 0xfa are negative as signed bytes
	 * but 249 and 250 once masked, so they sort after type 4.
	 */
	protected static final byte 

	TYPE_ONE = (byte) 0x01,
	TYPE_TWO = (byte) 0x02,
	TYPE_THREE = (byte) 0x03,
	TYPE_FOUR = (byte) 0x04,
	TYPE_MINUS_SEVEN = (byte) 0xf9, // -7
	TYPE_MINUS_SIX = (byte) 0xfa; // -6;


	// ----------------------------------------------------------------------
	// Types
	// ----------------------------------------------------------------------
	//
	// Type 1
	//
	public final static int VARIANT_A = (int) 0x8001000c;
	/**
	 * Type 1 accepts VARIANT_A, VARIANT_B and the plain numbers 32, 16 and 4 as its value; see
	 * isValid.
	 */
	public final static short LENGTH_32 = (short) 32;

	public final static int VARIANT_B = (int) 0x80010014;
	public final static short LENGTH_16 = (short) 16;

	public final static short LENGTH_4 = (short) 4;

	public final static int 
	//
	// Type 2
	//
	VARIANT_D = (int) 0x80020005,

	VARIANT_E = (int) 0x80020007,

	//
	// Type 3
	//
	VARIANT_F = (int) 0x8003000e,

	VARIANT_G = (int) 0xf0030001,

	//
	// Type 4
	//
	VARIANT_H = (int) 0x8004000e,

	VARIANT_I = (int) 0x80040015,

	// ----------------------------------------------------------------------
	// Types -7 and -6
	// ----------------------------------------------------------------------
	VALUE_SET_ONE = 0x00f90001,
	VALUE_SET_TWO = 0x00f9000b;

	// ----------------------------------------------------------------------
	// Members
	// ----------------------------------------------------------------------

	private static final String className = KeyRecord.class.getName();
	protected static final KMSDebug debug =KMSDebug.getInstance();
	protected final static int[][] EMPTY_TABLE = {};

	/**
	 * 1 type + 1 version + 2 length + 4 value + 4 extra = 12 bytes, the whole record and not just
	 * a header.
	 */
	protected static final short HEADER_LENGTH = (short) 12; // whole record:
																// type, version,
																// length, value,
																// extra

	protected static final byte VERSION = (byte) 00;

	private final static int INT_SIZE = 4;

	protected byte type;

	protected int value;
	protected int extra;

	/**
	 * Leaves an all-zero record; isValid is not applied here, so subclasses must set type and
	 * value themselves.
	 */
	public KeyRecord() {
		type = (byte) 0;
		value = 0;
		extra = 0;
	}

	/**
	 * The array must be exactly 12 bytes: after the 4-byte prefix exactly 8 must remain, so both a
	 * shorter and a longer array fail with code 127.
	 */
	public KeyRecord(byte[] bytes) throws Exception {

		final String methodName = strings[18];
		debug.entry(strings[9], className,
				methodName);

		if (debug.isOn(strings[9]) ) 
			debug.trace(strings[9], className,
					methodName, bytes);

		ByteArrayInputStream byteIS = new ByteArrayInputStream(bytes);
		DataInputStream dataIS = new DataInputStream(byteIS);

		// DataInputStream reads big-endian, matching toBytes.
		type = dataIS.readByte();

		// verify length and version and set these
		if ((byte) 0 != dataIS.readByte())
			throw new EkmException(strings[21], className,
					methodName, (byte) 127);
		// The length field counts the whole record, so it must read 12.
		if (HEADER_LENGTH != dataIS.readShort())
			throw new EkmException(strings[20], className,
					methodName, (byte) 127);

		// make sure enough bytes left (8)
		if (dataIS.available() != 8) {
			throw new EkmException(strings[19], className,
					methodName, (byte) 127);
		}

		value = dataIS.readInt();
		extra = dataIS.readInt();

		// Only after value is read can the type/value pair be checked; a value outside the type's
		// set fails with code 126.
		if (!isValid()) {
			debug.trace(strings[9],
					className, methodName,strings[23]);
			throw new EkmException(strings[22], className,
					methodName, (byte) 126);
		}

		debug.exit(strings[9], className, methodName);
	}

	/**
	 * Accepts only a value listed for the record's type; any type byte other than the six
	 * constants returns false. Example: type 1 with value 16 passes, type 2 with value 16 fails.
	 */
	private boolean isValid() {

		debug.entry(strings[9], className, strings[8]);

		switch (type) {

		case TYPE_ONE:

			if (value == VARIANT_A || value == LENGTH_32
					|| value == VARIANT_B || value == LENGTH_16
					|| value == LENGTH_4) {
				return true;
			}

			break;

		case TYPE_TWO:

			if (value == VARIANT_D || value == VARIANT_E) {
				return true;
			}

			break;

		case TYPE_THREE:

			if (value == VARIANT_F || value == VARIANT_G) {
				return true;
			}

			break;

		case TYPE_FOUR:

			if (value == VARIANT_H || value == VARIANT_I) {
				return true;
			}

			break;

		case TYPE_MINUS_SEVEN:
		case TYPE_MINUS_SIX:

			if (value == VALUE_SET_ONE || value == VALUE_SET_TWO) {

				return true;
			}

			break;

		}

		debug.exit(strings[9], className, strings[7]);

		return false;
	}

	public int getValue() {
		return value;
	}

	protected void setValue(int i) {
		value = i;
	}

	public int getExtra() {
		return extra;
	}

	protected void setExtra(int i) {
		extra = i;
	}

	public byte getType() {
		return type;
	}

	/**
	 * Orders unsigned by type, then value, then extra. Example: VARIANT_A (0x8001000c) is negative
	 * as an int but 2147549196 after masking, so it sorts after LENGTH_32 (32). A non-KeyRecord
	 * argument throws ClassCastException.
	 */
	public int compareTo(Object o) {

		KeyRecord tmp = null;

		try {
			tmp = (KeyRecord) o;
		} catch (java.lang.ClassCastException e) {
			throw e;
		}

		int tmp01 = new Integer(type & (int) 0xff);
		int tmp02 = new Integer(tmp.getType() & (int) 0xff);

		if (tmp01 > tmp02)
			return 1;
		if (tmp01 < tmp02)
			return -1;

		// Widening to long with the 0xffffffffL mask gives an unsigned comparison of the full 32
		// bits.
		long tmp03 = new Long((long) value & 0xffffffffL);
		long tmp04 = new Long((long) tmp.getValue() & 0xffffffffL);

		if (tmp03 > tmp04)
			return 1;
		if (tmp03 < tmp04)
			return -1;

		long tmp05 = new Long((long) extra & 0xffffffffL);
		long tmp06 = new Long((long) tmp.getExtra() & 0xffffffffL);

		if (tmp05 > tmp06)
			return 1;
		if (tmp05 < tmp06)
			return -1;

		return 0;
	}

	/**
	 * Returns 125 for a record of type 1, 2, 3 or 4 unless the other record has the following type
	 * (2, 3, 4, -7 respectively); otherwise the result is compareTo. parseRecords treats any
	 * positive result as out of order.
	 */
	public int checkOrder(Object o) {

		KeyRecord tmp = null;

		try {
			tmp = (KeyRecord) o;
		} catch (java.lang.ClassCastException e) {
			throw e;
		}

		int type01 = new Integer(type & (int) 0xff);
		int type02 = new Integer(tmp.getType() & (int) 0xff);

		switch (type01) {

		case TYPE_MINUS_SEVEN:
			if ((byte) type02 != TYPE_MINUS_SIX) {
				return 125;
			}

			break;

		case TYPE_ONE:
			if (type02 != TYPE_TWO) {
				return 125;
			}

			break;

		case TYPE_TWO:
			if (type02 != TYPE_THREE) {
				return 125;
			}
			break;

		case TYPE_THREE:
			if (type02 != TYPE_FOUR) {
				return 125;
			}
			break;

		case TYPE_FOUR:
			if ((byte) type02 != TYPE_MINUS_SEVEN) {
				return 125;
			}
			break;

		}

		return compareTo(o);
	}

	/**
	 * Takes the vectors in the order parseRecords returns them, skips null slots, and sorts each
	 * slot on its own before writing; every element must be a KeyRecord. Each record adds 12
	 * bytes, so three records give 36 bytes.
	 */
	protected static byte[] encodeAll(Vector[] v) throws Exception {

		ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
		DataOutputStream dataOS = new DataOutputStream(byteOS);

		int count = 0;

		for (int j = 0; j < v.length; j++) {

			if (v[j] != null) {

				Object[] r = v[j].toArray();
				sortArray(r);

				for (int i = 0; i < r.length; i++) {
					dataOS.write(((KeyRecord) r[i]).toBytes());
					count++;
				}
			}
		}

		return byteOS.toByteArray();
	}

	/**
	 * Null, empty and one-element arrays are left as they are; otherwise Arrays.sort uses
	 * compareTo.
	 */
	public static void sortArray(Object[] r) {

		if ((r != null) && (r.length > 1)) {
			Arrays.sort(r);
		}
	}

	/**
	 * Compares neighbours only, which is enough because equals is expected to be transitive; null,
	 * empty and single-element arrays count as all equal.
	 */
	public static boolean allEqual(Object[] o) {

		if ((o != null) && (o.length > 1)) {
			for (int i = 0; i < o.length - 1; i++) {

				if (o[i].equals(o[i + 1]) == false) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Skips skipCount bytes, then reads count records. A short skip or a short read fails with
	 * code 80, an unknown type byte with 126, a bad sequence with 125. Returns six slots for types
	 * 1, 2, 3, 4, -7, -6; a slot stays null when no record of that type was seen.
	 */
	public static Vector[] parseRecords(byte[] b, long skipCount, int count,
			boolean noType5) throws Exception {

		final String methodName = strings[11];

		Vector v1 = null;
		Vector v2 = null;
		Vector v3 = null;
		Vector v4 = null;
		Vector v5 = null;
		Vector v6 = null;

		// One buffer serves every pass; the base constructor reads type, value and extra into
		// fields while constructing, so overwriting the buffer on the next pass does not change
		// them.
		byte[] subBuff = new byte[KeyRecord.HEADER_LENGTH];

		ByteArrayInputStream byteIS = new ByteArrayInputStream(b);
		DataInputStream dataIS = new DataInputStream(byteIS);

		long skipped = dataIS.skip(skipCount);

		if (skipped != skipCount)
			throw new EkmException(strings[14], className,
					methodName, (byte) 80);

		KeyRecord prevKR = null;
		KeyRecord thisKR = null;

		for (int i = 0; i < count; i++) {

			// ByteArrayInputStream returns fewer than 12 bytes only when the buffer runs out, so n
			// < 12 means the buffer is shorter than count records.
			int n = dataIS.read(subBuff, 0, subBuff.length);

			if (n < subBuff.length) {
				throw new EkmException(strings[13],
						className, methodName, (byte) 80);
			}

			byte kpType = subBuff[0];

			switch (kpType) {

			case TYPE_ONE:
				if (v1 == null) {
					v1 = new Vector();
				}
				thisKR = new KeyRecordType1(subBuff);
				v1.add(thisKR);
				break;

			case TYPE_TWO:
				if (v2 == null) {
					v2 = new Vector();
				}
				thisKR = new KeyRecordType2(subBuff);
				v2.add(thisKR);
				break;

			case TYPE_THREE:
				if (v3 == null) {
					v3 = new Vector();
				}
				thisKR = new KeyRecordType3Alt(subBuff);
				v3.add(thisKR);
				break;

			case TYPE_FOUR:
				if (v4 == null) {
					v4 = new Vector();
				}
				thisKR = new KeyRecord2(subBuff);
				v4.add(thisKR);
				break;
			case TYPE_MINUS_SEVEN:
				if (v5 == null) {
					v5 = new Vector();
				}
				thisKR = new KeyRecordTypeMinusSeven(subBuff);
				v5.add(thisKR);
				break;
			case TYPE_MINUS_SIX:
				if (v6 == null) {
					v6 = new Vector();
				}
				thisKR = new KeyRecordTypeMinusSix(subBuff);
				v6.add(thisKR);
				break;

			default:
				throw new EkmException(
						strings[12] + kpType + "",
						className, methodName, (byte) 126);
			}

			// The first record has no predecessor; each later one is checked against the record
			// just before it, not against the first.
			if (prevKR != null) {

				if (prevKR.checkOrder(thisKR) > 0)
					throw new EkmException(strings[15],
							className, methodName, (byte) 125);
			}

			prevKR = thisKR;
		}

		return (new Vector[] { v1, v2, v3, v4, v5, v6 });
	}

	/**
	 * Accepts only type 1 and type 3 records. Once a previous record exists, it must be type 1 and
	 * the current one type 3, so a sequence such as 1, 3 passes while 1, 1 or 3, 1 fails with code
	 * 125. Returns the type 1 records first and the type 3 records second.
	 */
	public static Vector[] parseKeyPairs(byte[] b, long skipCount, int count)
			throws Exception {

		final String methodName = strings[29];

		Vector v1 = null;
		Vector v2 = null;

		byte[] subBuff = new byte[KeyRecord.HEADER_LENGTH];

		ByteArrayInputStream byteIS = new ByteArrayInputStream(b);
		DataInputStream dataIS = new DataInputStream(byteIS);

		long skipped = dataIS.skip(skipCount);

		if (skipped != skipCount)
			throw new EkmException(strings[14], className,
					methodName, (byte) 80);

		KeyRecord prevKR = null;
		KeyRecord thisKR = null;

		for (int i = 0; i < count; i++) {

			int n = dataIS.read(subBuff, 0, subBuff.length);

			if (n < subBuff.length) {
				throw new EkmException(strings[13],
						className, methodName, (byte) 80);
			}

			byte kpType = subBuff[0];

			switch (kpType) {

			case TYPE_ONE:
				if (v1 == null) {
					v1 = new Vector();
				}
				thisKR = new KeyRecordType1(subBuff);
				v1.add(thisKR);
				break;

			case TYPE_THREE:
				if (v2 == null) {
					v2 = new Vector();
				}
				thisKR = new KeyRecordType3Alt(subBuff);
				v2.add(thisKR);
				break;

			default:
				throw new EkmException(
						strings[12] + kpType + "",
						className, methodName,
						(byte) 126);
			}

			if (prevKR != null) {

				if (prevKR.getType() != TYPE_ONE
						|| thisKR.getType() != TYPE_THREE) {
					throw new EkmException(strings[15],
							className, methodName, (byte) 125);
				} else if (prevKR.compareTo(thisKR) > 0) {
					throw new EkmException(strings[15],
							className, methodName, (byte) 125);
				}
			}

			prevKR = thisKR;
		}

		return (new Vector[] { v1, v2 });
	}

	/**
	 * Takes a record value, not a type byte, and recognizes only five constants; any other value
	 * throws with code 84.
	 */
	public static String nameOf(int type) throws Exception {

		switch (type) {

		case VARIANT_G:
			return "";
		case VARIANT_E:
			return strings[1];
		case VARIANT_F:
			return strings[6];
		case VARIANT_A:
			return strings[2];
		case VALUE_SET_TWO:
			System.out.println(strings[4]);
			return strings[3];
		default:
			throw new EkmException(
					strings[0] + type + "",
					className, strings[5],
					(byte) 84);
		}
	}

	/**
	 * Writes the 12-byte big-endian form. Example: type 1, value 32, extra 0 gives 01 00 00 0C 00
	 * 00 00 20 00 00 00 00. The version and length come from constants, not from the parsed bytes.
	 */
	public byte[] toBytes() throws Exception {

		debug
		.entry(strings[9], className,
				strings[10]);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeByte(type);
		dos.writeByte(VERSION);
		dos.writeShort(HEADER_LENGTH);
		dos.writeInt(value);
		dos.writeInt(extra);

		byte[] b = baos.toByteArray();

		if (debug.isOn(strings[9])) {
			debug
			.trace(strings[9], className,
					strings[10], b);
		}

		debug
		.exit(strings[9], className,
				strings[10]);

		return b;
	}

	public void logState() {
		KeyRecordBase.printHeader(strings[17]);

	}

	/**
	 * Prints each field at the byte offset it has in toBytes (0, 1, 2, 4, 8); the version is
	 * printed as 0 because it is not stored.
	 */
	public void dump() {

		logState();

		KeyRecordBase.printByte(0, strings[24], type);

		KeyRecordBase.printByte(1, strings[28], (byte) 0);

		KeyRecordBase.printShort(2, strings[27], (short) HEADER_LENGTH);

		KeyRecordBase.printInt(4, strings[26], value);

		KeyRecordBase.printInt(8, strings[25], extra);
	}

	private static final String strings[];

	// Decodes the string table: every character is XORed with a rolling
	// five-value key.
	static {
		// Holds 30 entries, indexed elsewhere as strings[n]; the encoded array must have at least
		// as many entries.
		final String[] stringTable = new String[30];
		final String[] encoded = { "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "" };

		for (int stringNum = 0; stringNum < stringTable.length; stringNum++) {
			String tmpString = encoded[stringNum];
			char chars[] = tmpString.toCharArray();

			for (int charNum = 0; charNum < chars.length; charNum++) {
				int key;

				// The key depends only on the character's position, so the same position in every
				// string uses the same key.
				switch (charNum % 5) {
				case 0:
					key = 34;
					break;

				case 1:
					key = 48;
					break;

				case 2:
					key = 70;
					break;

				case 3:
					key = 36;
					break;

				default:
					key = 90;
				}

				chars[charNum] ^= key;
			}

			// Interning makes equal table entries share one String instance.
			stringTable[stringNum] = new String(chars).intern();
		}

		strings = stringTable;
	}

}
