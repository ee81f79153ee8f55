/*
 * Carries the response payload for operation code 15: a unique identifier plus one attribute
 * object. Parsing walks a slice of decoded objects and converts the attribute structure through an
 * attribute parser obtained from KMIPConfig; checkParsed then demands both fields. For output, the
 * attribute is turned back into its structure via getAttributeStruct, both when building the
 * object list and when printing.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPDeleteAttributeResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPDeleteAttributeResponse.class.getName());
	private KMIPDataTextString uniqueIdentifier;
	private KMIPAttribute attribute;
	
	public KMIPDeleteAttributeResponse(String uniqueIdentifier, KMIPAttribute attribute) throws KMIPException{
		super();
		if (uniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		}
		if (attribute != null) {
			this.attribute = attribute;
		}
	}
	
	public KMIPDeleteAttributeResponse(ParsingContext ctx, ArrayList<KMIPDataTypeObject> kmipObjects, int start, int endExcl) throws KMIPException {
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		
		// Fetched lazily, so the configuration lookup happens only if an attribute tag appears,
		// and then at most once per payload.
		KMIPAttributeParser parser = null;
		for (int i = start; i < endExcl; i++) {
			KMIPDataTypeObject obj = kmipObjects.get(i);
			if (obj == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = obj.getTag();
			
			switch (tag) {
			case 4325524:
				if (writeValue(uniqueIdentifier,tag)) {
					uniqueIdentifier = obj.getDataTextString(tag);
				}
				break;
			case 4325384:
				if (writeValue(attribute,tag)) {
					if (parser == null) {
						parser = KMIPConfig.getInstance().getAttributeParser(ctx);
					}
					// The struct is handed to the parser, which builds the KMIPAttribute from it
					// and the parsing context.
					attribute = parser.parseAttribute(ctx, obj.getDataStruct(tag));
				}
				break;
			default:
				handleUnrecognized(ctx,obj);
			}
		}
	}
	
	public void checkParsed() throws KMIPException {
		// Both the identifier and the attribute are required. The identifier is checked first, so
		// a payload missing both reports the identifier with error code 7.
		if (uniqueIdentifier==null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
		if (this.attribute == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE"));
		}
	}
	
	public String getUniqueIdentifier() {
		String uuid = null;
		if (uniqueIdentifier != null) {
			uuid = uniqueIdentifier.getValue();
		}
		return uuid;
	}
	
	public KMIPAttribute getAttribute() throws KMIPException {
		return this.attribute;
	}
	
	public int getOperation() {
		return 15;
	}
	
	/**
	 * Returns up to two objects: the identifier, then the attribute rebuilt as a structure.
	 * Whichever is null is skipped.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
		
		if (uniqueIdentifier != null) {
			objects.add(uniqueIdentifier);
		}
		if (this.attribute != null) {
			objects.add(attribute.getAttributeStruct());
		}
		return objects;
	}
	
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDeleteAttributeResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier, ""));
		if (this.attribute != null) {
			sb.append(Utilities.getVariableValueAsString(4325384, attribute.getAttributeStruct()));
		}
		sb.append(" } ");
		return sb.toString();
	}

}
