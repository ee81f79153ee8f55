// Stand-in for the vendor provider's com.ibm.crypto.provider.AESKeySpec: the key specification of
// an AES key (16, 24 or 32 bytes), usable wherever the JDK takes a SecretKeySpec.
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("serial")
public class AESKeySpec extends SecretKeySpec {

	public AESKeySpec(byte[] key) throws InvalidKeyException {
		super(checked(key), "AES");
	}

	private static byte[] checked(byte[] key) throws InvalidKeyException {
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
			throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes");
		}
		return key;
	}
}
