/*
 * Serves one private key and its X.509 chain to the TLS stack. The constructor loads both at once
 * through load(), from the supplied key store or, through KSKeyStoreInterface, from the key store
 * whose name the server configuration gives; setSSLConfig loads them again. The alias-choosing
 * methods name the single alias only when the requested key type equals the key's algorithm,
 * ignoring case. getPrivateKey and getCertificateChain answer only for that alias.
 */
package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.vobjects.KLMCertificate;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key manager of a TLS listener: serves the one private key and certificate chain stored under
 * the given alias, from the given key store or, when none is given, from the server's key store.
 */
public class TKLMKeyManager extends X509ExtendedKeyManager {
	private static final String CLASS_NAME = TKLMKeyManager.class.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();

	private final KeyStore keyStore;
	private final char[] password;
	private final String alias;
	/**
	 * Replaced together with chain only at the end of a successful load, so a failed reload leaves
	 * the previous pair in use.
	 */
	private PrivateKey privateKey;
	private X509Certificate[] chain;

	public TKLMKeyManager(KeyStore keyStore, char[] password, String alias) throws KLMException {
		this.keyStore = keyStore;
		this.password = password;
		this.alias = alias;
		load();
	}

	private void load() throws KLMException {
		debug.entry("server", CLASS_NAME, "load", new Object[] { alias });
		try {
			Certificate[] certs;
			PrivateKey key;
			// A supplied key store takes precedence; null means the server's key store.
			if (keyStore != null) {
				key = (PrivateKey) keyStore.getKey(alias, password);
				certs = keyStore.getCertificateChain(alias);
			} else {
				String keyStoreName = ServerKeyStore.getName();
				KSKeyStoreInterface ks = KSKeyStoreInterface.getInstance();
				// A failed cast or lookup here ends up in the generic catch below and is wrapped
				// in a KLMException.
				key = (PrivateKey) ks.getKeyEntry(keyStoreName, alias, password).getKeyMaterial();
				KLMCertificate[] klmChain = ks.getCertificateChain(keyStoreName, alias);
				// A null chain from the key server becomes an empty array, so the check below
				// rejects it the same way as a missing chain.
				certs = new Certificate[klmChain == null ? 0 : klmChain.length];
				for (int i = 0; i < certs.length; i++)
					certs[i] = klmChain[i].getCertificateMaterial();
			}
			// Example: a key entry without a certificate chain gives certs of length 0 and fails
			// with the message noKey for that alias.
			if (key == null || certs == null || certs.length == 0)
				throw new KLMException("TKLMKeyManager.noKey", new Object[] { alias });
			X509Certificate[] newChain = new X509Certificate[certs.length];
			for (int i = 0; i < certs.length; i++)
				newChain[i] = (X509Certificate) certs[i];
			privateKey = key;
			chain = newChain;
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "load", e);
			throw e;
		} catch (Exception e) {
			debug.trace("server", CLASS_NAME, "load", e);
			throw new KLMException(e);
		}
		debug.exit("server", CLASS_NAME, "load");
	}

	/** Takes the changed TLS settings and loads the key and chain again. */
	public synchronized void setSSLConfig(Properties sslConfig) {
		// The properties are not read; load takes everything from the key store again, and a
		// failure is only traced while the old key and chain stay in use.
		try {
			load();
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "setSSLConfig", e);
		}
	}

	private boolean matches(String keyType) {
		// privateKey is never null after construction, since the constructor throws otherwise.
		// Example: with an RSA key, "rsa" matches and "EC" gives null.
		return keyType != null && keyType.equalsIgnoreCase(privateKey.getAlgorithm());
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return matches(keyType) ? alias : null;
	}

	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return chooseServerAlias(keyType, issuers, null);
	}

	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		// The first matching key type wins; a null array gives null.
		if (keyTypes != null)
			for (String keyType : keyTypes)
				if (matches(keyType))
					return alias;
		return null;
	}

	public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
		return chooseClientAlias(keyTypes, issuers, null);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return matches(keyType) ? new String[] { alias } : null;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return getServerAliases(keyType, issuers);
	}

	public synchronized X509Certificate[] getCertificateChain(String alias) {
		// A copy, so a caller cannot change the stored chain.
		return this.alias.equals(alias) ? chain.clone() : null;
	}

	public synchronized PrivateKey getPrivateKey(String alias) {
		return this.alias.equals(alias) ? privateKey : null;
	}
}
