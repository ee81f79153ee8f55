/*
 * Carries the request payload for operation code 15: a unique identifier, an attribute name and an
 * attribute index, each held as a tagged KMIP data object. The payload is built either from plain
 * Java values for sending or by scanning a slice of already-decoded objects, after which
 * checkParsed validates the result. The getters unwrap the tagged values back to Java types.
 * getKMIPDataTypeObjects returns the set fields in encoding order, and toOnelineString renders
 * them for logs.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPDeleteAttributeRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPDeleteAttributeRequest.class.getName());
	
	/**
	 * The same tag value used here also selects this field in the parsing switch and labels it in
	 * toOnelineString, so the three places must stay in step.
	 */
	private KMIPDataTextString uniqueIdentifier;
	private KMIPDataTextString attributeName;
	protected KMIPDataInteger attributeIndex;
	
	/**
	 * A null argument leaves its field null. That field is then left out of getKMIPDataTypeObjects
	 * and reads back as null from its getter.
	 */
	public KMIPDeleteAttributeRequest(String uniqueIdentifier, String attributeName, Integer attributeIndex) {
		if (uniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		}
		
		if (attributeName != null) {
			this.attributeName = new KMIPDataTextString(4325386, attributeName);
		}

		if (attributeIndex != null) {
			this.attributeIndex = new KMIPDataInteger(4325385, attributeIndex);
		}
	}
	
	/**
	 * Scans kmipObjects from start up to but excluding endExcl. Null entries are logged and
	 * skipped, and each known tag is stored only when writeValue accepts it given the field's
	 * current value. Any other tag is passed to handleUnrecognized together with the parsing
	 * context.
	 */
	public KMIPDeleteAttributeRequest(ParsingContext ctx, ArrayList<KMIPDataTypeObject> kmipObjects, int start, int endExcl) throws KMIPException {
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
			case 4325386:
				if (writeValue(attributeName,tag)) {
					attributeName = obj.getDataTextString(tag);
				}
				break;
			case 4325385:
				if (writeValue(attributeIndex,tag)) {
					attributeIndex = obj.getDataInteger(tag);
				}
				break;
			default:
				handleUnrecognized(ctx,obj);
			}
		}	
	}
	
	public void checkParsed() throws KMIPException {
		// Only the attribute name is required; the identifier and the index may stay null. A
		// missing name raises error code 7.
		if (attributeName==null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_NAME"));
		}
	}
	
	public String getUniqueIdentifier() {
		String uuid = null;
		if (uniqueIdentifier != null) {
			uuid = uniqueIdentifier.getValue();
		}
		return uuid;
	}
	
	public String getAttributeName() {
		String attrName = null;
		if (attributeName != null) {
			attrName = attributeName.getValue();
		}
		return attrName;
	}
	
	public Integer getAttributeIndex() {
		Integer attrIndex = null;
		if (attributeIndex != null) {
			attrIndex = attributeIndex.getValue();
		}
		return attrIndex;
	}
	
	public int getOperation() {
		return 15;
	}
	
	/**
	 * The order is identifier, name, index, and absent fields are skipped. For example, a request
	 * built with only a name yields a one-element list.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
		
		if (uniqueIdentifier != null) {
			objects.add(uniqueIdentifier);
		}
		
		if (attributeName != null) {
			objects.add(attributeName);
		}
		
		if (attributeIndex != null) {
			objects.add(attributeIndex);
		}
		
		return objects;
	}
	
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDeleteAttributeRequest");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier, ""));
		sb.append(Utilities.getVariableValueAsString(4325386, attributeName));
		// The name is printed even when null, but the index appears only when it is set.
		if (attributeIndex != null) {
			sb.append(Utilities.getVariableValueAsString(4325385, attributeIndex));
		}
		sb.append(" } ");
		return sb.toString();
	}
}
