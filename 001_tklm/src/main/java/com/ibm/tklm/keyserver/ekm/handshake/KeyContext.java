package com.ibm.tklm.keyserver.ekm.handshake;

import java.util.Vector;

/**
 * The key records a peer offers, at most one of each type in type order (KeyRecord.parseRecords):
 * cipher (1), hash (2), MAC (3), key usage (4), signature algorithm (-7), algorithm of the peer's
 * signature (-6).
 */
public class KeyContext {

	private Vector[] records;

	public KeyContext(byte[] bytes) throws Exception {
		records = KeyRecord.parseRecords(bytes, 0, bytes.length / KeyRecord.HEADER_LENGTH, false);
	}

	private KeyRecord first(int index) {
		return records[index] == null ? null : (KeyRecord) records[index].get(0);
	}

	public AlgorithmList getSupportedHashes() {
		AlgorithmList hashes = new AlgorithmList();
		if (records[1] != null) {
			hashes.setHashList((KeyRecord[]) records[1].toArray(new KeyRecord[records[1].size()]));
		}
		return hashes;
	}

	public KeyRecordTypeMinusSeven getSignatureAlgorithm() {
		return (KeyRecordTypeMinusSeven) first(4);
	}

	public KeyRecordTypeMinusSix getVerifyAlgorithm() {
		return (KeyRecordTypeMinusSix) first(5);
	}

	public KeyRecord2 getKeyUsage() {
		return (KeyRecord2) first(3);
	}

	/**
	 * The cipher's key length, which the nonce and the key block's IVs are sized by.
	 */
	public int getNonceSize() {
		return first(0) == null ? 0 : first(0).getExtra();
	}

	/**
	 * The cipher and the MAC records.
	 */
	public KeyRecord[] getOptions() {
		return new KeyRecord[] { first(0), first(2) };
	}
}
