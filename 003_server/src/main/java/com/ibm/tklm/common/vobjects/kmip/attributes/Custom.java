package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * A KMIP custom attribute. Names starting with "x-" are client attributes, the others server
 * attributes.
 */
public class Custom extends Attribute {

	public static class CustomValue {
		private final Object value;
		private final Integer valueType;

		/** @param valueType the KMIP item type of the value */
		public CustomValue(Object value, Integer valueType) {
			this.value = value;
			this.valueType = valueType;
		}

		public String getValueAsString() {
			return value == null ? null : value.toString();
		}

		public Integer getValueType() {
			return valueType;
		}

		public String toString() {
			return getValueAsString();
		}
	}

	private final String name;

	public Custom(String name, CustomValue value) {
		super(name.startsWith(Types.CUSTOMCLIENT.getAttributeName()) ? Types.CUSTOMCLIENT : Types.CUSTOMSERVER, value);
		this.name = name;
	}

	public String getAttributeName() {
		return name;
	}

	public String toString() {
		return name + "=" + super.toString();
	}
}
