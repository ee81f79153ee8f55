package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;

/**
 * The KMIP Digest attribute: hashing algorithm, digest value and the key format it was taken over.
 */
public class Digest extends Attribute {

	public static class DigestValue {
		private final Integer hashAlgorithm;
		private final byte[] digest;
		private final int keyFormat;

		/**
		 * @param hashAlgorithm HashAlgorithmType ordinal
		 * @param keyFormat KeyFormat ordinal
		 */
		public DigestValue(Integer hashAlgorithm, byte[] digest, int keyFormat) {
			this.hashAlgorithm = hashAlgorithm;
			this.digest = digest;
			this.keyFormat = keyFormat;
		}

		/** The hashing algorithm, as HashAlgorithmType ordinal. */
		public Integer getValue() {
			return hashAlgorithm;
		}

		public byte[] getDigest() {
			return digest;
		}

		public String toString() {
			return hashAlgorithm + " " + toHexString(digest);
		}
	}

	/** @param hashAlgorithm the name of a HashAlgorithmType constant */
	public Digest(String hashAlgorithm, byte[] digest, int keyFormat) {
		super(Types.DIGEST, new DigestValue(HashAlgorithmType.valueOf(hashAlgorithm).ordinal(), digest, keyFormat));
	}

	/** Upper-case hexadecimal text of the bytes, two digits a byte. */
	public static String toHexString(byte[] bytes) {
		return TKLMUtil.byteArrayToHexString(bytes);
	}
}
