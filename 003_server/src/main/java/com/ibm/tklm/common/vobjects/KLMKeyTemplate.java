/*
 * Adds fixed key size and algorithm, plus a settable key type, to the life-cycle settings that
 * KLMTemplate holds.
 */
package com.ibm.tklm.common.vobjects;

import java.util.Collection;

/**
 * A key template: key size, algorithm and key type besides the life cycle.
 */
public class KLMKeyTemplate extends KLMTemplate {
	/**
	 * Final: set only through the constructor.
	 */
	private final int keysize;
	private final String keyAlg;
	private String keyType;

	/**
	 * The name inherited from KLMTemplate stays unset until setName is called; keyType stays null
	 * until setKeyType.
	 */
	public KLMKeyTemplate(int keysize, String keyAlg, int activationDays, int expirationDays, int compromisedDays,
			int retirementDays, Collection policyIds, String applicationName) {
		super(activationDays, expirationDays, compromisedDays, retirementDays, policyIds, applicationName);
		this.keysize = keysize;
		this.keyAlg = keyAlg;
	}

	public int getKeysize() {
		return keysize;
	}

	public String getKeyAlg() {
		return keyAlg;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
}
