package com.ibm.tklm.common.vobjects;

import java.security.cert.X509Certificate;

/**
 * A certificate a client presented, waiting to be accepted.
 */
public class KLMClientCertificate {
	private X509Certificate certificateMaterial;
	private int deviceType = -1;

	public X509Certificate getCertificateMaterial() {
		return certificateMaterial;
	}

	public void setCertificateMaterial(X509Certificate certificateMaterial) {
		this.certificateMaterial = certificateMaterial;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
}
