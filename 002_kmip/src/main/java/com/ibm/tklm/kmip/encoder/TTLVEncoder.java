/*
 * Produces KMIP TTLV bytes by writing each item recursively. Each item's value bytes are built
 * first so their length is known, then the header, the value and the zero padding follow.
 * Structures encode their children into a buffer of their own, one level deeper, and nesting
 * beyond maxLevel fails. maxLevel is static, so setMaxLevel affects every instance and thread.
 */
package com.ibm.tklm.kmip.encoder;

import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataLongInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Writes the KMIP binary encoding: for each item a 3-byte tag, a 1-byte type, a 4-byte length of
 * the value and the value, padded with zeros to a multiple of 8 bytes. A structure's value is the
 * encoding of its children; null children are left out. The encoder keeps no state, so one
 * instance may be shared.
 */
public class TTLVEncoder implements Encoder {

	/**
	 * This is a static setting shared by all instances; with the default, a structure at level 11
	 * fails.
	 */
	private static int maxLevel = 10;

	public TTLVEncoder() {
	}

	/**
	 * Deepest structure nesting encoded; the message structure is level 1.
	 */
	public static void setMaxLevel(int level) {
		maxLevel = level;
	}

	public byte[] encode(KMIPDataTypeObject dataObject) throws IOException, EncoderException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The top item is level 1 whatever its type.
		write(out, dataObject, 1);
		return out.toByteArray();
	}

	private void write(ByteArrayOutputStream out, KMIPDataTypeObject item, int level) throws EncoderException {
		byte type = item.getType();
		byte[] value;
		switch (type) {
			case 1:
				// Only structures are checked, so leaves one level below the deepest allowed
				// structure are still written.
				if (level > maxLevel) {
					throw new EncoderException(MessageFormat.format("Structure nesting deeper than {0} levels at {1}",
							maxLevel, Utilities.getTagAsString(item.getTag())));
				}
				// Children go to a separate buffer so the structure's length is known before its
				// header is written.
				ByteArrayOutputStream children = new ByteArrayOutputStream();
				ArrayList<KMIPDataTypeObject> list = ((KMIPDataStruct) item).getValue();
				if (list != null) {
					for (KMIPDataTypeObject child : list) {
						if (child != null) {
							write(children, child, level + 1);
						}
					}
				}
				value = children.toByteArray();
				break;
			case 2:
				// Four big-endian bytes; the loop below pads them to eight.
				value = intBytes(((KMIPDataInteger) item).getValue());
				break;
			case 3:
				value = Utilities.longToByteArray(((KMIPDataLongInteger) item).getValue());
				break;
			case 4:
				value = signExtend(((KMIPDataBigInteger) item).getValue());
				break;
			case 5:
				value = intBytes(((KMIPDataEnumeration) item).getValue());
				break;
			case 6:
				// A Boolean is written as eight bytes holding 0 or 1.
				value = Utilities.longToByteArray(((KMIPDataBoolean) item).getValue() ? 1L : 0L);
				break;
			case 7:
				String text = ((KMIPDataTextString) item).getValue();
				// The length is in UTF-8 bytes, not characters; "é" counts as 2.
				value = (text == null) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
				break;
			case 8:
				value = ((KMIPDataOctetString) item).getValue();
				if (value == null) {
					value = new byte[0];
				}
				break;
			case 9:
				value = Utilities.longToByteArray(((KMIPDataDateTime) item).getValue());
				break;
			case 10:
				value = intBytes(((KMIPDataInterval) item).getValue());
				break;
			default:
				throw new EncoderException(MessageFormat.format("Unknown item type {0} at {1}", type,
						Utilities.getTagAsString(item.getTag())));
		}
		int tag = item.getTag();
		// write(int) keeps the low 8 bits, so these three calls give the big-endian tag; 0x420078
		// becomes 42 00 78.
		out.write(tag >> 16);
		out.write(tag >> 8);
		out.write(tag);
		out.write(type);
		// The length field holds the unpadded value length.
		out.write(intBytes(value.length), 0, 4);
		out.write(value, 0, value.length);
		// Padding counts up from length % 8 to 8. A 5-byte value gets three zeros; a length that
		// is a multiple of 8 gets none.
		for (int i = value.length % 8; i != 0 && i < 8; i++) {
			out.write(0);
		}
	}

	private static byte[] intBytes(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/**
	 * Two's-complement bytes widened to a multiple of 8 with the sign (0x00 or 0xFF).
	 */
	private static byte[] signExtend(byte[] v) {
		if (v == null) {
			return new byte[0];
		}
		// The length is rounded up to a multiple of 8, and empty input stays empty. For example,
		// 80 00 01 becomes five FF bytes followed by 80 00 01.
		int length = (v.length + 7) / 8 * 8;
		byte[] result = new byte[length];
		byte sign = (v.length > 0 && v[0] < 0) ? (byte) 0xFF : 0;
		for (int i = 0; i < length - v.length; i++) {
			result[i] = sign;
		}
		System.arraycopy(v, 0, result, length - v.length, v.length);
		return result;
	}
}
