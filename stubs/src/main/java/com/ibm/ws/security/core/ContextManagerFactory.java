// Stand-in for the application server's com.ibm.ws.security.core.ContextManagerFactory: hands out
// the one ContextManager of the process.
package com.ibm.ws.security.core;

public class ContextManagerFactory {

	private static final ContextManager INSTANCE = new ContextManager();

	public static ContextManager getInstance() {
		return INSTANCE;
	}
}
