package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A block holding the encoded name the signer is known by (type 9: a distinguished name).
 */
public class IssuerBlock extends Extension {
}
