package com.ibm.tklm.keyserver.ekm.keygroups;

import java.security.Key;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A key that the key server serves, as KeyGroupManager finds it: the key with its certificate,
 * the alias asked for and the alias it was found under, whether it is good to serve, when it
 * was served and the world wide name its alias names.
 */
public class KeyElement {

	private Provider provider;

	private X509Certificate certificate;

	private Certificate[] certificateChain;

	private String alias;

	private boolean certificateEntry;

	private Key key;

	private boolean hardwareKey;

	private boolean goodKey;

	private Date timeServed;

	private String keyAlias;

	private String wwnKey;

	public KeyElement(Provider provider, X509Certificate certificate, Certificate[] certificateChain,
			String alias, boolean certificateEntry, Key key, boolean hardwareKey, boolean goodKey,
			Date timeServed, String keyAlias, String wwnKey) {
		this.provider = provider;
		this.certificate = certificate;
		this.certificateChain = certificateChain;
		this.alias = alias;
		this.certificateEntry = certificateEntry;
		this.key = key;
		this.hardwareKey = hardwareKey;
		this.goodKey = goodKey;
		this.timeServed = timeServed;
		this.keyAlias = keyAlias;
		this.wwnKey = wwnKey;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public Key getKey() {
		return key;
	}

	/** The alias asked for. */
	public String getAlias() {
		return alias;
	}
}
