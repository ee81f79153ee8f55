/*
 * Returns, as a PrivilegedExceptionAction, the collection that certService.listAllCertificates
 * gives for the template certificate, handed back unchanged. Run through
 * AccessController.doPrivileged, a checked exception from the service arrives wrapped in
 * PrivilegedActionException.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.api.CertificateOperationService;

import java.util.Collection;

import java.security.PrivilegedExceptionAction;

/**
 * The certificates of the template's alias.
 */
class CertificateLookupAction implements PrivilegedExceptionAction<Collection<KLMCertificate>> {

	private final CertificateOperationService certService;

	private final KLMCertificate certificate;

	CertificateLookupAction(KeyGroupManager manager, CertificateOperationService certService, KLMCertificate certificate) {
		this.certService = certService;
		this.certificate = certificate;
	}

	@Override
	public Collection<KLMCertificate> run() throws Exception {
		return certService.listAllCertificates(certificate);
	}
}
