package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.Security;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The server's cryptographic provider, BouncyCastle ("BC"), which serves every algorithm the
 * server asks a provider for by name, and hash values.
 */
public class Crypto {
	// message specific to this class: the hash algorithm is not available
	private static final String CTGKM0925E = "CTGKM0925E";

	public Crypto() {}

	/**
	 * The crypto of a key store with its properties. The server's provider serves every key
	 * store, so neither changes what this crypto does.
	 */
	public Crypto(KLMKeyStore keyStore, Properties properties) {
		this();
	}

	/** The name of the server's provider, registered on first use. */
	public static synchronized String getStaticProviderName() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		return BouncyCastleProvider.PROVIDER_NAME;
	}

	/** The hash of the data with the named algorithm (for example "SHA256"). */
	public byte[] calculateHashValue(byte[] data, String algorithm) throws KLMException {
		try {
			return MessageDigest.getInstance(algorithm, getStaticProviderName()).digest(data);
		} catch (GeneralSecurityException e) {
			throw new KLMException(CTGKM0925E, new Object[] {algorithm, e.getMessage()});
		}
	}

	/** The SHA256 hash of the key's encoding. */
	public byte[] calculateHashValue(Key key) throws KLMException {
		return calculateHashValue(key.getEncoded(), "SHA256");
	}

	/**
	 * The key's size in bits: of the modulus of an RSA key, the prime p of a DSA key, the field
	 * of an EC key, else of the encoding (a secret key's bytes).
	 */
	public int keySize(Key key) {
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		} else if (key instanceof DSAKey) {
			return ((DSAKey) key).getParams().getP().bitLength();
		} else if (key instanceof ECKey) {
			return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
		}
		return key.getEncoded().length * 8;
	}
}
