package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.List;

/**
 * The KMIP Certificate Issuer attribute (issuer, serial number, alternative names); it also
 * serves for the X.509 Certificate Identifier, which has the same issuer and serial number.
 */
public class Issuer extends Attribute {

	public static class IssuerValue {
		private final String issuer;
		private final String serialNumber;
		private final List<String> issuerANs;

		public IssuerValue(String issuer, String serialNumber, List<String> issuerANs) {
			this.issuer = issuer;
			this.serialNumber = serialNumber;
			this.issuerANs = issuerANs;
		}

		public String getIssuer() {
			return issuer;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public List<String> getIssuerANs() {
			return issuerANs;
		}

		public String toString() {
			return issuer + " " + serialNumber + (issuerANs == null || issuerANs.isEmpty() ? "" : " " + issuerANs);
		}
	}

	/** @param type CERTIFICATE_ISSUER or X509_CERTIFICATE_IDENTIFIER */
	public Issuer(Types type, IssuerValue value) {
		super(type, value);
	}

	public IssuerValue getValue() {
		return (IssuerValue) getFirstValue();
	}
}
