package com.ibm.tklm.keyserver.ekm.handshake;

import java.util.Vector;

/**
 * The hashes and the other algorithms of a handshake, as key records.
 */
public class AlgorithmList {

	private KeyRecord[] hashes;

	private KeyRecord[] algorithms;

	public KeyRecord[] getHashes() {
		return hashes;
	}

	public void setHashList(KeyRecord[] hashes) {
		this.hashes = hashes;
	}

	public void setAlgorithms(KeyRecord[] algorithms) {
		this.algorithms = algorithms;
	}

	/**
	 * All records in one sorted run, the form KeyRecord.parseRecords reads.
	 */
	byte[] toBytes() throws Exception {
		Vector records = new Vector();
		add(records, hashes);
		add(records, algorithms);
		return KeyRecord.encodeAll(new Vector[] { records });
	}

	private static void add(Vector records, KeyRecord[] list) {
		for (int index = 0; list != null && index < list.length; index++) {
			if (list[index] != null) {
				records.add(list[index]);
			}
		}
	}
}
