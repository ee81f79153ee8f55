/*
 * Describes one key store as a mutable bean. It holds the store's identifier, type, location,
 * owning user and password. There is no logic beyond a short toString.
 */
package com.ibm.tklm.common.vobjects;

/**
 * A key store known to the server: its identifier, type, location, owner and password.
 */
public class KLMKeyStore {
	private String keyStoreUuid;
	private String keyStoreType;
	private String keyStoreLocation;
	private String userId;
	/**
	 * The password array is held by reference, never copied.
	 */
	private char[] keyStorePwd;

	public String getKeyStoreUuid() {
		return keyStoreUuid;
	}

	public void setKeyStoreUuid(String keyStoreUuid) {
		this.keyStoreUuid = keyStoreUuid;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public String getKeyStoreLocation() {
		return keyStoreLocation;
	}

	public void setKeyStoreLocation(String keyStoreLocation) {
		this.keyStoreLocation = keyStoreLocation;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns the stored array itself, so clearing it also clears this object's password.
	 */
	public char[] getKeyStorePwd() {
		return keyStorePwd;
	}

	public void setKeyStorePwd(char[] keyStorePwd) {
		this.keyStorePwd = keyStorePwd;
	}

	/**
	 * Leaves out the user id and the password.
	 */
	public String toString() {
		return keyStoreUuid + " " + keyStoreType + " " + keyStoreLocation;
	}
}
