/*
 * Maps certificate objects to and from rows of KMT_CERT for KmipEntity, which supplies the UUID,
 * the common columns, the attribute rows and the key-store relation rows. getColumns and getValues
 * must list their entries in the same order, because KmipEntity pairs the column names with the
 * values one by one when inserting. newObject reads the same columns back by name. The certificate
 * goes in as DER bytes from getEncoded and comes back through an X.509 CertificateFactory.
 * Encoding or parsing failures are rethrown as SQLException, so the caller's handler reports them
 * as data store errors.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stored certificates, in KMT_CERT with their key stores and device type in KMT_CERTSTR_RN.
 * The certificate is stored in its DER encoding.
 */
public class KmipCertificateEntity extends KmipEntity {
	static final String TABLE = "KMT_CERT";
	static final String PREFIX = "CERTIFICATE";

	/**
	 * Created lazily by getInstance. The method is synchronized, so concurrent first calls still
	 * build only one instance.
	 */
	private static KmipCertificateEntity theInstance = null;

	private KmipCertificateEntity() {
		// Because a relation table is given, KmipEntity writes, reads and deletes key-store rows
		// for certificates.
		super(TABLE, PREFIX, "KMT_CERTSTR_RN");
	}

	public static synchronized KmipCertificateEntity getInstance() {
		if (theInstance == null) {
			theInstance = new KmipCertificateEntity();
		}
		return theInstance;
	}

	protected String[] getColumns() {
		List<String> columns = new ArrayList<String>(Arrays.asList(MANAGED_COLUMNS));
		// The position of each name here must match its value in getValues.
		columns.addAll(Arrays.asList("SERIAL_NUMBER", "ISSUER_NAME", "SUBJECT_NAME", "TRUSTED", "NOTIFY", "CERT_MATERIAL"));
		return columns.toArray(new String[columns.size()]);
	}

	protected Object[] getValues(KMIPObject object) throws SQLException {
		KLMCertificate certificate = (KLMCertificate) object;
		List<Object> values = new ArrayList<Object>(Arrays.asList(getManagedValues(certificate)));
		try {
			// The serial number is stored as decimal text: serial 255 becomes "255", and newObject
			// turns it back into a BigInteger.
			values.addAll(Arrays.asList(certificate.getSerialNumber() == null ? null : certificate.getSerialNumber().toString(),
					certificate.getIssuerName(), certificate.getSubjectName(), certificate.getTrusted(), certificate.getNotify(),
					certificate.getCertificateMaterial() == null ? null : certificate.getCertificateMaterial().getEncoded()));
		} catch (GeneralSecurityException e) {
			throw new SQLException(e);
		}
		return values.toArray();
	}

	protected KMIPObject newObject(ResultSet rs) throws SQLException {
		KLMCertificate certificate = new KLMCertificate();
		readManaged(rs, certificate);
		certificate.setSerialNumber(rs.getString("SERIAL_NUMBER") == null ? null : new BigInteger(rs.getString("SERIAL_NUMBER")));
		certificate.setIssuerName(rs.getString("ISSUER_NAME"));
		certificate.setSubjectName(rs.getString("SUBJECT_NAME"));
		// getObject keeps a NULL as null instead of turning it into false.
		certificate.setTrusted((Boolean) rs.getObject("TRUSTED"));
		// getInt gives 0 for a NULL column.
		certificate.setNotify(rs.getInt("NOTIFY"));
		// A NULL column leaves the certificate without material, and no parsing is attempted.
		byte[] encoded = rs.getBytes("CERT_MATERIAL");
		if (encoded != null) {
			try {
				certificate.setCertificateMaterial((X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(encoded)));
			} catch (GeneralSecurityException e) {
				throw new SQLException(e);
			}
		}
		return certificate;
	}
}
