/*
 * Represents a response payload that carries a public-key and a private-key unique identifier,
 * plus an optional attribute template for each key. It is built either from caller values or by
 * scanning a slice of parsed data objects by tag. After parsing, checkParsed requires both
 * identifiers. getKMIPDataTypeObjects turns the non-null fields back into data objects for
 * encoding, and toOnelineString renders them for logging.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv11RekeyKeyPairResponse extends KMIPResponsePayload {
	
	private static Logger logger = Logger.getLogger(KMIPv11RekeyKeyPairResponse.class.getName());

	/**
	 * Either identifier may stay null after construction; the getters then return null and
	 * serialization leaves it out.
	 */
	protected KMIPDataTextString uniqueIdentifierPublic;
	protected KMIPDataTextString uniqueIdentifierPrivate;
	protected KMIPTemplateAttribute privateTemplateAttribute;
	protected KMIPTemplateAttribute publicTemplateAttribute;
	
	
	/**
	 * A null identifier leaves its field null. A null or empty attribute list also leaves its
	 * template null, so an empty list produces no template object rather than an empty one.
	 */
	public KMIPv11RekeyKeyPairResponse(String privateKeyUniqueIdentifier,
			String publicKeyUniqueIdentifier,
			ArrayList<KMIPAttribute> privateTemplateAttributes,
			ArrayList<KMIPAttribute> publicTemplateAttributes) throws KMIPException {
		if (privateKeyUniqueIdentifier != null) 
			uniqueIdentifierPrivate = new KMIPDataTextString(4325478, privateKeyUniqueIdentifier);
		if (publicKeyUniqueIdentifier != null) 
			uniqueIdentifierPublic = new KMIPDataTextString(4325487, publicKeyUniqueIdentifier);
		if (privateTemplateAttributes != null && privateTemplateAttributes.size() > 0) {
			privateTemplateAttribute = new KMIPTemplateAttribute(4325477, null, privateTemplateAttributes);
		}
		if (publicTemplateAttributes != null && publicTemplateAttributes.size()>0) {
			publicTemplateAttribute = new KMIPTemplateAttribute(4325486, null, publicTemplateAttributes);
		}
	}
	
	/**
	 * Reads st from index start up to but excluding end; for example, start 3 and end 6 read
	 * elements 3, 4 and 5. Null entries are logged and skipped. Tags not handled here go to
	 * handleUnrecognized, which subclasses may override.
	 */
	public KMIPv11RekeyKeyPairResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> st, int start, int end) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
	  	KMIPDataTypeObject dto;
		int counter = start;
		
		while (counter < end) {
			dto = st.get(counter++);
			if (dto == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			
			int tag = dto.getTag();
			switch (tag) {
			 case 4325478:
				// Each of the four specific tags is stored only when writeValue, given the current
				// field value and the tag, returns true.
				if (writeValue(uniqueIdentifierPrivate, dto.getTag()))
					uniqueIdentifierPrivate = dto.getDataTextString(dto.getTag());
				break;
			 case 4325477:
				if (writeValue(privateTemplateAttribute, dto.getTag()))
					privateTemplateAttribute = new KMIPTemplateAttribute(context, dto.getDataStruct(dto.getTag()));
				break;
			 case 4325487:
				if (writeValue(uniqueIdentifierPublic, dto.getTag()))
					uniqueIdentifierPublic = dto.getDataTextString(dto.getTag());
				break;
			 case 4325486:
				if (writeValue(publicTemplateAttribute, dto.getTag()))
					publicTemplateAttribute = new KMIPTemplateAttribute(context, dto.getDataStruct(dto.getTag()));
				break;
			 // The generic tag fills whichever slot is still empty. For example, a specific
			 // private tag followed by one generic tag sets the public identifier, while a
			 // specific public tag followed by one generic tag sets the private one.
			 case 4325524:
			    // a plain unique identifier fills the public key UID first
				if (uniqueIdentifierPublic == null)
					uniqueIdentifierPublic = dto.getDataTextString(dto.getTag());
				// then the private key UID
				else if (uniqueIdentifierPrivate == null)
					uniqueIdentifierPrivate = dto.getDataTextString(dto.getTag());
				// there is no place for this object
				else
					throw new KMIPException(7, Messages.getString("KMIPRekeyKeyPairResponse.2")); //$NON-NLS-1$
				break;
			 default:
				handleUnrecognized(context, dto);
			}
		}
	}
	
	@Override
	public void checkParsed() throws KMIPException {
		if (uniqueIdentifierPublic == null) {
			throw new KMIPException(7, Messages.getString("KMIPRekeyKeyPairResponse.3")); //$NON-NLS-1$	
		}
		if (uniqueIdentifierPrivate == null) {
			throw new KMIPException(7, Messages.getString("KMIPRekeyKeyPairResponse.4"));	 //$NON-NLS-1$
		}
	}

	public String getPublicKeyUniqueIdentifier() {
		return (uniqueIdentifierPublic == null) ? null : uniqueIdentifierPublic.getValue();
	}
	
	public String getPrivateKeyUniqueIdentifier() {
		return (uniqueIdentifierPrivate == null) ? null : uniqueIdentifierPrivate.getValue();
	}
	
	/**
	 * Returns null rather than an empty array when no template was supplied or parsed.
	 */
	public KMIPAttribute[] getPublicKeyAttributes() throws KMIPException {
		if (publicTemplateAttribute == null)
			return null;
		return publicTemplateAttribute.getAttributes();		
	}
	
	public KMIPAttribute[] getPrivateKeyAttributes() throws KMIPException {
		if (privateTemplateAttribute == null)
			return null;
		return privateTemplateAttribute.getAttributes();		
	}
	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> dtoList = new ArrayList<KMIPDataTypeObject>();

		if (uniqueIdentifierPrivate != null)
			dtoList.add(uniqueIdentifierPrivate);
		if (uniqueIdentifierPublic != null)
			dtoList.add(uniqueIdentifierPublic);
		if (privateTemplateAttribute != null)
			dtoList.add(privateTemplateAttribute.getKMIPDataTypeObject());
		if (publicTemplateAttribute != null)
			dtoList.add(publicTemplateAttribute.getKMIPDataTypeObject());
		
		return dtoList;
	}
	
	@Override
	public int getOperation() {
		return 29;
	}

	@Override
	public String toOnelineString() {
		StringBuilder result = new StringBuilder();
		
		result.append("KMIPRekeyKeyPairResponse"); //$NON-NLS-1$
		result.append(" { "); //$NON-NLS-1$
		// Both identifiers are printed under the same generic tag, public first; the templates are
		// appended only when present.
		result.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifierPublic));
		result.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifierPrivate));

		if (privateTemplateAttribute != null)
			result.append(Utilities.getVariableValueAsString(4325477, privateTemplateAttribute.getKMIPDataTypeObject()));
		if (publicTemplateAttribute != null)
			result.append(Utilities.getVariableValueAsString(4325486, publicTemplateAttribute.getKMIPDataTypeObject()));
		
		result.append(" } "); //$NON-NLS-1$
		
		return result.toString();
	}
}
