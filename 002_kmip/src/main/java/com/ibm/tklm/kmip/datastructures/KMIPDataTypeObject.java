package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;

/**
 * One TTLV item: a tag and a value of one of the ten KMIP types. The type codes are fixed by the
 * subclasses: 1 Structure, 2 Integer, 3 Long Integer, 4 Big Integer, 5 Enumeration, 6 Boolean,
 * 7 Text String, 8 Byte String, 9 Date-Time, 10 Interval.
 */
public abstract class KMIPDataTypeObject {

	protected int tag;

	protected KMIPDataTypeObject(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public abstract byte getType();

	public abstract String getValueAsString();

	/**
	 * A copy that shares nothing changeable with this object.
	 */
	@Override
	public abstract KMIPDataTypeObject clone();

	/**
	 * Same class and same tag. The subclasses compare the values after calling this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return ((KMIPDataTypeObject) obj).tag == tag;
	}

	@Override
	public int hashCode() {
		return tag;
	}

	/**
	 * Tag name and hex tag, type name and the value, e.g. "Batch Count (0x42000D) Integer (0x02):
	 * 0x00000001 (1)".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utilities.getTagAsString(tag));
		sb.append(" (");
		sb.append(Utilities.numberToHex(tag, 3, true));
		sb.append(") ");
		sb.append(Utilities.getTypeAsString(getType()));
		sb.append(": ");
		sb.append(getValueAsString());
		return sb.toString();
	}

	/**
	 * Returns this object when it has the given type, else throws reason 7 (Invalid Field).
	 */
	private KMIPDataTypeObject checkType(int tag, int type) throws KMIPException {
		if (getType() != type) {
			throw new KMIPException(7, MessageFormat.format("{0}: {1} expected, found {2}",
					Utilities.getTagAsString(tag), Utilities.getTypeAsString((byte) type),
					Utilities.getTypeAsString(getType())));
		}
		return this;
	}

	public KMIPDataStruct getDataStruct(int tag) throws KMIPException {
		return (KMIPDataStruct) checkType(tag, 1);
	}

	public KMIPDataInteger getDataInteger(int tag) throws KMIPException {
		return (KMIPDataInteger) checkType(tag, 2);
	}

	public KMIPDataLongInteger getDataLongInteger(int tag) throws KMIPException {
		return (KMIPDataLongInteger) checkType(tag, 3);
	}

	public KMIPDataBigInteger getDataBigInteger(int tag) throws KMIPException {
		return (KMIPDataBigInteger) checkType(tag, 4);
	}

	public KMIPDataEnumeration getDataEnum(int tag) throws KMIPException {
		return (KMIPDataEnumeration) checkType(tag, 5);
	}

	public KMIPDataBoolean getDataBoolean(int tag) throws KMIPException {
		return (KMIPDataBoolean) checkType(tag, 6);
	}

	public KMIPDataTextString getDataTextString(int tag) throws KMIPException {
		return (KMIPDataTextString) checkType(tag, 7);
	}

	public KMIPDataOctetString getDataOctetString(int tag) throws KMIPException {
		return (KMIPDataOctetString) checkType(tag, 8);
	}

	public KMIPDataDateTime getDataDateTime(int tag) throws KMIPException {
		return (KMIPDataDateTime) checkType(tag, 9);
	}

	public KMIPDataInterval getDataInterval(int tag) throws KMIPException {
		return (KMIPDataInterval) checkType(tag, 10);
	}
}
