// Stand-in for the vendor provider's com.ibm.crypto.provider.ECPrivateKey: the type of the EC
// private keys that provider's key pair generator makes.
package com.ibm.crypto.provider;

public interface ECPrivateKey extends java.security.interfaces.ECPrivateKey {
}
