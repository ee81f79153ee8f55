package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A block holding the identity a received signed message claims (its issuer block), or the key block of
 * the peer's response.
 */
public class KeyExchangeBlock extends Extension {
}
