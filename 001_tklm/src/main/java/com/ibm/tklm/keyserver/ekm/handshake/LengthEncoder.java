/*
 * Reads a signed message from the bytes at the offset, and readBlock stores each block by its tag.
 * Issuer, peer and signature blocks keep only the last one seen, while certificate blocks collect
 * in the order they arrive. The getters return what was read, or null for a block that never came.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import java.util.ArrayList;

/**
 * The peer's signed message, in the form SignedResponse writes: its issuer block (the key-exchange
 * block here), whom it answers, its certificates and its signature.
 */
public class LengthEncoder extends HandshakeMessage {

	private KeyExchangeBlock keyExchangeBlock;

	private PeerInfo peerInfo;

	/**
	 * Created on the first certificate block, so a message with none leaves it null and
	 * getCertificateBlocks returns null, not an empty array.
	 */
	private ArrayList certificateBlocks;

	private SignatureBlock signatureBlock;

	public LengthEncoder(EkmSpikeService verifier, byte[] bytes, int offset, int localId, int policy, int limit)
			throws Exception {
		parse(bytes, offset);
	}

	protected void readBlock(byte tag, byte type, byte[] value) throws Exception {
		// Tags not listed here are passed over without error; the issuer block is read as a
		// KeyExchangeBlock.
		switch (tag) {
		case TAG_ISSUER:
			keyExchangeBlock = fill(new KeyExchangeBlock(), type, value);
			break;
		case TAG_PEER:
			peerInfo = new PeerInfo(value);
			break;
		case TAG_CERTIFICATE:
			if (certificateBlocks == null) {
				certificateBlocks = new ArrayList();
			}
			certificateBlocks.add(fill(new CertificateBlock(), type, value));
			break;
		case TAG_SIGNATURE:
			signatureBlock = fill(new SignatureBlock(), type, value);
			break;
		}
	}

	public KeyExchangeBlock getKeyExchangeBlock() {
		return keyExchangeBlock;
	}

	public PeerInfo getPeerInfo() {
		return peerInfo;
	}

	public CertificateBlock[] getCertificateBlocks() {
		return certificateBlocks == null ? null
				: (CertificateBlock[]) certificateBlocks.toArray(new CertificateBlock[certificateBlocks.size()]);
	}

	public SignatureBlock getSignatureBlock() {
		return signatureBlock;
	}
}
