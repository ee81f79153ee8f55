/*
 * Wraps an Operation Policy Name string as a single-valued attribute of type
 * OPERATION_POLICY_NAME, which getValue reads back.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.AttributeValue;

/**
 * The KMIP Operation Policy Name attribute.
 */
public class OperationPolicyName extends Attribute {

	public OperationPolicyName(String policyName) {
		super(Types.OPERATION_POLICY_NAME, new AttributeValue<String>(policyName));
	}

	/**
	 * The unchecked cast relies on the constructor having stored an AttributeValue<String> as the
	 * first value.
	 */
	@SuppressWarnings("unchecked")
	public AttributeValue<String> getValue() {
		return (AttributeValue<String>) getFirstValue();
	}
}
