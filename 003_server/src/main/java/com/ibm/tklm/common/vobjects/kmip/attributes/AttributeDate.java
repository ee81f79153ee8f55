/*
 * Stores one Date as a KMIP date attribute. The caller's type picks which date it is.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.Date;

/**
 * A KMIP date attribute; the type says which date it is.
 */
public class AttributeDate extends Attribute {

	public static class DateValue {
		private final Date date;

		public DateValue(Date date) {
			// The Date is held by reference, so changing it later changes this value.
			this.date = date;
		}

		public Date getDate() {
			return date;
		}

		public String toString() {
			// String.valueOf gives "null" for a null date instead of throwing.
			return String.valueOf(date);
		}
	}

	public AttributeDate(Types type, Date date) {
		super(type, new DateValue(date));
	}

	public DateValue getValue() {
		return (DateValue) getFirstValue();
	}
}
