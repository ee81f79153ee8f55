package com.ibm.tklm.common.ksinterface;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The key server's configuration updates.
 */
public abstract class KSConfigInterface {
	private static final String IMPLEMENTATION = "com.ibm.tklm.keyserver.api.KSConfigInterfaceImpl";

	private static KSConfigInterface instance;

	/** The key server's implementation, made on the first call. */
	public static synchronized KSConfigInterface getInstance() throws KLMException {
		if (instance == null)
			instance = (KSConfigInterface) KSInterfaceFactory.create(IMPLEMENTATION);
		return instance;
	}
}
