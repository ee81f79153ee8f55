package com.ibm.tklm.common.vobjects;

import java.util.Collection;

/**
 * A certificate template.
 */
public class KLMCertificateTemplate extends KLMTemplate {

	public KLMCertificateTemplate(int activationDays, int expirationDays, int compromisedDays, int retirementDays,
			Collection policyIds, String applicationName) {
		super(activationDays, expirationDays, compromisedDays, retirementDays, policyIds, applicationName);
	}
}
