/*
 * Base type for the value carried inside a credential. Subclasses supply the encoded structure and
 * checkParsed, while this class routes unknown fields to KMIPConfig's unknown-field handling.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

public abstract class KMIPCredentialValue implements KMIPProtocolObject {
	
	public abstract KMIPDataTypeObject getKMIPDataTypeObject();
	
	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject field, String protocolField) throws KMIPException {
		KMIPConfig.getInstance().ignoreUnknownFields(context, field, protocolField);
	}

	protected void handleUnrecognized(ParsingContext context,
			KMIPDataTypeObject field) throws KMIPException {
		this.handleUnrecognized(
				context,
				field,
				KMIPText.getFieldName("KMIPText.FIELD_CREDENTIAL_VALUE"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.tklm.kmip.KMIPProtocolObject#checkInput()
	 */
	@Override
	public void checkInput() throws IllegalArgumentException {
		// checkInput reuses checkParsed and rethrows its KMIPException message as an unchecked
		// IllegalArgumentException.
		try {
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

}
