// Stand-in for the vendor JDK's com.ibm.security.keystoreski.SKIDefinitionFactory: the two
// definitions of a subject key identifier, the certificate's extension and the SHA-1 of the
// public key (RFC 5280 4.2.1.2 method 1), through BouncyCastle.
package com.ibm.security.keystoreski;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class SKIDefinitionFactory {

	public static SKIDefinition newX509ExtensionSKIDefinition() {
		return new SKIDefinition() {
			public byte[] getSKI(X509Certificate cert) {
				byte[] ext = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
				if (ext == null) {
					return null;
				}
				return ASN1OctetString.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getOctets();
			}
		};
	}

	public static SKIDefinition newSHA1PublicKeySKIDefinition() {
		return new SKIDefinition() {
			public byte[] getSKI(X509Certificate cert) throws GeneralSecurityException {
				return new JcaX509ExtensionUtils().createSubjectKeyIdentifier(cert.getPublicKey())
						.getKeyIdentifier();
			}
		};
	}
}
