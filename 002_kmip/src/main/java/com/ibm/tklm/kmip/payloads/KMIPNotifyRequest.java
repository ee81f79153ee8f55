/*
 * Builds the request payload for operation code 27: an optional unique identifier plus any number
 * of attributes. Caller-built objects have their attribute array validated right away, with
 * KMIPException turned into IllegalArgumentException. Parsed objects collect every attribute tag
 * in order and are validated later by checkParsed. Encoding writes the identifier, then one
 * structure per attribute in list order.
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

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPNotifyRequest extends KMIPRequestPayload{

	private static Logger logger = Logger.getLogger(KMIPNotifyRequest.class.getName());

	private KMIPDataTextString uniqueIdentifier;
	/**
	 * Null until at least one attribute is supplied or parsed. getAttributes reports both null and
	 * empty as null.
	 */
	private ArrayList<KMIPAttribute> attributes;


	/**
	 * @param uniqueIdentifier If NULL, no unique identifier is sent
	 * @param attributes Throws IllegalArgumentException if the attributes do not pass validation; NULL entries are skipped.
	 *
	 */
	public KMIPNotifyRequest(String uniqueIdentifier, KMIPAttribute[] attributes){
		if(uniqueIdentifier != null)
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);

		// A null or empty array leaves attributes null, which checkParsed later rejects with "No
		// Attributes specified".
		if(attributes != null && attributes.length > 0){
			try{
				// Validation runs over the whole array as given, before null entries are dropped
				// below.
				Utilities.checkAttributes(this.getOperation(), this.isRequest(), attributes);
			}catch(KMIPException ke){
				throw new IllegalArgumentException(MessageFormat.format("Error in KMIP Attribute object: {0}", ke.getMessage()));
			}

			// Sized to the full array length, but only non-null entries are added. For example,
			// three entries with one null give a list of two.
			this.attributes = new ArrayList<KMIPAttribute>(attributes.length);
			for(int i=0; i<attributes.length; i++){
				if(attributes[i] != null)
					this.attributes.add(attributes[i]);
			}
		}
	}


	public KMIPNotifyRequest(ParsingContext ctx, ArrayList<KMIPDataTypeObject> payloadContents, int index, int size) throws KMIPException{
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
						// Unlike the single-valued identifier, attribute tags do not go through
						// writeValue, so every occurrence is appended in wire order. The list and
						// the parser are created together on the first attribute, so parser is set
						// before any parseAttribute call.
						if(this.attributes == null){
							this.attributes = new ArrayList<KMIPAttribute>();
							parser = KMIPConfig.getInstance().getAttributeParser(ctx);
						}
						this.attributes.add(parser.parseAttribute(ctx, obj.getDataStruct(currentTag)));
						break;
					case 4325524:
						if(writeValue(this.uniqueIdentifier, currentTag))
							this.uniqueIdentifier = obj.getDataTextString(currentTag);
						break;
					default:
						handleUnrecognized(ctx, obj);
						break;
				}
			}
		}
	}


	@Override
	public void checkParsed() throws KMIPException {
		if(this.uniqueIdentifier == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		// After parsing, a non-null list holds at least one attribute, since the list is only
		// created when one is added.
		if(this.attributes == null)
			throw new KMIPException(7, "No Attributes specified");
		// Each attribute is validated on its own against this operation and the request direction.
		for(int i=0; i<this.attributes.size(); i++){
			Utilities.checkAttributes(getOperation(), isRequest(), this.attributes.get(i));
		}
	}


	public String getUniqueIdentifier(){
		if(this.uniqueIdentifier == null) return null;
		return this.uniqueIdentifier.getValue();
	}


	public KMIPAttribute[] getAttributes() throws KMIPException {
		// Returns a new array on each call, holding the same attribute objects, so resizing it
		// leaves the internal list untouched.
		if(this.attributes == null || this.attributes.size() == 0) return null;
		int size = this.attributes.size();
		KMIPAttribute[] attrs = new KMIPAttribute[size];
		for(int i=0; i<size; i++){
			attrs[i] = this.attributes.get(i);
		}
		return attrs;
	}


	@Override
	public int getOperation() {
		return 27;
	}


	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
		if(this.uniqueIdentifier != null)
			objects.add(this.uniqueIdentifier);
		// Each attribute becomes its own structure after the identifier. Three parsed attributes
		// give four encoded objects when an identifier is present.
		if(this.attributes != null){
			for(int i=0; i<this.attributes.size(); i++){
				objects.add(this.attributes.get(i).getAttributeStruct());
			}
		}
		return objects;
	}


	@Override
	public String toOnelineString(){
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPNotifyRequest");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325524, this.uniqueIdentifier, ""));

		if(this.attributes != null){
			for(int i=0; i<this.attributes.size(); i++){
				KMIPAttribute attr = this.attributes.get(i);
				sb.append(Utilities.getVariableValueAsString(4325384, attr.getAttributeStruct()));
			}
		}

		sb.append(" } ");
		return sb.toString();
	}
}
