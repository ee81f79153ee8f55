package com.ibm.tklm.kmip;

import java.security.cert.Certificate;

/**
 * Who sent a request: the peer's address, host and port, its certificate chain, and the server
 * end that received it.
 */
public class KMIPClientIdentification {

	private String address;
	private String host;
	private int clientPort;
	private Certificate[] certificates;
	private String serverName;
	private String serverPath;
	private int serverPort;

	public KMIPClientIdentification() {
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setClientPort(int clientPort) {
		this.clientPort = clientPort;
	}

	/**
	 * The peer's chain, its own certificate first; null when the client sent none.
	 */
	public Certificate[] getCertificates() {
		return certificates;
	}

	public void setCertificates(Certificate[] certificates) {
		this.certificates = certificates;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
}
