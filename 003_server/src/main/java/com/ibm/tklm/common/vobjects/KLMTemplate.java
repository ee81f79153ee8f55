package com.ibm.tklm.common.vobjects;

import java.util.Collection;

/**
 * A template of the server, by name and application. Key and certificate templates also set the
 * life cycle of what is made from them, in days from creation.
 */
public class KLMTemplate {
	private String name;
	private String applicationName;
	private int activationDays;
	private int expirationDays;
	private int compromisedDays;
	private int retirementDays;
	private Collection policyIds;

	public KLMTemplate() {
	}

	/**
	 * @param activationDays days from creation to activation
	 * @param retirementDays days from activation to retirement
	 */
	protected KLMTemplate(int activationDays, int expirationDays, int compromisedDays, int retirementDays,
			Collection policyIds, String applicationName) {
		this.activationDays = activationDays;
		this.expirationDays = expirationDays;
		this.compromisedDays = compromisedDays;
		this.retirementDays = retirementDays;
		this.policyIds = policyIds;
		this.applicationName = applicationName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public int getActivationDays() {
		return activationDays;
	}

	public int getRetirementDays() {
		return retirementDays;
	}
}
