/*
 * Decides whether a peer's certificates are trusted, using the trusted-certificate entries of the
 * key server's key store, which are read again on every call. isTrusted accepts a certificate that
 * equals a trusted one, or one whose issuer names a trusted subject whose key verifies it.
 * isTrustedChain walks a chain from its first certificate and stops at the first trusted
 * certificate or the first broken link. getCertificateBytes gives the same trusted set in encoded
 * form.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.EkmService;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Trust of a peer's certificates: a certificate is trusted when the key server's key store holds it
 * as a trusted certificate, or holds the trusted certificate of its issuer that verifies it.
 */
public class CertValidator {

	private static final String COMPONENT = "ekm";

	private static final String CLASS_NAME = CertValidator.class.getName();

	protected KMSDebug debug = KMSDebug.getInstance();

	/**
	 * Supplies the key store; a null store yields no trusted certificates, so every check returns
	 * false.
	 */
	private EkmService service;

	public CertValidator(EkmService service) throws KLMException {
		this.service = service;
	}

	public boolean isTrusted(X509Certificate certificate) throws KLMException {
		debug.entry(COMPONENT, CLASS_NAME, "isTrusted");
		for (X509Certificate trusted : getTrustedCertificates()) {
			if (trusted.equals(certificate)) {
				debug.exit(COMPONENT, CLASS_NAME, "isTrusted", true);
				return true;
			}
			// A matching issuer name is not enough: verify must succeed with the trusted key. A
			// failure moves on to the next trusted certificate, since several may share a subject
			// name.
			if (certificate.getIssuerX500Principal().equals(trusted.getSubjectX500Principal())) {
				try {
					certificate.verify(trusted.getPublicKey());
					debug.exit(COMPONENT, CLASS_NAME, "isTrusted", true);
					return true;
				} catch (Exception e) {
					debug.trace(COMPONENT, CLASS_NAME, "isTrusted", e);
				}
			}
		}
		debug.exit(COMPONENT, CLASS_NAME, "isTrusted", false);
		return false;
	}

	/* A chain is trusted when one of its certificates is and each certificate before it is signed by the next. */
	public boolean isTrustedChain(X509Certificate[] certificates) throws KLMException {
		for (int i = 0; i < certificates.length; i++) {
			if (isTrusted(certificates[i])) {
				return true;
			}
			// Example: for chain [A, B] with neither in the store but B's issuer trusted, A fails
			// isTrusted, A must then verify under B's key, and B passes isTrusted through its
			// issuer. A link that fails to verify returns false at once.
			if (i + 1 < certificates.length) {
				try {
					certificates[i].verify(certificates[i + 1].getPublicKey());
				} catch (Exception e) {
					debug.trace(COMPONENT, CLASS_NAME, "isTrustedChain", e);
					return false;
				}
			}
		}
		return false;
	}

	/* The encoded trusted certificates. */
	public byte[][] getCertificateBytes() throws KLMException {
		ArrayList<X509Certificate> trusted = getTrustedCertificates();
		byte[][] encoded = new byte[trusted.size()][];
		try {
			for (int i = 0; i < encoded.length; i++) {
				encoded[i] = trusted.get(i).getEncoded();
			}
		} catch (Exception e) {
			throw new KLMException(e);
		}
		return encoded;
	}

	private ArrayList<X509Certificate> getTrustedCertificates() throws KLMException {
		ArrayList<X509Certificate> trusted = new ArrayList<X509Certificate>();
		KeyStore keyStore = service.getKeyStore();
		if (keyStore == null) {
			return trusted;
		}
		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate certificate = keyStore.getCertificate(alias);
				// Only certificate entries count: key entries are skipped even when they hold
				// X.509 certificates, and non-X.509 certificates are skipped too.
				if (keyStore.isCertificateEntry(alias) && certificate instanceof X509Certificate) {
					trusted.add((X509Certificate) certificate);
				}
			}
		} catch (Exception e) {
			throw new KLMException(e);
		}
		return trusted;
	}
}
