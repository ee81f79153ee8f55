package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The KMIP Name attribute.
 */
public class Name extends Attribute {

	/** KMIP name types; the ordinal is the KMIP enumeration value, 0 means none given. */
	public enum NameType {
		UNUSED, UNINTERPRETED_TEXT_STRING, URI
	}

	public static class NameValue {
		private final NameType type;
		private final String name;

		/** @param type the ordinal of the NameType */
		public NameValue(int type, String name) {
			this.type = NameType.values()[type];
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public NameType getType() {
			return type;
		}

		public String toString() {
			return name;
		}
	}

	public Name(NameValue value) {
		super(Types.NAME, value);
	}
}
