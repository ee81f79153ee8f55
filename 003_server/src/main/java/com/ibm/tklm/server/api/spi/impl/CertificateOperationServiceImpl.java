/*
 * Finds certificates in two steps. It builds a SQL query from the template fields that are set to
 * collect matching UUIDs from KMT_CERT joined to KMT_CERTSTR_RN, then loads each certificate by
 * UUID through KmipCertificateEntity. setDeviceType writes straight into the relationship table.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.db.dao.jdbc.Statements;
import com.ibm.tklm.server.db.daokmip.KmipCertificateEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The certificates of the data store (KMT_CERT, their key stores and device type in KMT_CERTSTR_RN).
 */
public class CertificateOperationServiceImpl implements CertificateOperationService {
	private final static String CLASS_NAME = CertificateOperationServiceImpl.class.getName();

	/**
	 * Passes a null session; searchCertificates never reads the session.
	 */
	public Collection<KLMCertificate> listAllCertificates(KLMCertificate template) throws KLMException {
		return searchCertificates(null, template);
	}

	public Collection<KLMCertificate> searchCertificates(KLMUserSession session, KLMCertificate template)
			throws KLMException {
		// WHERE 1 = 1 lets every filter below be appended as " AND ...". The LEFT JOIN keeps
		// certificates with no KMT_CERTSTR_RN row, and DISTINCT folds a certificate with several
		// relationship rows into one UUID.
		StringBuilder sql = new StringBuilder("SELECT DISTINCT C.UUID FROM KMT_CERT C LEFT JOIN KMT_CERTSTR_RN R ON C.UUID = R.UUID WHERE 1 = 1");
		List<Object> params = new ArrayList<Object>();
		if (template.getAlias() != null) {
			sql.append(" AND C.ALIAS = ?");
			params.add(template.getAlias());
		}
		// -1 means no device-type filter. Once the filter is added, certificates without a
		// relationship row can no longer match.
		if (template.getDeviceType() != -1) {
			sql.append(" AND R.DEVICE_TYPE_ID = ?");
			params.add(template.getDeviceType());
		}
		if (template.getTrusted() != null) {
			sql.append(" AND C.TRUSTED = ?");
			params.add(template.getTrusted());
		}
		if (template.getState() != null) {
			sql.append(" AND C.STATE = ?");
			// The state is bound by its name, not as the state object.
			params.add(template.getStateName());
		}
		List<KLMCertificate> certificates = new ArrayList<KLMCertificate>();
		// Parameters were added in the same order as their placeholders. ORDER BY C.UUID makes the
		// result order stable.
		for (String uuid : Statements.queryStrings(CLASS_NAME, "searchCertificates", sql.append(" ORDER BY C.UUID").toString(),
				params.toArray())) {
			certificates.add((KLMCertificate) KmipCertificateEntity.getInstance().lookupByUuid(uuid));
		}
		return certificates;
	}

	public void setDeviceType(KLMUserSession session, KLMCertificate certificate) throws KLMException {
		// Sets the device type on every relationship row of that UUID. It changes nothing when the
		// UUID has no row.
		Statements.update(CLASS_NAME, "setDeviceType", "UPDATE KMT_CERTSTR_RN SET DEVICE_TYPE_ID = ? WHERE UUID = ?",
				certificate.getDeviceType(), certificate.getUUID());
	}
}
