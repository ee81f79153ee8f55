package com.ibm.tklm.common.vobjects;

import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A certificate of the server: its material and metadata.
 */
public class KLMCertificate extends KLMManagedObject {
	/** The value of a trusted certificate's trusted flag. */
	public static final Boolean TRUSTED = Boolean.TRUE;

	private X509Certificate certificateMaterial;
	private BigInteger serialNumber;
	private String issuerName;
	private String subjectName;
	private Boolean trusted;
	private int notify;
	private List<Integer> hasPrivateKey;
	private Collection<String> certGroupIDs = new ArrayList<String>();

	public KLMCertificate() {
		setAttribute(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE)));
	}

	public X509Certificate getCertificateMaterial() {
		return certificateMaterial;
	}

	public void setCertificateMaterial(X509Certificate certificateMaterial) {
		this.certificateMaterial = certificateMaterial;
	}

	/** The serial number; null while the certificate is pending. */
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public Boolean getTrusted() {
		return trusted;
	}

	public void setTrusted(Boolean trusted) {
		this.trusted = trusted;
	}

	public int getNotify() {
		return notify;
	}

	public void setNotify(int notify) {
		this.notify = notify;
	}

	/** The codes of the places a private key of this certificate is held. */
	public List<Integer> getHasPrivateKey() {
		return hasPrivateKey;
	}

	public String getHasPrivateKeyString(Integer code) {
		return String.valueOf(code);
	}

	public Collection<String> getCertGroupIDs() {
		return certGroupIDs;
	}

	public void setDigitalSignatureAlgorithm(String algorithm) {
		setAttribute(new DigitalSignatureAlgorithm(algorithm));
	}

	public DigitalSignatureAlgorithm getDigitalSignatureAlgorithm2() {
		return (DigitalSignatureAlgorithm) getAttribute(Types.DIGITAL_SIGNATURE_ALGORITHM);
	}

	/** @param length the length of the encoded certificate in bytes */
	public void setCertificateLength(int length) {
		setAttribute(new CertificateLength(length));
	}

	public CertificateLength getCertificateLength2() {
		return (CertificateLength) getAttribute(Types.CERTIFICATE_LENGTH);
	}

	public Type getCertificateType() {
		return (Type) getAttribute(Types.CERTIFICATE_TYPE);
	}

	public Issuer getIssuer() {
		return (Issuer) getAttribute(Types.CERTIFICATE_ISSUER);
	}

	public Subject getSubject() {
		return (Subject) getAttribute(Types.CERTIFICATE_SUBJECT);
	}
}
