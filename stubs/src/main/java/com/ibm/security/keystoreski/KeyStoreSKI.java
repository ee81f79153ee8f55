// Stand-in for the vendor JDK's com.ibm.security.keystoreski.KeyStoreSKI: the subject-key-identifier
// view of a key store. Its callers only hold it, so it needs no members of its own.
package com.ibm.security.keystoreski;

public class KeyStoreSKI {
}
