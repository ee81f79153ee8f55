/*
 * Calls certService.setDeviceType with a null first argument and the given certificate, as a
 * PrivilegedExceptionAction run through AccessController.doPrivileged. run returns null. A checked
 * exception from the service comes back wrapped in PrivilegedActionException.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.api.CertificateOperationService;

import java.security.PrivilegedExceptionAction;

/**
 * Stores the device type of the certificate (found by its UUID).
 */
class CertificateDeviceTypeAction implements PrivilegedExceptionAction<Object> {

	private final CertificateOperationService certService;

	private final KLMCertificate certificate;

	CertificateDeviceTypeAction(KeyGroupManager manager, CertificateOperationService certService, KLMCertificate certificate) {
		this.certService = certService;
		this.certificate = certificate;
	}

	@Override
	public Object run() throws Exception {
		certService.setDeviceType(null, certificate);
		return null;
	}
}
