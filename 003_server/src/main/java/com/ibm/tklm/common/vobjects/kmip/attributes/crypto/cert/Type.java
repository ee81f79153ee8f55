package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.AttributeValue;

/**
 * The KMIP Certificate Type attribute, held as its KMIP enumeration value.
 */
public class Type extends Attribute {

	public Type(Integer certificateType) {
		super(Types.CERTIFICATE_TYPE, new AttributeValue<Integer>(certificateType));
	}

	@SuppressWarnings("unchecked")
	public AttributeValue<Integer> getValue() {
		return (AttributeValue<Integer>) getFirstValue();
	}
}
