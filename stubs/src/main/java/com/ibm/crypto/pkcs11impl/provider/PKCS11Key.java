// Stand-in for the vendor PKCS#11 provider's com.ibm.crypto.pkcs11impl.provider.PKCS11Key: a key
// held by a PKCS#11 token, whether it is a token (permanent) object, and the token object itself.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.Key;

import javax.security.auth.Destroyable;

public interface PKCS11Key extends Key {

	boolean getToken();

	Destroyable getObject();
}
