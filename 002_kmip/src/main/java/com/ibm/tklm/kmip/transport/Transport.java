package com.ibm.tklm.kmip.transport;

import com.ibm.tklm.kmip.proxy.KMIPProxyException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Carries an encoded request to the KMIP server and hands back the stream of its answer.
 */
public interface Transport {

	public InputStream invokeStream(byte[] request) throws IOException, KMIPProxyException;

	public void close() throws IOException;
}
