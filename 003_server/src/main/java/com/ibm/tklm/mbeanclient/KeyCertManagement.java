package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.db.dao.jdbc.Statements;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's certificates as the administration sees them: searched by serial number, device
 * type and trust, and client certificates put aside as pending until an administrator trusts
 * them.
 */
public class KeyCertManagement {
	private static final String CLASS_NAME = KeyCertManagement.class.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();

	private static final String SEARCH_SQL = "SELECT C.UUID FROM KMT_CERT C, KMT_CERTSTR_RN R"
			+ " WHERE C.UUID = R.UUID AND C.SERIAL_NUMBER = ? AND R.DEVICE_TYPE_ID = ? AND C.TRUSTED = ?";

	private static KeyCertManagement instance = null;

	private KeyCertManagement() {
	}

	public static synchronized KeyCertManagement getInstance() {
		if (instance == null) {
			instance = new KeyCertManagement();
		}
		return instance;
	}

	/** The certificates of the criteria's serial number, device type and trust. */
	public List<KLMCertificate> searchCertificates(KLMCertificate criteria) throws KLMException {
		debug.entry("console", CLASS_NAME, "searchCertificates", new Object[] {criteria.getSerialNumber(), criteria.getDeviceType()});
		List<String> uuids = Statements.queryStrings(CLASS_NAME, "searchCertificates", SEARCH_SQL,
				criteria.getSerialNumber() == null ? null : criteria.getSerialNumber().toString(), criteria.getDeviceType(),
				criteria.getTrusted());
		List<KLMCertificate> certificates = new ArrayList<KLMCertificate>();
		for (String uuid : uuids) {
			KMIPObject certificate = ServiceFactory.getKMIPService().get(uuid, null);
			if (certificate != null) {
				certificates.add((KLMCertificate) certificate);
			}
		}
		debug.exit("console", CLASS_NAME, "searchCertificates", certificates.size());
		return certificates;
	}

	/**
	 * Stores the client's certificate as pending: not trusted and, as every pending certificate,
	 * without serial number, unless it is pending already. Returns the UUID of its pending row.
	 */
	public String addPendingClientCert(KLMClientCertificate clientCert) throws KLMException {
		KLMCertificate certificate = new KLMCertificate();
		certificate.setCertificateMaterial(clientCert.getCertificateMaterial());
		certificate.setSubjectName(clientCert.getCertificateMaterial().getSubjectX500Principal().getName());
		certificate.setIssuerName(clientCert.getCertificateMaterial().getIssuerX500Principal().getName());
		certificate.setAlias(certificate.getSubjectName());
		certificate.setDeviceType(clientCert.getDeviceType());
		certificate.setTrusted(Boolean.FALSE);
		for (KLMCertificate pending : ServiceFactory.getCertOperationService().searchCertificates(null, certificate)) {
			if (certificate.getCertificateMaterial().equals(pending.getCertificateMaterial())) {
				debug.trace("console", CLASS_NAME, "addPendingClientCert", pending.getUUID() + " pending already");
				return pending.getUUID();
			}
		}
		ServiceFactory.getKMIPService().add(certificate, null);
		debug.trace("console", CLASS_NAME, "addPendingClientCert", certificate.getUUID() + " " + certificate.getSubjectName());
		return certificate.getUUID();
	}
}
