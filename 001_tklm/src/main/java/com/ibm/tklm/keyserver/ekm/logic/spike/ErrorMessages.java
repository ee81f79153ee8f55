package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.nls.PropertyResource;

/* The messages of the errors the newer protocol reports. */
class ErrorMessages {

	private static final PropertyResource bundle = new PropertyResource(ErrorMessages.class.getName());

	private ErrorMessages() {
	}

	static PropertyResource getBundle() {
		return bundle;
	}

	static PropertyResource getInstance() {
		return bundle;
	}
}
