package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A block holding one encoded certificate (type 4: X.509).
 */
public class CertificateBlock extends Extension {
}
