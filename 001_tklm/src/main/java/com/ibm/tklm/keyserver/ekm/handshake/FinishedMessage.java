package com.ibm.tklm.keyserver.ekm.handshake;

import java.io.DataOutputStream;

/**
 * The message that ends the handshake, or answers its failure: the version block. Its session number
 * is the local id.
 */
public class FinishedMessage extends HandshakeMessage {

	private static final byte MESSAGE_TYPE = 8;

	private VersionBlock versionBlock;

	public FinishedMessage(EkmSpikeService service, int localId, int policy, int limit, boolean response) {
		super(MESSAGE_TYPE, response);
		count = localId;
	}

	public void setVersionBlock(VersionBlock versionBlock) {
		this.versionBlock = versionBlock;
	}

	protected void writeBlocks(DataOutputStream out) throws Exception {
		writeBlock(out, TAG_VERSION, (byte) 0, versionBlock.toBytes());
	}
}
