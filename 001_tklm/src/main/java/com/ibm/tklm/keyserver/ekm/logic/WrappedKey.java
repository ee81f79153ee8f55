package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * The wrapped key of a key block: header 0x10 0x01, a 2-byte length and the DER key cryptogram
 * (EkmKeyContainer), the form KeyBlock reads.
 */
class WrappedKey {

	private static final String COMPONENT = "ekm";

	private static final String CLASS_NAME = WrappedKey.class.getName();

	private KMSDebug debug = KMSDebug.getInstance();

	byte[] encoded;

	/*
	 * A cryptogram of the wrapped key with the key material inline; the identifier of the wrapping
	 * key travels in the header record of the key block's attribute set.
	 */
	WrappedKey(byte[] wrappedKey, int keyType, int wrapType, PrivateKey managerKey, byte[] keyMaterial,
			byte[] wrappingKeyId) throws KLMException {
		debug.entry(COMPONENT, CLASS_NAME, "WrappedKey");
		byte[] body = new EkmKeyContainer(wrappedKey, keyType, wrapType, managerKey, keyMaterial).encode();
		encoded = new byte[2 + 2 + body.length];
		encoded[0] = (byte) 0x10;
		encoded[1] = (byte) 0x01;
		System.arraycopy(RequestHandler.hexToFixedBytes(body.length, 2), 0, encoded, 2, 2);
		System.arraycopy(body, 0, encoded, 4, body.length);
		debug.exit(COMPONENT, CLASS_NAME, "WrappedKey");
	}

	WrappedKey(byte[] data, int offset) throws KLMException {
		debug.entry(COMPONENT, CLASS_NAME, "WrappedKey");
		if (data[offset] != (byte) 0x10 || data[offset + 1] != (byte) 0x01)
			throw new KLMException(2, 1, CLASS_NAME);
		byte[] length = new byte[2];
		System.arraycopy(data, offset + 2, length, 0, 2);
		int bodyLength = new BigInteger(length).intValue();
		if (bodyLength < 0 || bodyLength > data.length - offset - 4)
			throw new KLMException(2, 1, CLASS_NAME);
		new EkmKeyContainer(data, offset + 4, bodyLength);
		encoded = new byte[4 + bodyLength];
		System.arraycopy(data, offset, encoded, 0, encoded.length);
		debug.exit(COMPONENT, CLASS_NAME, "WrappedKey");
	}

	byte[] getEncoded() {
		return encoded;
	}

	int getEncodedLength() {
		return encoded.length;
	}
}
