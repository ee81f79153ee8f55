package com.ibm.tklm.common.vobjects.kmip;

/**
 * One value of a KMIP attribute together with its attribute index.
 */
public class IndexedAttributeValue {
	private final int index;
	private final Object avi;

	public IndexedAttributeValue(int index, Object avi) {
		this.index = index;
		this.avi = avi;
	}

	/** Returns the attribute value instance. */
	public Object getAVI() {
		return avi;
	}

	public String toString() {
		return String.valueOf(avi);
	}
}
