/*
 * Holds a signature algorithm name as the single value of a DIGITAL_SIGNATURE_ALGORITHM attribute,
 * and getValue reads it back.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.AttributeValue;

/**
 * The KMIP Digital Signature Algorithm attribute.
 */
public class DigitalSignatureAlgorithm extends Attribute {

	public DigitalSignatureAlgorithm(String algorithm) {
		super(Types.DIGITAL_SIGNATURE_ALGORITHM, new AttributeValue<String>(algorithm));
	}

	/**
	 * The unchecked cast relies on the constructor having stored an AttributeValue<String> first.
	 */
	@SuppressWarnings("unchecked")
	public AttributeValue<String> getValue() {
		return (AttributeValue<String>) getFirstValue();
	}
}
