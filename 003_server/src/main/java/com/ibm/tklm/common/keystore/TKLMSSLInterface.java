package com.ibm.tklm.common.keystore;

/**
 * A TLS listener of the server that can be restarted after a configuration change.
 */
public interface TKLMSSLInterface {

	void refreshAll() throws Exception;
}
