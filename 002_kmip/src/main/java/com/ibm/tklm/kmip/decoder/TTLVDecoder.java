/*
 * Reads one item's 8-byte header, then reads its whole value into one array and walks it
 * recursively. item builds a leaf or, for a structure, calls children. children splits the bytes
 * into header and value pairs and calls item again one level deeper. Each step checks a length
 * against the bytes that remain before reading them. The limits are static and shared by all
 * instances.
 */
package com.ibm.tklm.kmip.decoder;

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

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Reads the KMIP binary encoding written by TTLVEncoder. Each call reads exactly one top-level
 * item, so several messages can follow each other on one stream. The decoder keeps no state.
 */
public class TTLVDecoder implements Decoder {

	/**
	 * Static, so a setter changes the limit for every decoder in the process.
	 */
	private static int maxLevel = 10;
	private static int maxSize = 1048576;

	public TTLVDecoder() {
	}

	/**
	 * Deepest structure nesting accepted; the message structure is level 1.
	 */
	public static void setMaxLevel(int level) {
		maxLevel = level;
	}

	/**
	 * Largest value length, in bytes, of the top-level item.
	 */
	public static void setMaxSize(int size) {
		maxSize = size;
	}

	/**
	 * Throws EOFException when the stream ends before the first byte, DecoderException when it
	 * ends inside the item or the item is malformed.
	 */
	public KMIPDataTypeObject decode(InputStream input) throws IOException, DecoderException {
		// The first byte is read alone so that a stream ending cleanly between items gives
		// EOFException, which a caller can tell apart from a truncated item.
		int first = input.read();
		if (first < 0) {
			throw new EOFException("End of stream before a KMIP item");
		}
		byte[] head = new byte[8];
		head[0] = (byte) first;
		readFully(input, head, 1);
		ByteBuffer header = ByteBuffer.wrap(head);
		// The header is big-endian: three tag bytes, one type byte and four length bytes. For
		// example, bytes 42 00 0D 02 make getInt return 0x42000D02, which shifts to tag 0x42000D
		// with type 2.
		int tag = header.getInt() >>> 8;
		byte type = head[3];
		int length = header.getInt();
		// A length with its top bit set reads as negative and is reported by its unsigned value.
		// Only the top-level item is checked against maxSize; nested items are bounded by their
		// parent.
		if (length < 0 || length > maxSize) {
			throw new DecoderException(MessageFormat.format("Length {0} of {1} exceeds the maximum size {2}",
					Integer.toUnsignedString(length), Utilities.getTagAsString(tag), maxSize));
		}
		// A top-level structure is read to its length with no padding; any other item includes
		// padding up to a multiple of 8, which item ignores.
		byte[] value = new byte[(type == 1) ? length : padded(length)];
		readFully(input, value, 0);
		return item(tag, type, value, 0, length, 1);
	}

	private static int padded(int length) {
		// Rounds up to a multiple of 8: 0 stays 0, 5 becomes 8 and 9 becomes 16. Within 7 of
		// Integer.MAX_VALUE the result wraps negative, which children rejects.
		return (length + 7) / 8 * 8;
	}

	private static void readFully(InputStream input, byte[] buffer, int offset) throws IOException, DecoderException {
		// read may return fewer bytes than asked for, so the loop repeats until the buffer is
		// full.
		while (offset < buffer.length) {
			int n = input.read(buffer, offset, buffer.length - offset);
			if (n < 0) {
				throw new DecoderException("Truncated TTLV: end of stream inside an item");
			}
			offset += n;
		}
	}

	/**
	 * The item of the given tag and type whose value is buffer[offset, offset + length).
	 */
	private KMIPDataTypeObject item(int tag, byte type, byte[] buffer, int offset, int length, int level)
			throws DecoderException {
		ByteBuffer value = ByteBuffer.wrap(buffer, offset, length);
		switch (type) {
			case 1:
				// The top structure is level 1 and each nested structure adds one, so with
				// maxLevel 10 a structure at level 11 is rejected before its children are read.
				if (level > maxLevel) {
					throw new DecoderException(MessageFormat.format("Structure nesting deeper than {0} levels at {1}",
							maxLevel, Utilities.getTagAsString(tag)));
				}
				return new KMIPDataStruct(tag, children(buffer, offset, offset + length, level + 1));
			case 2:
				checkLength(tag, length, 4);
				return new KMIPDataInteger(tag, value.getInt());
			case 3:
				checkLength(tag, length, 8);
				return new KMIPDataLongInteger(tag, value.getLong());
			case 4:
				// Big integers and byte strings get their own array, so the item shares no bytes
				// with the read buffer.
				return new KMIPDataBigInteger(tag, copy(buffer, offset, length));
			case 5:
				checkLength(tag, length, 4);
				return new KMIPDataEnumeration(tag, value.getInt());
			case 6:
				checkLength(tag, length, 8);
				// The value is eight bytes, and any nonzero value counts as true.
				return new KMIPDataBoolean(tag, value.getLong() != 0);
			case 7:
				// Only length bytes are decoded, so padding never enters the text.
				return new KMIPDataTextString(tag, new String(buffer, offset, length, StandardCharsets.UTF_8));
			case 8:
				return new KMIPDataOctetString(tag, copy(buffer, offset, length));
			case 9:
				checkLength(tag, length, 8);
				return new KMIPDataDateTime(tag, value.getLong());
			case 10:
				checkLength(tag, length, 4);
				return new KMIPDataInterval(tag, value.getInt());
			default:
				throw new DecoderException(MessageFormat.format("Unknown item type {0} at {1}", type,
						Utilities.getTagAsString(tag)));
		}
	}

	/**
	 * The items encoded in buffer[offset, end), each with its padding.
	 */
	private ArrayList<KMIPDataTypeObject> children(byte[] buffer, int offset, int end, int level)
			throws DecoderException {
		ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>();
		while (offset < end) {
			// Fewer than 8 remaining bytes cannot hold a header, such as stray padding at the end
			// of a structure.
			if (end - offset < 8) {
				throw new DecoderException("Truncated TTLV: incomplete item header in a structure");
			}
			ByteBuffer header = ByteBuffer.wrap(buffer, offset, 8);
			int tag = header.getInt() >>> 8;
			byte type = buffer[offset + 3];
			int length = header.getInt();
			offset += 8;
			// A nested structure advances by its length as is, and any other item by its padded
			// length; for example, an Integer of length 4 takes 8 bytes after its header.
			int size = (type == 1) ? length : padded(length);
			// The size must fit in what remains of the parent, which also rejects negative lengths
			// and sizes that wrapped in padded.
			if (length < 0 || size < 0 || size > end - offset) {
				throw new DecoderException(MessageFormat.format("Truncated TTLV: {0} runs past its structure",
						Utilities.getTagAsString(tag)));
			}
			list.add(item(tag, type, buffer, offset, length, level));
			offset += size;
		}
		return list;
	}

	private static void checkLength(int tag, int length, int expected) throws DecoderException {
		if (length != expected) {
			throw new DecoderException(MessageFormat.format("Length {0} of {1} should be {2}", length,
					Utilities.getTagAsString(tag), expected));
		}
	}

	private static byte[] copy(byte[] buffer, int offset, int length) {
		byte[] result = new byte[length];
		System.arraycopy(buffer, offset, result, 0, length);
		return result;
	}
}
