/*
 * Carries the response payload for operation code 5: a unique identifier and an optional template
 * attribute listing attributes. Parsing fills both from a slice of decoded objects, but
 * checkParsed insists only on the identifier. The template is serialized as one nested object, and
 * getAttributes unwraps it back to an array or null.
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

public class KMIPDeriveKeyResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPDeriveKeyResponse.class.getName());
	
	private KMIPDataTextString uniqueIdentifier;
	private KMIPTemplateAttribute templateAttribute;
	
	/**
	 * A template is made only for a non-empty list and never carries names. With a null or empty
	 * list the template stays null and is left out of the output.
	 */
	public KMIPDeriveKeyResponse(String uniqueIdentifier, ArrayList<KMIPAttribute> attributes) throws KMIPException {
		super();
		if (uniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		}
		if (attributes != null && attributes.size() > 0) {
			this.templateAttribute = new KMIPTemplateAttribute(4325521, null, attributes); 
		}
	}
	
	public KMIPDeriveKeyResponse(ParsingContext ctx, ArrayList<KMIPDataTypeObject> kmipObjects, int start, int endExcl) throws KMIPException {
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		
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
			case 4325521:
				if (writeValue(templateAttribute,tag)) {
					// The template structure is decoded by KMIPTemplateAttribute using the parsing
					// context. A repeated template tag is stored only if writeValue allows it
					// given the already-set field.
					templateAttribute = new KMIPTemplateAttribute(ctx, obj.getDataStruct(tag));
				}
				break;
			default:
				handleUnrecognized(ctx,obj);
			}
		}	
	}
	
	public void checkParsed() throws KMIPException {
		if (uniqueIdentifier==null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
	}
	
	public String getUniqueIdentifier() {
		String uuid = null;
		if (uniqueIdentifier != null) {
			uuid = uniqueIdentifier.getValue();
		}
		return uuid;
	}
	
	/**
	 * Returns null rather than an empty array when no template was given or parsed.
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
		KMIPAttribute[] attrs = null;
		if (templateAttribute != null) {
			attrs = templateAttribute.getAttributes();
		}
		return attrs;
	}
	
	/**
	 * The identifier comes first, then the template as a single nested object; either is skipped
	 * when null.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
		
		if (uniqueIdentifier != null) {
			objects.add(uniqueIdentifier);
		}
		if (this.templateAttribute != null) {
			objects.add(templateAttribute.getKMIPDataTypeObject());
		}
		return objects;
	}

	@Override
	public int getOperation() {
		return 5;
	}
	
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDeriveKeyResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier));
		if (templateAttribute != null) {
			sb.append(Utilities.getVariableValueAsString(4325521, templateAttribute.getKMIPDataTypeObject()));
		}
		sb.append(" } ");
		return sb.toString();
	}
}
