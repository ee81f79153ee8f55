package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.Collection;

/**
 * The server's certificate operations.
 */
public interface CertificateOperationService {

	/** The certificates of the template's alias and device type, where it sets them. */
	public Collection<KLMCertificate> listAllCertificates(KLMCertificate template) throws KLMException;

	/** The certificates of the template's alias, device type, trust and state, where it sets them. */
	public Collection<KLMCertificate> searchCertificates(KLMUserSession session, KLMCertificate template)
			throws KLMException;

	/** Stores the device type of the certificate of the same UUID. */
	public void setDeviceType(KLMUserSession session, KLMCertificate certificate) throws KLMException;
}
