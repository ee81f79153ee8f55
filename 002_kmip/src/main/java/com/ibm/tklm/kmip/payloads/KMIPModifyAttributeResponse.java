/*
 * Builds the response payload for operation code 14: the unique identifier and the attribute the
 * operation reports back. It is either built from caller values or parsed from a range of decoded
 * entries, where each field may appear once. checkParsed then insists on both fields before
 * handing the attribute to Utilities.checkAttributes. Encoding always puts the identifier before
 * the attribute structure.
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

public class KMIPModifyAttributeResponse extends KMIPResponsePayload{

	private static Logger logger = Logger.getLogger(KMIPModifyAttributeResponse.class.getName());

	private KMIPDataTextString uniqueIdentifier;
	private KMIPAttribute attribute;

	/**
	 * Nothing is validated here; either argument may be null, and checkParsed is what enforces
	 * presence.
	 */
	public KMIPModifyAttributeResponse(String uniqueIdentifier, KMIPAttribute attribute) throws KMIPException{
		if(uniqueIdentifier != null)
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);

		if(attribute != null)
			this.attribute = attribute;
	}

	/**
	 * Walks positions index through size - 1. Null entries are only logged, and unknown tags are
	 * reported through handleUnrecognized with this operation's name and "response".
	 */
	public KMIPModifyAttributeResponse(ParsingContext ctx, ArrayList<KMIPDataTypeObject> payloadContents, int index, int size) throws KMIPException{
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		KMIPAttributeParser parser = null;
		for(int i=index; i<size; i++){
			KMIPDataTypeObject obj = payloadContents.get(i);
			if(obj == null){
				logger.debug(KMIPText.getParsedObjectIsNullText());
			}else{
				int currentTag = obj.getTag();
				switch(currentTag){
					case 4325384:
						// For a second attribute, writeValue throws under strict parsing. Under
						// forgiving parsing it logs an error and returns whether the later value
						// may replace the earlier one.
						if( writeValue(this.attribute, currentTag)){
							if(parser == null)
								parser = KMIPConfig.getInstance().getAttributeParser(ctx);
							this.attribute = parser.parseAttribute(ctx, obj.getDataStruct(currentTag));
						}
						break;
					case 4325524:
						if( writeValue(this.uniqueIdentifier, currentTag))
							this.uniqueIdentifier = obj.getDataTextString(currentTag);
						break;
					default:
						handleUnrecognized(ctx, obj);
						break;
				}
			}
		}
	}

	/**
	 * Unlike the request, both fields must be present. Checks run identifier first, so with both
	 * missing only the identifier error is raised, as KMIPException code 7.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		if(this.uniqueIdentifier == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		if(this.attribute == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE"));
		Utilities.checkAttributes(getOperation(), isRequest(), this.attribute);
	}

	public String getUniqueIdentifier(){
		if(this.uniqueIdentifier == null)	return null;
		return this.uniqueIdentifier.getValue();
	}

	public KMIPAttribute getAttribute() throws KMIPException {
		return this.attribute;
	}

	@Override
	public int getOperation() {
		return 14;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
		// Fields that are null are skipped, so a response with neither field encodes to an empty
		// list.
		if(this.uniqueIdentifier != null)
			objects.add(this.uniqueIdentifier);
		if(this.attribute != null)
			objects.add(this.attribute.getAttributeStruct());
		return objects;
	}

	@Override
	public String toOnelineString(){
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPModifyAttributeResponse");
		sb.append(" { ");
		// The attribute part is appended only when an attribute is set, so an empty response
		// prints just the identifier section.
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier, ""));
		if(this.attribute != null){
			sb.append(Utilities.getVariableValueAsString(4325384, this.attribute.getAttributeStruct()));
		}
		sb.append(" } ");
		return sb.toString();
	}
}
