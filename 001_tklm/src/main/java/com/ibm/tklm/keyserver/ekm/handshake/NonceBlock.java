package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The nonce this side sends.
 */
public class NonceBlock {

	private byte[] nonce;

	public byte[] getNonce() {
		return nonce;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}
}
