/*
 * Implements the EkmSpikeService callbacks by passing key work to a KeyCrypto and certificate
 * trust checks to a SpikeCertValidator built from the EkmService. The server alias and both
 * timeouts are read from the service's Config under keys decoded in static initializers. Log text
 * comes from the decoded messages table. Call loadCertificates before wrapKeyForCertificate: it
 * sets serverName, and without it wrapKeyForCertificate throws.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.EkmService;
import com.ibm.tklm.keyserver.ekm.handshake.EkmException;
import com.ibm.tklm.keyserver.ekm.handshake.EkmSpikeService;
import com.ibm.tklm.keyserver.ekm.logic.KeyCrypto;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyContext implements EkmSpikeService {
	private KeyCrypto logic;
	private EkmService context;
	private Config config;
	private KMSDebug debug = KMSDebug.getInstance();
	private static String logTag;
	static {
		// messages is assigned here although it is declared further down. Java allows this because
		// the line only assigns the field, and static initializers run in textual order.
		String[] encMsgs = { "", "", "", "", "", "", "", "", "", "", "" };
		
		String[] msgs = new String[encMsgs.length];
		for (int i=0; i<encMsgs.length; i++) { msgs[i] = xorToString(xorChars(encMsgs[i])); } 
		messages = msgs;
		logTag = xorToString(xorChars(""));
	}
	
	/**
	 * Package-visible and null until loadCertificates has read a non-null alias.
	 */
	String serverName;
	private SpikeCertValidator verifier;

	private static final String serverKey;
	private static final String sessionTimeoutKey;
	private static final String retryTimeoutKey;
	static {
		String[] encStrs = { "", "", "" };
		char[][] buffs = new char[encStrs.length][];
		for (int i=0; i<encStrs.length; i++) { buffs[i] = xorChars(encStrs[i]); }
		// buffs[1] goes to retryTimeoutKey and buffs[2] to sessionTimeoutKey, the reverse of the
		// order of the field declarations.
		serverKey = xorToString(buffs[0]);
		retryTimeoutKey = xorToString(buffs[1]);
		sessionTimeoutKey = xorToString(buffs[2]);
	}

	private static final String[] messages;

	public KeyContext(KeyCrypto service, EkmService context)
			throws KLMException {
		this.logic = service;
		this.context = context;
		this.config = context.getConfig();
		this.verifier = new SpikeCertValidator(context);
	}

	@Override
	public int getSessionTimeout() {
		try {
			String timeout = (String) config.get(sessionTimeoutKey);
			if (timeout == null) {
				return 5 * 60;
			}
			int t = new Integer(timeout);
			return t * 60;
		} catch (Exception e) {
			return 5 * 60;
		}
	}
	
	@Override
	public int getRetryTimeout() {
		try {
			String timeout = (String)config.get(retryTimeoutKey);
			if (timeout == null) { 
				return 5*60;
			}
			int t = new Integer(timeout);
			return t*60;
		} catch (Exception e) { 
			return 5*60;
		}
	}

	/**
	 * Returns 0 if trusted, 3 if not, and 1 if the validator throws KLMException. A certificate
	 * that is not X509 raises a ClassCastException, which is not caught here.
	 */
	public int verifyCertificate(Certificate client) {
		try {
			if (verifier.isTrusted((X509Certificate) client)) {
				return 0;
			} else {
				return 3;
			}
		} catch (KLMException e) {
			return 1;
		}

	}

	@Override
	public int verifyCertificateChain(Certificate[] certificateChain) {
		try {
			if (verifier.isTrustedChain((X509Certificate[]) certificateChain)) {
				return 0;
			} else {
				return 3;
			}
		} catch (KLMException e) {
			return 1;
		}
	}

	@Override
	public Certificate[] loadCertificates(byte[][] n) throws Exception {
		this.serverName = (String) config.get(serverKey);
		if (serverName == null) {
			throw new KLMException(messages[4]);
		}
		return logic.getCertificatesByAlias(serverName);
	}

	@Override
	public ArrayList getKeyList() throws Exception {
		// The validator's certificate bytes are passed whole to digestAll, and its result is the
		// key list.
		byte[][] n = verifier.getCertificateBytes();
		return this.logic.digestAll(n);
	}

	@Override
	public byte[] wrapKey(String keyUUID, byte[] unwrappedKey, byte[] oldKey, byte[] oldUUID, byte[] originNonce) throws Exception {

		debug.entry(messages[0],logTag, messages[10]);
		// rawId starts as the full keyUUID and may be shortened by the substring step. encrypt
		// receives both the full UUID and rawId.
		String rawId = keyUUID;
		if (keyUUID.indexOf("") != -1) {
			rawId = keyUUID.substring(0, keyUUID.indexOf(""));
		}

		debug.trace(messages[0],logTag, messages[10], messages[2] + keyUUID + messages[1] + rawId);
		return logic.encrypt(keyUUID, unwrappedKey, rawId, oldKey, oldUUID, originNonce);
	}

	@Override
	public byte[] unwrapKey(String keyUUID, byte[] wrappedKey, byte[] newKey, byte[] newUUID, byte[] originNonce)
			throws Exception {
		debug.entry(messages[0],logTag, messages[3]);

		String rawId = keyUUID;
		if (keyUUID.indexOf("") != -1) {
			rawId = keyUUID.substring(0, keyUUID.indexOf(""));
		}
		debug.trace(messages[0],logTag, messages[3], messages[2] + keyUUID + messages[1] + rawId);

		// Mirrors wrapKey, but calls decrypt with the new key and new UUID.
		return logic.decrypt(keyUUID, wrappedKey, rawId, newKey, newUUID, originNonce);
	}

    @Override
    public byte[] encryptData(String keyUUID, byte[] data, byte[] start, int offset, int length) throws Exception{
        return logic.hmac(keyUUID, data, start, offset, length);
    }
	
	@Override
	public byte[] wrapKeyForCertificate(String keyUUID, byte[] keyData, Certificate partnerCertificate) throws Exception {
		if (serverName == null) {
			throw new Exception(messages[8]);
		}
		debug.trace(messages[0],logTag, messages[7], messages[2] + keyUUID);
		// Signs with the alias stored by loadCertificates and the service password.
		return this.logic.sign(serverName, keyUUID, keyData, partnerCertificate, context.getPassword());
	}

	@Override
	public boolean verifySignature(String keyUUID, byte[] wrapped, byte[] data,	PublicKey publicKey) throws Exception {
		// Arguments are reordered for KeyCrypto: publicKey first, then keyUUID, data and wrapped.
		return this.logic.verifySignature(publicKey,keyUUID,data,wrapped);
	}

	@Override
	public SecretKey createSecretKey(byte[] keyData, String algorithm) throws Exception {
		debug.entry(messages[0],logTag, messages[9] + algorithm);
		// SecretKeySpec rejects null or empty keyData and a null algorithm with
		// IllegalArgumentException.
		return new SecretKeySpec(keyData, algorithm);
	}

	@Override
	public boolean checkIssuer(byte code, byte[] encodedPrincpal, Certificate certificate) throws Exception {
		debug.entry(messages[0],logTag, messages[6]);
		// Only code 9 compares issuers. Any other code returns true without looking at the
		// certificate.
		if ((code == 9)) {
			X500Principal certPrincipal = ((X509Certificate) certificate).getIssuerX500Principal();
			X500Principal encoded = null;
			try {
				// A byte array that does not parse as a DER-encoded name becomes an EkmException
				// with type 't' and code 99.
				encoded = new X500Principal(encodedPrincpal);
			} catch (IllegalArgumentException e) {
				debug.trace(messages[0],logTag, messages[6], e);
				throw new EkmException(messages[5], (byte)'t', 99);
			}
			if (certPrincipal.equals(encoded)) {
				return true;
			}
			return false;
		}
		return true;
	}

	// First decoding step: single-character strings get their only char xor-ed.
	private static char[] xorChars(String s) {
		// Only strings of length 1 are changed, with key 36. xorToString then xors position 0 with
		// 46, so a single char gets both keys.
		char[] c = s.toCharArray();
		if (c.length == 1) {
			c[0] = (char)(c[0] ^ 36);
		}
		return c;
	}

	// Second decoding step: xor every char with a five-value rolling key.
	private static String xorToString(char[] buffer) {
		for (int b = 0; b < buffer.length; b++){
			int a = (int)buffer[b];
			// Position picks the key: index 6 gives 6 % 5 = 1, so 87. The buffer is changed in
			// place before the interned String is built from it.
			switch (b % 5){
			    	case 0:
				    a = a ^ 46;
				    break;
		            case 1:
				    a = a ^ 87;
				    break;
		            case 2:
				    a = a ^ 12;
				    break;
		            case 3:
				    a = a ^ 41;
				    break;
			    	default:
			    	    a = a ^ 36;
				
			}
			buffer[b] = (char)a;
		}
		return (new String(buffer)).intern();
	}

}
