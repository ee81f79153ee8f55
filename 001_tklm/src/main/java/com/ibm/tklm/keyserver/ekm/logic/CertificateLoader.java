/*
 * Parses a built-in table of encoded certificates into a static list of X509Certificate objects
 * and hands out the first one. loadCertificates obtains a CertificateFactory, preferring a named
 * provider and falling back to the default lookup, then parses each table entry in order and
 * appends it to the shared static list. The constructor runs that load and only prints failures,
 * and each construction appends again to the same list because nothing clears it. The string table
 * used for the factory lookup is built at class initialisation by passing each literal through
 * xorChars and then xorString.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.exception.KLMException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class CertificateLoader {
        private static final String strings[] = initStrings("", "");	
	private static String certType = xorString(xorChars(""));

	// Encoded certificates parsed by loadCertificates()
	private static final byte[][] certificateData = {
	};

	// Certificates parsed from certificateData
	private static ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();

	public static void loadCertificates() throws IOException, CertificateException {

		CertificateFactory certFactory = null;
		ByteArrayInputStream bais=null;

		try {
			// The provider-named lookup comes first; if that provider is not installed, the same
			// type is requested from whichever installed provider supplies it.
			certFactory = CertificateFactory.getInstance(strings[1], strings[0]);
		} catch (NoSuchProviderException e) {
			certFactory = CertificateFactory.getInstance(strings[1]);
		}

		// A malformed entry throws CertificateException out of the loop, leaving the certificates
		// parsed before it in the list.
		for (int i = 0; i < certificateData.length; i++) {

			bais= new ByteArrayInputStream(certificateData[i]);
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bais);
			certificates.add(cert);
			bais.close();
			bais=null;
		}
	}
	
	/*
	 * Loads the certificates at construction time; failures are only printed.
	 */
	public CertificateLoader() throws KLMException {
		try {
			this.loadCertificates();
		}catch  (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first parsed certificate; if no certificate was loaded the list is empty and
	 * get(0) throws IndexOutOfBoundsException.
	 */
	X509Certificate getCertificate() {
		return certificates.get(0);
	}
	
	public static void main(String argv[]) throws Exception {
		CertificateLoader loader=new CertificateLoader();
		loader.getCertificate();
	}

    // First step of decoding the string constants: only single-character strings are changed here
    private static char[] xorChars(String str) {
	char[] charArray = str.toCharArray();
	// Only a one-character input is altered here, by flipping it with 0x04; longer inputs pass
	// through unchanged.
	if (charArray.length == 1)
	    {
		charArray[0] ^= 0x04;
	    }
	return charArray;
    }
    private static String xorString(char[] charArray) {
	for (int i = 0; i < charArray.length; i++) {
	    int ok = 0x65;
	    // The XOR key repeats every five positions as 0x60, 0x5C, 0x31, 0x65, 0x04; for example,
	    // index 7 gives 7 % 5 = 2 and uses 0x31.
	    switch (i % 0x05) {
	    case 0  : ok = 0x60; break;
	    case 1  : ok = 0x5C; break;
	    case 2  : ok = 0x31; break;
	    case 3  : ok = 0x65; break;
	    default : ok = 0x04;
	    }
	    charArray[i] ^= ok;
	}
	// Interning makes equal decoded results share one String instance.
	return new String(charArray).intern();
    }
    private static String[] initStrings(String... ss) {
        String[]     result = new String[ss.length];
        for (int n = 0; n < result.length; n++)
	    {
		// Result slots keep the argument order, so strings[n] always corresponds to the n-th
		// literal.
		result[n] = xorString(xorChars(ss[n]));
	    }
        return result;
    }
}
