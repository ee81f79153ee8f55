package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A block holding a signature, typed by its algorithm.
 */
public class SignatureBlock extends Extension {
}
