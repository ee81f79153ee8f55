/*
 * Declares what the handshake needs from the key server. KeyOptions reaches it through getVerifier
 * and getSpikeService, and it calls encryptData for every secret it derives.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;

import javax.crypto.SecretKey;

/**
 * The key server's services to the handshake: timeouts, certificates, keys, MACs and signatures.
 */
public interface EkmSpikeService {

	int getSessionTimeout();

	int getRetryTimeout();

	int verifyCertificateChain(Certificate[] certificateChain);

	Certificate[] loadCertificates(byte[][] hashes) throws Exception;

	ArrayList getKeyList() throws Exception;

	/**
	 * Takes the key's UUID together with the previous key and UUID and the origin nonce.
	 */
	byte[] wrapKey(String keyUUID, byte[] unwrappedKey, byte[] oldKey, byte[] oldUUID, byte[] originNonce)
			throws Exception;

	byte[] unwrapKey(String keyUUID, byte[] wrappedKey, byte[] newKey, byte[] newUUID, byte[] originNonce)
			throws Exception;

	/**
	 * KeyOptions.protect passes the name of the first offered hash as the algorithm, then a key
	 * and the slice of data to process, given by offset and length.
	 */
	byte[] encryptData(String algorithm, byte[] key, byte[] data, int offset, int length) throws Exception;

	byte[] wrapKeyForCertificate(String algorithm, byte[] data, Certificate partnerCertificate) throws Exception;

	boolean verifySignature(String algorithm, byte[] data, byte[] signature, PublicKey publicKey) throws Exception;

	SecretKey createSecretKey(byte[] keyData, String algorithm) throws Exception;

	boolean checkIssuer(byte code, byte[] encodedPrincipal, Certificate certificate) throws Exception;
}
