/*
 * Holds a certificate's length in bytes as the single value of a CERTIFICATE_LENGTH attribute.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.AttributeValue;

/**
 * The KMIP Certificate Length attribute, in bytes.
 */
public class CertificateLength extends Attribute {

	public CertificateLength(Integer length) {
		super(Types.CERTIFICATE_LENGTH, new AttributeValue<Integer>(length));
	}

	/**
	 * The unchecked cast relies on the constructor having stored an AttributeValue<Integer> first.
	 */
	@SuppressWarnings("unchecked")
	public AttributeValue<Integer> getValue() {
		return (AttributeValue<Integer>) getFirstValue();
	}
}
