// Stand-in for the vendor JDK's com.ibm.security.keystoreski.KeyStoreSKI: finds a key store entry
// by the subject key identifier of its certificate.
package com.ibm.security.keystoreski;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

public class KeyStoreSKI {

	private final KeyStore keyStore;

	KeyStoreSKI(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/** The alias of the first entry whose certificate has the identifier ski, or null. */
	public String getAlias(SKIDefinition definition, byte[] ski) throws GeneralSecurityException {
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			Certificate cert = keyStore.getCertificate(alias);
			if (cert instanceof X509Certificate
					&& Arrays.equals(ski, definition.getSKI((X509Certificate) cert))) {
				return alias;
			}
		}
		return null;
	}
}
