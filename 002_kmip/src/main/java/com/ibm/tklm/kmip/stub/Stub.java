package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.kmip.KMIPClientIdentification;

import java.io.InputStream;

/**
 * Answers one encoded KMIP request read from the stream with the encoded response.
 */
public interface Stub {

	public byte[] process(InputStream is, KMIPClientIdentification client) throws Exception;
}
