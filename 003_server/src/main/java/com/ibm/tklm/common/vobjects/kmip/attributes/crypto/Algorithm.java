/*
 * Wraps the algorithm's name as a single-valued attribute of type CRYPTOGRAPHIC_ALGORITHM; the
 * string is kept exactly as passed.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.AttributeValue;

/**
 * The KMIP Cryptographic Algorithm attribute, held by AlgorithmType name.
 */
public class Algorithm extends Attribute {

	public Algorithm(String algorithm) {
		super(Types.CRYPTOGRAPHIC_ALGORITHM, new AttributeValue<String>(algorithm));
	}

	/**
	 * The unchecked cast relies on the constructor having stored an AttributeValue<String> first.
	 */
	@SuppressWarnings("unchecked")
	public AttributeValue<String> getValue() {
		return (AttributeValue<String>) getFirstValue();
	}
}
