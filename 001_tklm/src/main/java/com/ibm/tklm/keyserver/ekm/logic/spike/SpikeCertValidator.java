/*
 * Decides whether a client X509 certificate is trusted, first through the inherited CertValidator
 * check and, failing that, by matching it against certificates held in the service's key store.
 * The constructor stores the EkmService and the certificate operation service in static fields, so
 * isTrusted reads whichever context the most recently constructed validator supplied. The fallback
 * runs a CertificateSearchAction under the system identity for active, trusted SPIKEClient
 * entries. It then loads each entry's certificate from the key store by alias and compares it with
 * the presented one. Log text comes from a table decoded once when the class loads.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.keyserver.ekm.EkmService;
import com.ibm.tklm.keyserver.ekm.km.EkmKeyManager;
import com.ibm.tklm.keyserver.ekm.logic.CertValidator;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManager;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;

public class SpikeCertValidator extends CertValidator {

	private static String className = SpikeCertValidator.class.getName();
	private static EkmService ekmContext = null;
	protected static CertificateOperationService certOperationService;
	/**
	 * Built once at class load; logging calls refer to entries by index, so reordering the table
	 * changes which text each call logs.
	 */
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	public SpikeCertValidator(EkmService context)
			throws KLMException {
		super(context);
		debug.entry(strings[1], className, strings[0]);
		// This is a static field, so every construction replaces the context seen by all
		// instances.
		ekmContext = context;
		certOperationService = ServiceFactory.getCertOperationService();
		debug.exit(strings[1], className, strings[0]);
	}
	
	@Override
	public boolean isTrusted(X509Certificate certificate)
			throws KLMException {
		
		// A positive answer from the superclass skips the key store search entirely.
		boolean trusted = super.isTrusted(certificate);
		if (trusted){
			debug.exit(strings[1], className, strings[10], trusted);
			return trusted;
		}

		debug.trace(strings[1], className, strings[9], strings[8]);
		debug.trace(strings[1], className, strings[7], certificate.getIssuerDN().toString());
		try {	
			// The instance returned here is discarded.
			EkmKeyManager.getInstance();
			// This KLMCertificate is filled with device type, trusted flag and active state, then
			// passed to CertificateSearchAction.
			KLMCertificate key = new KLMCertificate();
			KeyStore keyStore = ekmContext.getKeyStore();
			// With no key store, the try block ends and the method falls through to return false.
			if(keyStore != null) {

				DefaultDeviceType spikeIP = DefaultDeviceType.SPIKEClient;
				key.setDeviceType(spikeIP.ordinal());
				key.setTrusted(KLMCertificate.TRUSTED);
				key.setState(KeyState.ACTIVE);
				
				// The search runs through runAsSystem, and its untyped result is cast to a
				// collection of KLMCertificate.
				ContextManager cm = ContextManagerFactory.getInstance();
				CertificateSearchAction  searchAction = new CertificateSearchAction(this, key);
				@SuppressWarnings("unchecked")
				Collection<KLMCertificate> results = 
						(Collection<KLMCertificate>) cm.runAsSystem(searchAction);

				if (results!= null && !results.isEmpty()){
					debug.trace(strings[1], className, strings[9], strings[5] + results.size());
					for (KLMCertificate cert : results){
						debug.trace(strings[1], className, strings[4], strings[3] + cert.getAlias()
								+ strings[2] + cert.getIssuer());
						
						// Entries are loaded by alias; an alias the key store lacks gives null and
						// is only logged.
						java.security.cert.X509Certificate trustedCert = 
								(java.security.cert.X509Certificate) keyStore.getCertificate(cert.getAlias());
						if (trustedCert != null){
							// An issuer equal to the stored certificate's subject marks that entry
							// as a possible signer, so the signature is checked against its public
							// key.
							if (certificate.getIssuerX500Principal().equals(trustedCert.getSubjectX500Principal())){
								debug.trace(strings[1], className, strings[15], strings[14] + cert.getAlias());
								PublicKey pKey =  trustedCert.getPublicKey();
								try {	
									certificate.verify(pKey);
									debug.exit(strings[1], className, strings[13], true);
									return true;
								} catch (Exception e1) {
									// signature does not verify against this trusted certificate; try the next one
									debug.trace(strings[1], className, strings[13], e1);
								}
							} else if (certificate.getSubjectX500Principal().equals(trustedCert.getSubjectX500Principal())){
								// same subject: accept only an identical certificate
								debug.trace(strings[1], className, strings[15], strings[12] + cert.getAlias());
								// X509Certificate.equals compares encoded forms, so only a
								// byte-identical certificate passes this branch.
								if (trustedCert.equals(certificate)){
									debug.exit(strings[1], className, strings[11], true);
									return true;									
								}
							}
						} else {
							debug.trace(strings[1], className, strings[9], strings[17] + cert.getAlias() + strings[16]);	
						}
					}
				} else {
					debug.trace(strings[1], className, strings[9], strings[6]);
					return false;
				}
			}
		} catch (Exception e) {
			// Any other exception, from the search or the key store, is printed and rethrown as
			// KLMException, so callers get an error rather than false.
			debug.trace(strings[1], className, strings[13], e);
			e.printStackTrace();
			throw new KLMException(e);
		} 
		
		// Reached when no stored certificate matched or the key store was null.
		debug.exit(strings[1], className, strings[9], false);
		return false;
	}

	/**
	 * These give code in the same package the class name and the validator's inherited debug
	 * instance.
	 */
	static String getClassName() {
		return className;
	}

	static KMSDebug getDebug(SpikeCertValidator validator) {
		return validator.debug;
	}

	// strings are stored masked with a repeating five-value XOR key
	private static String decode(String str){
		char[] chars = str.toCharArray();
		for (int i=0; i < chars.length; i++){
			int h = 0;
			// The key value depends on the index modulo 5, so indexes 0, 5 and 10 share a key and
			// index 7 uses the third value; running decode twice restores the input.
			switch(i%5){
			case 0:
				h = 88;
				break;
			case 1:
				h = 71;
				break;
			case 2:
				h = 73;
				break;
			case 3:
				h = 14;
				break;
			default:
				h = 108;
				break;
			}
			chars[i] = (char)(chars[i]^h);
		}
		return new String(chars).intern();
	}

}
