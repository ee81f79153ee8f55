package com.ibm.tklm.common.vobjects.kmip.base;

/**
 * The value of a single-valued attribute.
 */
public class AttributeValue<T> {
	private final T value;

	public AttributeValue(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
