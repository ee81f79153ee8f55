package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A type -6 key record: the algorithm of the peer's signature.
 */
public class KeyRecordTypeMinusSix extends KeyRecord {

	public KeyRecordTypeMinusSix(byte[] bytes) throws Exception {
		super(bytes);
	}

	public int getId() {
		return value;
	}
}
