package com.ibm.tklm.kmip.encoder;

import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import java.io.IOException;

/**
 * Writes a KMIP item tree in one encoding (TTLV, XML or JSON).
 */
public interface Encoder {

	public byte[] encode(KMIPDataTypeObject dataObject) throws IOException, EncoderException;
}
