package com.ibm.tklm.keyserver.ekm.handshake;

import java.io.DataOutputStream;
import java.util.ArrayList;

/**
 * This side's signed message: the issuer block, whom it answers, the certificates, the hashes of the
 * certificates it trusts, and the signature. Its session number is the local id. LengthEncoder reads
 * the same form.
 */
public class SignedResponse extends HandshakeMessage {

	private static final byte MESSAGE_TYPE = 6;

	private IssuerBlock issuerBlock;

	private PeerInfo peerInfo;

	private ArrayList certificates = new ArrayList();

	private Extension certificateHashes;

	private SignatureBlock signature;

	public SignedResponse(EkmSpikeService service, int localId, int policy, int limit, boolean response) {
		super(MESSAGE_TYPE, response);
		count = localId;
	}

	public void setIssuerBlock(IssuerBlock issuerBlock) {
		this.issuerBlock = issuerBlock;
	}

	public void setPeerInfo(PeerInfo peerInfo) {
		this.peerInfo = peerInfo;
	}

	public void addCertificate(CertificateBlock certificate) {
		certificates.add(certificate);
	}

	public void setCertificateHashes(Extension certificateHashes) {
		this.certificateHashes = certificateHashes;
	}

	public void setSignature(SignatureBlock signature) {
		this.signature = signature;
	}

	protected void writeBlocks(DataOutputStream out) throws Exception {
		writeBlock(out, TAG_ISSUER, issuerBlock);
		writeBlock(out, TAG_PEER, (byte) 0, peerInfo.toBytes());
		for (int index = 0; index < certificates.size(); index++) {
			writeBlock(out, TAG_CERTIFICATE, (CertificateBlock) certificates.get(index));
		}
		writeBlock(out, TAG_EXTENSION, certificateHashes);
		writeBlock(out, TAG_SIGNATURE, signature);
	}
}
