// Stand-in for the vendor provider's com.ibm.crypto.provider.ECPublicKey: the type of the EC
// public keys that provider's key pair generator makes.
package com.ibm.crypto.provider;

public interface ECPublicKey extends java.security.interfaces.ECPublicKey {
}
