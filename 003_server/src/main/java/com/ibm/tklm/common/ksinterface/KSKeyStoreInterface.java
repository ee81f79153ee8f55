/*
 * Gives the key server's named key stores as key, certificate and alias lookups by key store name
 * and alias. getInstance makes the single implementation by reflection from a fixed class name on
 * the first call, turning any failure into a KLMException, and reuses it afterwards.
 * TKLMKeyManager and TKLMTrustManager read keys, chains and certificate entries through it.
 */
package com.ibm.tklm.common.ksinterface;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The key server's access to the entries of its key stores, by key store name and alias.
 */
public abstract class KSKeyStoreInterface {
	private static final String IMPLEMENTATION = "com.ibm.tklm.keyserver.api.KSKeyStoreInterfaceImpl";

	private static KSKeyStoreInterface instance;

	/** The key server's implementation, made on the first call. */
	public static synchronized KSKeyStoreInterface getInstance() throws KLMException {
		// The instance is set only on success, so a failed creation is tried again on the next
		// call.
		if (instance == null)
			instance = (KSKeyStoreInterface) KSInterfaceFactory.create(IMPLEMENTATION);
		return instance;
	}

	public abstract KLMKey getKeyEntry(String keyStoreName, String aliasName, char[] password) throws KLMException;

	public abstract void setKeyEntry(String keyStoreName, KLMKey key, char[] password, KLMCertificate[] keyChain,
			boolean storeIt) throws IOException, KLMException;

	public abstract void changePassword(String keyStoreName, char[] oldPassword, char[] newPassword)
			throws KLMException;

	/**
	 * TKLMTrustManager walks these aliases and keeps only those for which isCertificateEntry is
	 * true.
	 */
	public abstract Enumeration<String> getAliases(String keyStoreName) throws KLMException;

	public abstract boolean isCertificateEntry(String keyStoreName, String aliasName) throws KLMException;

	public abstract KLMCertificate getCertEntry(String keyStoreName, String aliasName) throws KLMException;

	public abstract KLMCertificate[] getCertificateChain(String keyStoreName, String aliasName) throws KLMException;
}
