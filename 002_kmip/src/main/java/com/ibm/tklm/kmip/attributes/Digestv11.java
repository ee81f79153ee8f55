/*
 * Extends Digest with an optional key format type enumeration, requires only the hashing
 * algorithm, and appends the key format type to the encoded structure when it is set.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

public class Digestv11 extends Digest
{
	protected KMIPDataEnumeration keyFormatType;
	
	public Digestv11(Integer hashingAlgorithm, byte[] digestValue, Integer keyFormatType) throws KMIPException {
		super(hashingAlgorithm, digestValue);
		if (keyFormatType != null) {
			this.keyFormatType = new KMIPDataEnumeration(4325442, keyFormatType);
		}
	}
	
	/**
	 * All parsing runs in the Digest constructor, whose loop calls the overridden
	 * handleUnrecognized, so keyFormatType is assigned during the super call. Because that field
	 * has no initializer, its value is kept after the superclass constructor returns.
	 */
	public Digestv11(ParsingContext parsingContext, KMIPDataStruct kmipDataTypeObject) throws KMIPException {
		super(parsingContext, kmipDataTypeObject);
	}

	// The digest value is optional here, only the hashing algorithm is required.
	public void checkAllFields() throws KMIPException {
		if (this.hashingAlgorithm == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HASHING_ALGORITHM"));
	}
	
	/**
	 * Only the key format tag is handled here; every other tag falls back to the Digest handling
	 * with the same parent tag.
	 */
	protected void handleUnrecognized(ParsingContext parsingContext, int parentTag, KMIPDataTypeObject parsedObject) throws KMIPException {
		int tag = parsedObject.getTag();
		switch (tag) {
		case 4325442:
			if (Utilities.writeValue(this.keyFormatType, tag)) 
				this.keyFormatType = parsedObject.getDataEnum(tag);
			break;
		default:
			super.handleUnrecognized(parsingContext, parentTag, parsedObject);
		}
	}
	
	public Integer getKeyFormatType() {
		return this.keyFormatType == null ? null : this.keyFormatType.getValue();
	}
	
	public KMIPDataTypeObject getKMIPData() {
		KMIPDataStruct kmipDataTypeObject = (KMIPDataStruct) super.getKMIPData();

		if (this.keyFormatType != null)
			kmipDataTypeObject.add(this.keyFormatType);
		
		return kmipDataTypeObject;
	}
}
