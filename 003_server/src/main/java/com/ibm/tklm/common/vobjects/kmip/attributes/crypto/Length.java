/*
 * Holds a length in bits as a single-valued CRYPTOGRAPHIC_LENGTH attribute and returns it through
 * getValue.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.AttributeValue;

/**
 * The KMIP Cryptographic Length attribute, in bits.
 */
public class Length extends Attribute {

	public Length(Integer length) {
		super(Types.CRYPTOGRAPHIC_LENGTH, new AttributeValue<Integer>(length));
	}

	/**
	 * The unchecked cast relies on the constructor having stored an AttributeValue<Integer> first.
	 */
	@SuppressWarnings("unchecked")
	public AttributeValue<Integer> getValue() {
		return (AttributeValue<Integer>) getFirstValue();
	}
}
