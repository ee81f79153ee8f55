package com.ibm.tklm.kmip;

import java.util.Properties;

/**
 * Server side of KMIP: answers a parsed request message with a response message.
 */
public interface KMIPDispatcherInterface {

	public void init(Properties props) throws Exception;

	public KMIPMessage process(KMIPMessage message, KMIPClientIdentification client) throws Exception;
}
