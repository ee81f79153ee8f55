package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A block of a handshake message: a type and a value.
 */
public class Extension {

	private byte type;

	private byte[] value;

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}
}
