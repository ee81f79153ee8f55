package com.ibm.tklm.common.vobjects.kmip;

import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;

/**
 * A KMIP Secret Data object.
 */
public class SecretData extends KMIPObject {
	private String typeName;
	private byte[] data;

	public SecretData() {
		setAttribute(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SECRET_DATA)));
	}

	/** The secret data type (KMIP Secret Data Type name). */
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/** The secret bytes. */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
