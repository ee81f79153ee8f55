package com.ibm.tklm.common.vobjects.kmip;

/**
 * Separators used when attribute values are written out as text.
 */
public enum KMIPAttributeSyntax {
	COMMA(","), SPACE(" ");

	private final String value;

	private KMIPAttributeSyntax(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
