package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.kmip.KMIPDispatcherInterface;

import java.io.IOException;
import java.util.Properties;

/**
 * A KMIP listener over TLS: init opens it, run accepts connections and hands each request to the
 * dispatcher.
 */
public interface KMIPSSLServer extends Runnable {

	public void init(Properties props) throws IOException;

	public void setDispatcher(KMIPDispatcherInterface dispatcher);

	public KMIPDispatcherInterface getDispatcher();

	public void setEncoderClass(Class<?> encoderClass);

	public Class<?> getEncoderClass();

	public void setDecoderClass(Class<?> decoderClass);

	public Class<?> getDecoderClass();

	public void shutdown() throws Exception;
}
