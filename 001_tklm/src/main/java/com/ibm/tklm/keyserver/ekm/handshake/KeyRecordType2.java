package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A type 2 key record: the hash the keys are derived with.
 */
public class KeyRecordType2 extends KeyRecord {

	public KeyRecordType2(byte[] bytes) throws Exception {
		super(bytes);
	}

	public int getCode() {
		return value;
	}
}
