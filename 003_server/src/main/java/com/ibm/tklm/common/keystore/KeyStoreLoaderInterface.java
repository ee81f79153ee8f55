package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.exception.KLMException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Loads the key and trust managers of the server's TLS listeners, by listener id.
 */
public interface KeyStoreLoaderInterface {

	KeyManager[] loadKeyManagers(String id, char[] password) throws KLMException;

	TrustManager[] loadTrustManagers(String id) throws KLMException;
}
