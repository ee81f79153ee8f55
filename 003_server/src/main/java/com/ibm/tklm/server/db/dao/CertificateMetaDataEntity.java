package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.db.daokmip.KmipCertificateEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stored certificates by key store and device type (KMT_CERT, KMT_CERTSTR_RN), written
 * through the KMIP certificate entity.
 */
public class CertificateMetaDataEntity {
	private final static String CLASS_NAME = CertificateMetaDataEntity.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();

	private static CertificateMetaDataEntity theInstance = null;

	private CertificateMetaDataEntity() {}

	public static synchronized CertificateMetaDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new CertificateMetaDataEntity();
		}
		return theInstance;
	}

	/** Stores the certificate, which is given a UUID when it has none. */
	public void create(KLMCertificate certificate) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "create(KLMCertificate)", new Object[] {certificate.getAlias()});
		KmipCertificateEntity.getInstance().create(certificate);
		debug.exit("klmstoreapi", CLASS_NAME, "create(KLMCertificate)", certificate.getUUID());
	}

	/**
	 * The certificates in the named key store; of the key store with this UUID and of this
	 * device type unless the UUID is null and the device type -1.
	 */
	public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName, String keyStoreUuid, int deviceType)
			throws TklmDataStoreException {
		List<Object> params = new ArrayList<Object>();
		return lookup(EntityUtils.queryStrings("SELECT DISTINCT UUID FROM KMT_CERTSTR_RN WHERE "
				+ KeyMetaDataEntity.inKeyStore(params, keyStoreName, keyStoreUuid, deviceType), params.toArray()));
	}

	/** The certificates of the template's device type. */
	public Collection<KLMCertificate> searchCertificateByTemplate(KLMCertificate template) throws TklmDataStoreException {
		return lookup(EntityUtils.queryStrings("SELECT DISTINCT UUID FROM KMT_CERTSTR_RN WHERE DEVICE_TYPE_ID = ?",
				template.getDeviceType()));
	}

	/** Sets the device type of the stored certificate to that of the given one, which carries the version read. */
	public void update(String uuid, KLMCertificate certificate) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "update(String, KLMCertificate)", new Object[] {uuid, certificate.getDeviceType()});
		EntityUtils.updateDeviceType("KMT_CERT", "KMT_CERTSTR_RN", uuid, certificate);
		debug.exit("klmstoreapi", CLASS_NAME, "update(String, KLMCertificate)");
	}

	private static List<KLMCertificate> lookup(List<String> uuids) throws TklmDataStoreException {
		List<KLMCertificate> certificates = new ArrayList<KLMCertificate>();
		for (String uuid : uuids) {
			certificates.add((KLMCertificate) KmipCertificateEntity.getInstance().lookupByUuid(uuid));
		}
		return certificates;
	}
}
