package com.ibm.tklm.keyserver.ekm.handshake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class SignedResponseTest {

	private static <T extends Extension> T block(T block, int type, byte[] value) {
		block.setType((byte) type);
		block.setValue(value);
		return block;
	}

	@Test
	public void signedResponseIsReadBackByTheReceivingSide() throws Exception {
		SignedResponse sent = new SignedResponse(null, 257, 256, 300, true);
		sent.setMajorVersion(2);
		byte[] issuer = new X500Principal("CN=Issuer").getEncoded();
		sent.setIssuerBlock(block(new IssuerBlock(), 9, issuer));
		PeerInfo peer = new PeerInfo();
		peer.setPrefix(new byte[0]);
		peer.setServerIdentity(new byte[] { 1, 2, 3 });
		peer.setClientNonce(new byte[] { 4, 5, 6, 7 });
		sent.setPeerInfo(peer);
		sent.addCertificate(block(new CertificateBlock(), 4, new byte[] { 10, 11 }));
		sent.addCertificate(block(new CertificateBlock(), 4, new byte[] { 12 }));
		sent.setCertificateHashes(block(new Extension(), 4, new byte[20]));
		sent.setSignature(block(new SignatureBlock(), 11, new byte[] { 13, 14, 15 }));
		byte[] bytes = sent.getBytes();

		// the message arrives after other data and is followed by more
		byte[] framed = new byte[bytes.length + 5];
		System.arraycopy(bytes, 0, framed, 3, bytes.length);
		LengthEncoder received = new LengthEncoder(null, framed, 3, 0, 0, 0);

		assertEquals(257, received.getCount());
		assertEquals(bytes.length, received.getLength());
		assertArrayEquals(bytes, received.getBytes());
		assertEquals(9, received.getKeyExchangeBlock().getType());
		assertArrayEquals(issuer, received.getKeyExchangeBlock().getValue());
		assertTrue(received.getPeerInfo().matches(peer));
		CertificateBlock[] certificates = received.getCertificateBlocks();
		assertEquals(2, certificates.length);
		assertEquals(4, certificates[1].getType());
		assertArrayEquals(new byte[] { 12 }, certificates[1].getValue());
		assertEquals(11, received.getSignatureBlock().getType());
		assertArrayEquals(new byte[] { 13, 14, 15 }, received.getSignatureBlock().getValue());
	}
}
