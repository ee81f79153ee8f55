// Stand-in for the vendor JDK's com.ibm.security.util.DerValue: one DER tag-length-value, whose
// contents are read through getData(), with the tag constants and createTag the callers use.
package com.ibm.security.util;

import java.io.IOException;

public class DerValue {

	public static final byte tag_Sequence = 0x30;
	public static final byte tag_Null = 0x05;
	public static final byte TAG_CONTEXT = (byte) 0x80;

	final byte tag;
	final byte[] value;
	private DerInputStream data;

	/** Parses the first DER value in encoding. */
	public DerValue(byte[] encoding) throws IOException {
		DerValue first = new DerInputStream(encoding).getDerValue();
		tag = first.tag;
		value = first.value;
	}

	/** A value with the given tag and contents (contents not encoded further). */
	public DerValue(byte tag, byte[] value) {
		this.tag = tag;
		this.value = value.clone();
	}

	public byte getTag() {
		return tag;
	}

	/** The contents as a stream; the same stream each time, so reads go on where the last stopped. */
	public DerInputStream getData() {
		if (data == null) {
			data = new DerInputStream(value, 0, value.length);
		}
		return data;
	}

	public boolean getBoolean() throws IOException {
		if (tag != 0x01 || value.length != 1) {
			throw new IOException("DER value is not a BOOLEAN");
		}
		return value[0] != 0;
	}

	/** tagClass (e.g. TAG_CONTEXT), constructed form or not, and the tag number. */
	public static byte createTag(byte tagClass, boolean form, byte val) {
		return (byte) (tagClass | (form ? 0x20 : 0) | val);
	}

	byte[] encode() {
		DerOutputStream out = new DerOutputStream();
		out.putTLV(tag, value);
		return out.toByteArray();
	}
}
