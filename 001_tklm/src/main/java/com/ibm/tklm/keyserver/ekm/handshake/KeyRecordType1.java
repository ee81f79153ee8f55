package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A type 1 key record: the cipher, with its key length in bytes as extra.
 */
public class KeyRecordType1 extends KeyRecord {

	public KeyRecordType1(byte[] bytes) throws Exception {
		super(bytes);
	}

	public int getCode() {
		return value;
	}
}
