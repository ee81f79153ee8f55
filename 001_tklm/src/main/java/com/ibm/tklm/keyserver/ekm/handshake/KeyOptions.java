/*
 * Holds the state of one handshake as it is learned: the defaults and the key server's services
 * from the constructor, the peer's choices and nonce through setters, and the secrets that
 * completeResponse derives. Getters expose these under the names the handshake asks for, so
 * several getters return the same field and some return fixed zeros. A field read by a getter must
 * be set first, because the getters do not check for null.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.crypto.provider.ECPrivateKey;
import com.ibm.crypto.provider.ECPublicKey;

import java.math.BigInteger;

/**
 * The settings of one handshake: what this side starts with, what the peer chose, and the secret and
 * keys made from them. The PRF is the HMAC of the chosen hash, through the key server's services.
 */
public class KeyOptions implements KeyParams {

	/**
	 * Source of the version numbers and capabilities; nothing in this class changes them.
	 */
	private SettingsFactory defaults;
	private EkmSpikeService verifier;
	private ECPrivateKey privateKey;
	private ECPublicKey publicKey;
	private BigInteger privateValue;
	private AlgorithmList hashList;
	private KeyRecordTypeMinusSeven signingAlgorithm;
	private KeyRecordTypeMinusSix verificationAlgorithm;
	private KeyRecord2 keyUsage;
	private int nonceSize;
	private KeyRecord[] options;
	private int flags;
	private int timeout;
	private int sessionLimit;
	private int keyPolicy;
	private int peerInfoId;
	private byte[] serverIdentity;
	private byte[] clientNonce;
	private byte[] salt;
	private byte[] inboundKey;
	private byte[] outboundKey;

	public KeyOptions(SettingsFactory defaults, EkmSpikeService verifier) {
		this.defaults = defaults;
		this.verifier = verifier;
	}

	public EkmSpikeService getVerifier() {
		return verifier;
	}

	public EkmSpikeService getSpikeService() {
		return verifier;
	}

	public int getMajorVersion() {
		return defaults.getMajorVersion();
	}

	public int getMinorVersion() {
		return defaults.getMinorVersion();
	}

	public int getCapabilities() {
		return defaults.getCapabilities();
	}

	public void setPrivateKey(ECPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setPublicKey(ECPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Taken from the public key's curve parameters, so setPublicKey must come first.
	 */
	public BigInteger getCurveOrder() {
		return publicKey.getParams().getOrder();
	}

	public void setPrivateValue(BigInteger privateValue) {
		this.privateValue = privateValue;
	}

	public void setSupportedHashes(AlgorithmList hashList) {
		this.hashList = hashList;
	}

	public AlgorithmList getHashList() {
		return hashList;
	}

	public void setSignatureAlgorithm(KeyRecordTypeMinusSeven signingAlgorithm) {
		this.signingAlgorithm = signingAlgorithm;
	}

	public KeyRecordTypeMinusSeven getSigningAlgorithm() {
		return signingAlgorithm;
	}

	public void setVerifyAlgorithm(KeyRecordTypeMinusSix verificationAlgorithm) {
		this.verificationAlgorithm = verificationAlgorithm;
	}

	public KeyRecordTypeMinusSix getVerificationAlgorithm() {
		return verificationAlgorithm;
	}

	public void setKeyUsage(KeyRecord2 keyUsage) {
		this.keyUsage = keyUsage;
	}

	public void setNonceSize(int nonceSize) {
		this.nonceSize = nonceSize;
	}

	public int getNonceLength() {
		return nonceSize;
	}

	public void setOptions(KeyRecord[] options) {
		this.options = options;
	}

	/**
	 * The records taken besides the hashes: cipher, MAC, key usage and the two signature algorithms.
	 */
	public KeyRecord[] getAlgorithmList() {
		// Reads options[0] and options[1], so setOptions needs at least two records, cipher then
		// MAC as KeyContext.getOptions gives them. Null members are kept as they are.
		return new KeyRecord[] { options[0], options[1], keyUsage, signingAlgorithm, verificationAlgorithm };
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setSessionLimit(int sessionLimit) {
		this.sessionLimit = sessionLimit;
	}

	public int getSessionLimit() {
		return sessionLimit;
	}

	/**
	 * getLimit, getSessionLimit and getOutboundLimit all give the one session limit.
	 */
	public int getLimit() {
		return sessionLimit;
	}

	public int getOutboundLimit() {
		return sessionLimit;
	}

	public void setKeyPolicy(int keyPolicy) {
		this.keyPolicy = keyPolicy;
	}

	/**
	 * getPolicy and getOutboundPolicy both give the key policy.
	 */
	public int getPolicy() {
		return keyPolicy;
	}

	public int getOutboundPolicy() {
		return keyPolicy;
	}

	public void setPeerInfoId(int peerInfoId) {
		this.peerInfoId = peerInfoId;
	}

	public int getLocalId() {
		return peerInfoId;
	}

	public void setServerIdentity(byte[] serverIdentity) {
		this.serverIdentity = serverIdentity;
	}

	public byte[] getServerIdentity() {
		return serverIdentity;
	}

	public void setClientNonce(byte[] clientNonce) {
		this.clientNonce = clientNonce;
	}

	public byte[] getClientNonce() {
		return clientNonce;
	}

	/**
	 * The peer's response is in: the session secret is the PRF of the server identity keyed by the
	 * client nonce; the keys that protect the peer's and this side's identity follow from it.
	 */
	public void completeResponse() throws Exception {
		// The salt must be made first, because both keys are keyed by it. The two keys differ only
		// in the one-byte data: 1 for inbound and 2 for outbound. The client nonce, server
		// identity and hash list must be set beforehand.
		salt = protect(clientNonce, serverIdentity, 0, serverIdentity.length);
		inboundKey = protect(salt, new byte[] { 1 }, 0, 1);
		outboundKey = protect(salt, new byte[] { 2 }, 0, 1);
	}

	public byte[] protect(byte[] key, byte[] data, int offset, int length) throws Exception {
		// The algorithm name comes from the code of the first offered hash, so every derivation
		// here uses that one hash.
		return verifier.encryptData(KeyRecord.nameOf(getAlgorithm().getCode()), key, data, offset, length);
	}

	public byte[] getInboundKey() {
		return inboundKey;
	}

	public byte[] getOutboundKey() {
		return outboundKey;
	}

	public KeyRecordType2 getAlgorithm() {
		// Needs a hash list with at least one hash, which is cast to KeyRecordType2.
		return (KeyRecordType2) hashList.getHashes()[0];
	}

	public KeyRecordType1 getVersion() {
		return (KeyRecordType1) options[0];
	}

	public KeyRecordType3Alt getKeyType() {
		return (KeyRecordType3Alt) options[1];
	}

	/**
	 * The seed parts are the same two values that completeResponse feeds the PRF: the nonce as the
	 * key and the identity as the data.
	 */
	public byte[] getSeedPrefix() {
		return clientNonce;
	}

	public byte[] getSeedSuffix() {
		return serverIdentity;
	}

	public byte[] getSalt() {
		return salt;
	}

	public short getIvLength() {
		return (short) nonceSize;
	}

	/**
	 * Needs setKeyUsage first.
	 */
	public short getKeyLength() {
		return keyUsage.getKeyLengthShort();
	}

	/**
	 * State, mode and trailer are fixed at zero.
	 */
	public int getState() {
		return 0;
	}

	public int getMode() {
		return 0;
	}

	public short getTrailer() {
		return 0;
	}
}
