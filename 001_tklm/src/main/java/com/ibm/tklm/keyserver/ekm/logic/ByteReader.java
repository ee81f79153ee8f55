package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

/**
 * The frame of a message: a 4-byte total length, a 4-byte body length and the key material block
 * that follows them. Reads the frame of a received message, or builds the frame of a new one.
 */
public class ByteReader {

	private static final String COMPONENT = "ekm";

	private static final String CLASS_NAME = ByteReader.class.getName();

	private KMSDebug debug = KMSDebug.getInstance();

	/* the 8 length bytes followed by the key material block */
	byte[] header;

	BigInteger bodyLength;

	KeyMaterialBlock keyBlock;

	/* position after the key material block */
	int position;

	/* Reads the frame at the start of a received message. */
	public ByteReader(byte[] message) throws KLMException {
		debug.entry(COMPONENT, CLASS_NAME, "ByteReader");
		byte[] length = new byte[4];
		System.arraycopy(message, 4, length, 0, 4);
		bodyLength = new BigInteger(length);
		keyBlock = new KeyMaterialBlock(message, 8);
		position = 8 + keyBlock.getLength();
		header = new byte[position];
		System.arraycopy(message, 0, header, 0, position);
		debug.exit(COMPONENT, CLASS_NAME, "ByteReader");
	}

	/* Builds the frame of a new message of the given total and body length around the key material block. */
	public ByteReader(KeyMaterialBlock keyBlock, int total, int body) throws KLMException {
		debug.entry(COMPONENT, CLASS_NAME, "ByteReader");
		this.keyBlock = keyBlock;
		bodyLength = BigInteger.valueOf(body);
		position = 8 + keyBlock.getLength();
		header = new byte[position];
		System.arraycopy(RequestHandler.hexToFixedBytes(total, 4), 0, header, 0, 4);
		System.arraycopy(RequestHandler.hexToFixedBytes(body, 4), 0, header, 4, 4);
		System.arraycopy(keyBlock.getEncoded(), 0, header, 8, keyBlock.getLength());
		debug.exit(COMPONENT, CLASS_NAME, "ByteReader");
	}

	public KeyMaterialBlock readKeyBlock() {
		return keyBlock;
	}

	public KeyMaterialBlock getKeyBlock() {
		return keyBlock;
	}

	public int getPosition() {
		return position;
	}

	public int getHeaderLength() {
		return position;
	}

	public BigInteger getBodyLength() {
		return bodyLength;
	}

	public byte[] getHeader() {
		return header;
	}
}
