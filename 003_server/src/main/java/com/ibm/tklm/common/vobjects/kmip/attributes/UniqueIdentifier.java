/*
 * Wraps a Unique Identifier string as a single-valued attribute of type UNIQUE_IDENTIFIER, which
 * getValue reads back.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.AttributeValue;

/**
 * The KMIP Unique Identifier attribute.
 */
public class UniqueIdentifier extends Attribute {

	public UniqueIdentifier(String uuid) {
		super(Types.UNIQUE_IDENTIFIER, new AttributeValue<String>(uuid));
	}

	/**
	 * The cast holds because the constructor stored an AttributeValue<String> as the first value.
	 */
	@SuppressWarnings("unchecked")
	public AttributeValue<String> getValue() {
		return (AttributeValue<String>) getFirstValue();
	}
}
