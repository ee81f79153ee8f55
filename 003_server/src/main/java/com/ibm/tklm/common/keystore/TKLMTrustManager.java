/*
 * Builds the trust anchors for certificate checks from the certificate entries of a key store and
 * wraps the platform's default X509TrustManager over them. trustedCerts marks whether the anchors
 * were read: getValidator and getAcceptedIssuers read them on first use, and setupTrustedCerts or
 * setSSLConfig read them again. Both check methods delegate to that validator, so with no trusted
 * certificates every check fails.
 */
package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager over the trusted certificates: the certificate entries of the given key store or,
 * when none is given, of the server's key store. A peer is trusted when its chain leads to one of
 * them (PKIX path validation).
 */
public class TKLMTrustManager implements X509TrustManager {
	private static final String CLASS_NAME = TKLMTrustManager.class.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();

	private final KeyStore trustStore;
	/**
	 * Null until the first successful read; afterwards it holds the anchors, possibly none.
	 */
	private X509Certificate[] trustedCerts;
	/**
	 * Null after a read that found no certificates.
	 */
	private X509TrustManager validator;

	public TKLMTrustManager() {
		this(null);
	}

	public TKLMTrustManager(KeyStore trustStore) {
		this.trustStore = trustStore;
	}

	/** Reads the trusted certificates (again). */
	public synchronized void setupTrustedCerts() throws KLMException {
		debug.entry("server", CLASS_NAME, "setupTrustedCerts");
		try {
			KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null gives an empty key store that can take entries.
			anchors.load(null, null);
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			if (trustStore != null) {
				for (String alias : Collections.list(trustStore.aliases())) {
					Certificate cert = trustStore.getCertificate(alias);
					// Only certificate entries count; the certificates of key entries are never
					// trusted as anchors.
					if (trustStore.isCertificateEntry(alias) && cert instanceof X509Certificate) {
						anchors.setCertificateEntry(alias, cert);
						certs.add((X509Certificate) cert);
					}
				}
			} else {
				String keyStoreName = ServerKeyStore.getName();
				KSKeyStoreInterface ks = KSKeyStoreInterface.getInstance();
				for (Enumeration<String> e = ks.getAliases(keyStoreName); e.hasMoreElements();) {
					String alias = e.nextElement();
					if (ks.isCertificateEntry(keyStoreName, alias)) {
						X509Certificate cert = ks.getCertEntry(keyStoreName, alias).getCertificateMaterial();
						anchors.setCertificateEntry(alias, cert);
						certs.add(cert);
					}
				}
			}
			// Cleared first, so a read that finds no certificates leaves no validator behind.
			validator = null;
			// An empty set makes no validator, and getValidator then fails with noTrustedCerts.
			if (!certs.isEmpty()) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(anchors);
				// If the factory returns several X509 trust managers, the last one is kept.
				for (TrustManager tm : tmf.getTrustManagers())
					if (tm instanceof X509TrustManager)
						validator = (X509TrustManager) tm;
			}
			// Set after the validator, so it marks the read as done.
			trustedCerts = certs.toArray(new X509Certificate[certs.size()]);
			debug.trace("server", CLASS_NAME, "setupTrustedCerts", "trusted certificates: " + certs.size());
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "setupTrustedCerts", e);
			throw e;
		} catch (Exception e) {
			debug.trace("server", CLASS_NAME, "setupTrustedCerts", e);
			throw new KLMException(e);
		}
		debug.exit("server", CLASS_NAME, "setupTrustedCerts");
	}

	/** Takes the changed TLS settings and reads the trusted certificates again. */
	public synchronized void setSSLConfig(Properties sslConfig) {
		try {
			setupTrustedCerts();
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "setSSLConfig", e);
		}
	}

	private synchronized X509TrustManager getValidator() throws CertificateException {
		if (trustedCerts == null) {
			try {
				setupTrustedCerts();
			} catch (KLMException e) {
				// The trust manager methods may only throw CertificateException, so the
				// KLMException is carried as its cause.
				throw new CertificateException(e.getMessage(), e);
			}
		}
		if (validator == null)
			throw new CertificateException("TKLMTrustManager.noTrustedCerts");
		return validator;
	}

	/** An empty authentication type (the KMIP listener checks a peer it already accepted) is taken as unknown. */
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Null is mapped as well, because the default trust manager rejects a null or empty
		// authentication type.
		getValidator().checkClientTrusted(chain, authType == null || authType.length() == 0 ? "UNKNOWN" : authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		getValidator().checkServerTrusted(chain, authType);
	}

	public synchronized X509Certificate[] getAcceptedIssuers() {
		if (trustedCerts == null) {
			try {
				setupTrustedCerts();
			} catch (KLMException e) {
				// The method cannot throw, so an empty array is returned; trustedCerts stays null
				// and the next call reads again.
				return new X509Certificate[0];
			}
		}
		// A copy, so callers cannot change the anchors.
		return trustedCerts.clone();
	}
}
