package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The server's cryptographic provider, BouncyCastle ("BC"), which serves every algorithm the
 * server asks a provider for by name, and hash values.
 */
public class Crypto {
	// message specific to this class: the hash algorithm is not available
	private static final String CTGKM0925E = "CTGKM0925E";

	public Crypto() {}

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
}
