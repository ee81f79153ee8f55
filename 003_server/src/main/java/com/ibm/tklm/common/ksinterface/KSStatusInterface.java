/*
 * Status queries of the key server, each answering one device family as Properties; the
 * implementation is made by reflection on the first getInstance call and then reused.
 */
package com.ibm.tklm.common.ksinterface;

import com.ibm.tklm.common.exception.KLMException;

import java.util.Properties;

/**
 * The key server's status per device family.
 */
public abstract class KSStatusInterface {
	private static final String IMPLEMENTATION = "com.ibm.tklm.keyserver.api.KSStatusInterfaceImpl";

	private static KSStatusInterface instance;

	/** The key server's implementation, made on the first call. */
	public static synchronized KSStatusInterface getInstance() throws KLMException {
		// A failed creation leaves instance null, so the next call tries again.
		if (instance == null)
			instance = (KSStatusInterface) KSInterfaceFactory.create(IMPLEMENTATION);
		return instance;
	}

	public abstract Properties getJagStatus() throws KLMException;

	public abstract Properties getLTOStatus() throws KLMException;

	public abstract Properties getDS5KStatus() throws KLMException;

	public abstract Properties getDs8kStatus() throws KLMException;
}
