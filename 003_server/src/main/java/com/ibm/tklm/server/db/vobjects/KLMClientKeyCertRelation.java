package com.ibm.tklm.server.db.vobjects;

/**
 * A certificate a KMIP client uses: the client, the certificate and the hash of the certificate's
 * signature.
 */
public class KLMClientKeyCertRelation {
	private String clientUUID;
	private String keyCertUUID;
	private byte[] keyCertHash;

	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	public String getKeyCertUUID() {
		return keyCertUUID;
	}

	public void setKeyCertUUID(String keyCertUUID) {
		this.keyCertUUID = keyCertUUID;
	}

	public byte[] getKeyCertHash() {
		return keyCertHash;
	}

	public void setKeyCertHash(byte[] keyCertHash) {
		this.keyCertHash = keyCertHash;
	}
}
