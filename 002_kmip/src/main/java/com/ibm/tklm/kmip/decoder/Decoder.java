package com.ibm.tklm.kmip.decoder;

import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one KMIP item tree in one encoding (TTLV, XML or JSON) from a stream.
 */
public interface Decoder {

	public KMIPDataTypeObject decode(InputStream input) throws IOException, DecoderException;
}
