/*
 * Runs one certificate search as a privileged action. run passes the stored certificate, with a
 * null first argument, to the validator's shared certificate service and returns whatever
 * searchCertificates yields. Any exception is printed, traced through the owning validator's debug
 * object and turned into null, so callers cannot tell a failed search from a null result.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.vobjects.KLMCertificate;

import java.security.PrivilegedExceptionAction;

/**
 * Runs the certificate service's searchCertificates as a privileged action.
 * 
 */
public class CertificateSearchAction implements PrivilegedExceptionAction {
	final SpikeCertValidator owner;
	KLMCertificate certificate;
	private static final String[] strings = { decode(""), decode("") };

	public CertificateSearchAction(SpikeCertValidator owner, KLMCertificate certificate) {
		this.owner = owner;
		this.certificate = certificate;
	}

	@Override
	public Object run() throws Exception {
		try {
			return SpikeCertValidator.certOperationService.searchCertificates(null, certificate);
		} catch (Exception e) {
			e.printStackTrace();
			SpikeCertValidator.getDebug(owner).trace(strings[0], SpikeCertValidator.getClassName(), strings[1], e);
			return null;
		}
	}

	// string literals are stored XOR-obfuscated and decoded once when the class loads
	private static String decode(String encoded) {
		// Each char is XORed with a mask chosen by its index mod 5, so the five masks repeat;
		// index 7, for example, uses 55.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0: mask = 22; break;
				case 1: mask = 11; break;
				case 2: mask = 55; break;
				case 3: mask = 66; break;
				default: mask = 30; break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
}
