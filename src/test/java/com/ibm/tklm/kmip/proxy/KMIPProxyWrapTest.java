package com.ibm.tklm.kmip.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class KMIPProxyWrapTest {

	private final SecureRandom random = new SecureRandom();

	private byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** A symmetric AES key (object type 2) in Raw format (1), algorithm AES (3). */
	private KMIPKey aesKey(byte[] material) throws Exception {
		return new KMIPKey(2, new KMIPKeyBlock(1, material, 3, material.length * 8));
	}

	private static byte[] material(KMIPManagedObject key) {
		return ((KMIPDataOctetString) ((KMIPKey) key).getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
	}

	private byte[] roundTrip(KMIPKey wrapKey, KMIPKey unwrapKey, CryptographicParameters params) throws Exception {
		byte[] secret = bytes(32);
		KMIPProxy proxy = new KMIPProxy();
		// Encrypt (1) under the given key; the identifier names the key, which is passed in.
		KMIPKeyWrappingData data = new KMIPKeyWrappingData(1, "wrapping-key", params, null, null, null, null);

		KMIPManagedObject wrapped = proxy.wrap(aesKey(secret), wrapKey, null, data);
		byte[] wrappedBytes = ((KMIPKey) wrapped).getKeyBlock().getWrappedKeyValue();
		assertFalse(Arrays.equals(secret, wrappedBytes));

		KMIPManagedObject unwrapped = proxy.unwrap(wrapped, unwrapKey, null, data);
		assertArrayEquals(secret, material(unwrapped));
		return wrappedBytes;
	}

	@Test
	public void aesKeyWrapRoundTrip() throws Exception {
		byte[] kekBytes = bytes(16);
		KMIPKey kek = aesKey(kekBytes);
		// Block cipher mode 13: NIST key wrap (RFC 3394)
		byte[] wrapped = roundTrip(kek, kek, new CryptographicParameters(13, null, null, null));

		// The JDK's own RFC 3394 unwrap accepts it: its integrity check passes under this KEK.
		Cipher jdk = Cipher.getInstance("AESWrap");
		jdk.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kekBytes, "AES"));
		jdk.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
	}

	@Test
	public void rsaWrapRoundTrip() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair pair = kpg.generateKeyPair();
		// Public key (3) as X.509 (5), private key (4) as PKCS#8 (4), algorithm RSA (4)
		KMIPKey pub = new KMIPKey(3, new KMIPKeyBlock(5, pair.getPublic().getEncoded(), 4, 2048));
		KMIPKey priv = new KMIPKey(4, new KMIPKeyBlock(4, pair.getPrivate().getEncoded(), 4, 2048));
		// Padding method 8: PKCS#1 v1.5
		roundTrip(pub, priv, new CryptographicParameters(null, 8, null, null));
	}

	/** MAC/sign (2) and MAC/sign then encrypt (4) with HMAC-SHA256 (9), the MAC over PKCS5-padded (3) data. */
	@Test
	public void macWrapRoundTrips() throws Exception {
		KMIPKey kek = aesKey(bytes(16));
		KMIPKey hmac = new KMIPKey(2, new KMIPKeyBlock(1, bytes(32), 9, 256));
		CryptographicParameters padded = new CryptographicParameters(null, 3, null, null);
		for (int method : new int[] {2, 4}) {
			byte[] secret = bytes(32);
			KMIPKeyWrappingData data = new KMIPKeyWrappingData(method, "kek", new CryptographicParameters(13, null, null, null),
					"mac", padded, null, null);
			KMIPProxy proxy = new KMIPProxy();
			KMIPManagedObject wrapped = proxy.wrap(aesKey(secret), kek, hmac, data);
			assertArrayEquals(secret, material(proxy.unwrap(wrapped, kek, hmac, data)));
		}
	}
}
