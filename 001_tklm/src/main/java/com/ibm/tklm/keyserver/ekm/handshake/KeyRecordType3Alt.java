package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A type 3 key record: the MAC.
 */
public class KeyRecordType3Alt extends KeyRecord {

	public KeyRecordType3Alt(byte[] bytes) throws Exception {
		super(bytes);
	}

	public int getCode() {
		return value;
	}
}
