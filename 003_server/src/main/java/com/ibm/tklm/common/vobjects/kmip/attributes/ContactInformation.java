/*
 * Wraps one contact string as the KMIP Contact Information attribute value.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The KMIP Contact Information attribute.
 */
public class ContactInformation extends Attribute {

	public static class ContactInformationValue {
		private final String info;

		public ContactInformationValue(String info) {
			this.info = info;
		}

		public String getInfo() {
			return info;
		}

		public String toString() {
			// Returns the string itself, so a null info gives null, not "null".
			return info;
		}
	}

	public ContactInformation(String info) {
		super(Types.CONTACT_INFORMATION, new ContactInformationValue(info));
	}

	public ContactInformationValue getValue() {
		// The cast assumes the first value is the ContactInformationValue that the constructor
		// stored.
		return (ContactInformationValue) getFirstValue();
	}
}
