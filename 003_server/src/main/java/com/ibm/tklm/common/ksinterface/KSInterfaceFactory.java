package com.ibm.tklm.common.ksinterface;

import com.ibm.tklm.common.exception.KLMException;

import java.lang.reflect.InvocationTargetException;

/**
 * Makes the key server's implementation of an interface of this package, found by class name
 * at run time.
 */
final class KSInterfaceFactory {

	private KSInterfaceFactory() {
	}

	static Object create(String className) throws KLMException {
		try {
			return Class.forName(className).getConstructor().newInstance();
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof KLMException)
				throw (KLMException) e.getCause();
			throw new KLMException(e.getCause());
		} catch (Exception e) {
			throw new KLMException(e);
		}
	}
}
