package com.ibm.tklm.keyserver.ekm.datacollection;

/**
 * Helpers for the key store information of the key server.
 */
public class EKMKeyStoreInfoProvider {

	private EKMKeyStoreInfoProvider() {
	}

	/** The value's big-endian bytes right-aligned in an array of the given size. */
	public static byte[] LongToByteArray(long value, int size) {
		byte[] bytes = new byte[size];
		for (int i = size - 1; i >= 0 && value != 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}
}
