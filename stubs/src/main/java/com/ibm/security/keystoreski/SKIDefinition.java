// Stand-in for the vendor JDK's com.ibm.security.keystoreski.SKIDefinition: how the subject key
// identifier of a certificate is worked out.
package com.ibm.security.keystoreski;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public interface SKIDefinition {

	/** The subject key identifier of cert, or null if it has none under this definition. */
	byte[] getSKI(X509Certificate cert) throws GeneralSecurityException;
}
