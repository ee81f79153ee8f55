package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A type -7 key record: the signature algorithm.
 */
public class KeyRecordTypeMinusSeven extends KeyRecord {

	public KeyRecordTypeMinusSeven(byte[] bytes) throws Exception {
		super(bytes);
	}

	public int getId() {
		return value;
	}
}
