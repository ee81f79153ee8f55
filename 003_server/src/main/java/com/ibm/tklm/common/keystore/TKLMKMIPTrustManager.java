package com.ibm.tklm.common.keystore;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the KMIP listener. The handshake is let through for any client that presents a
 * certificate: the request processor then checks it against the trusted certificates
 * (TKLMTrustManager) and registers an untrusted one as pending.
 */
public class TKLMKMIPTrustManager implements X509TrustManager {
	/** @param trustStore not used: trust is decided after the handshake */
	public TKLMKMIPTrustManager(KeyStore trustStore) {
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0)
			throw new CertificateException("TKLMKMIPTrustManager.noCertificate");
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkClientTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
