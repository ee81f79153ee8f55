// Stand-in for the vendor JDK's com.ibm.security.keystoreski.KeyStoreSKIFactory: makes the
// subject-key-identifier view of a key store.
package com.ibm.security.keystoreski;

import java.security.KeyStore;

public class KeyStoreSKIFactory {

	public static KeyStoreSKI newKeyStoreSKI(KeyStore keyStore) {
		return new KeyStoreSKI();
	}
}
