/*
 * Sends this side's handshake settings as four blocks, each with block type 0.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * This side's answer to the peer's request: timeouts, capabilities, the algorithms taken and the
 * nonce.
 */
public class HandshakeRequest extends HandshakeMessage {

	private static final byte MESSAGE_TYPE = 3;

	private TimeoutBlock timeoutBlock;

	private int capabilities;

	private AlgorithmList algorithmList;

	private NonceBlock nonceBlock;

	public HandshakeRequest(boolean response) {
		super(MESSAGE_TYPE, response);
	}

	public void setTimeoutBlock(TimeoutBlock timeoutBlock) {
		this.timeoutBlock = timeoutBlock;
	}

	public void setCapabilities(int capabilities) {
		this.capabilities = capabilities;
	}

	public void setAlgorithmList(AlgorithmList algorithmList) {
		this.algorithmList = algorithmList;
	}

	public void setNonceBlock(NonceBlock nonceBlock) {
		this.nonceBlock = nonceBlock;
	}

	public NonceBlock getNonceBlock() {
		return nonceBlock;
	}

	/**
	 * The order is timeout, capabilities, algorithms, nonce. Every setter must have been called
	 * before getBytes, since each block reads its field. Capabilities go out as a four-byte
	 * big-endian int, so 5 becomes 00 00 00 05.
	 */
	protected void writeBlocks(DataOutputStream out) throws Exception {
		writeBlock(out, TAG_TIMEOUT, (byte) 0, timeoutBlock.toBytes());
		writeBlock(out, TAG_CAPABILITIES, (byte) 0, ByteBuffer.allocate(4).putInt(capabilities).array());
		writeBlock(out, TAG_ALGORITHMS, (byte) 0, algorithmList.toBytes());
		writeBlock(out, TAG_NONCE, (byte) 0, nonceBlock.getNonce());
	}
}
