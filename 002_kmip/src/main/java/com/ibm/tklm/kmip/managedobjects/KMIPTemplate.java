/*
 * Holds the attribute list of a template managed object (object type 6). The list is filled either
 * by copying a given list or by parsing a struct tagged 4325520, whose attribute elements go to
 * the attribute parser from KMIPConfig. The list stays null when nothing is given or parsed, and
 * getAttributes then returns null. Parsing accepts an empty template. checkParsed is where an
 * empty template is rejected and where each attribute runs its own checks.
 */
package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPTemplate extends KMIPManagedObject{
	private static Logger logger = Logger.getLogger(KMIPTemplate.class.getName());
	/**
	 * Null rather than empty when there are no attributes. getAttributes, toString and checkParsed
	 * all test for null.
	 */
	private ArrayList<KMIPAttribute> attributes;

	public KMIPTemplate() throws KMIPException {
		super(6);
	}
	
	/*
	 * Copies the given attributes into this template.
	 */
	public KMIPTemplate(ArrayList<KMIPAttribute> attrs) throws KMIPException {
		super(6);
		// A null or empty list leaves the field null. Otherwise the elements are copied into a new
		// list, so later changes to attrs do not reach this template.
		if(attrs != null && attrs.size() > 0) {
			attributes = new ArrayList<KMIPAttribute>();
			attributes.addAll(attrs);
		}
	}
	
	/*
	 * Copies the given attributes into this template, 
	 * with a unique identifier.
	 */
	public KMIPTemplate(String uniqueIdentifier, ArrayList<KMIPAttribute> attrs) throws KMIPException {
		super(6);
		this.uniqueIdentifier = uniqueIdentifier;
		if(attrs != null && attrs.size() > 0) {
			attributes = new ArrayList<KMIPAttribute>();
			attributes.addAll(attrs);
		}
	}
	
	public KMIPTemplate(ParsingContext ctx, KMIPDataStruct struct) throws KMIPException {
		super(6);
		setTemplate(ctx, struct);
	}
	
	public KMIPTemplate(String uniqueIdentifier, ParsingContext ctx, KMIPDataStruct struct) throws KMIPException {
		super(6);
		this.uniqueIdentifier = uniqueIdentifier;
		setTemplate(ctx, struct);
	}
	
	private void setTemplate(ParsingContext ctx, KMIPDataStruct struct) throws KMIPException {
		// A null struct leaves the template empty without an error. checkParsed reports that case.
		if(struct == null) {
			return;
		}
		
		int tag = struct.getTag();
		
		/*
		 * Ensure this is a template (4325520)
		 */
		if(tag != 4325520) {
			throw new KMIPException(7, Messages.getString("KMIPTemplate.2"));
		}
		
		KMIPDataTypeObject field;
		KMIPDataStruct dataStruct;
		ArrayList<KMIPDataTypeObject> kmipFields = struct.getValue();
		KMIPAttributeParser parser = null;
		
		// A null field list counts as zero fields, so the loop does not run.
		int numberOfFields = kmipFields == null ? 0 : kmipFields.size();
		
		/*
		 * Parse each field in the template. Attribute fields are 
		 * parsed and added; other fields go to the unknown field 
		 * handling. If no attribute is found, "attributes" stays null.
		 */
		for(int i=0; i<numberOfFields; i++) {
			field = kmipFields.get(i);
			
			if(field == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			
			tag = field.getTag();
			switch(tag) {
				case 4325384: {
					if(attributes == null) {
						attributes = new ArrayList<KMIPAttribute>();
						// The parser is fetched once, on the first attribute, and reused. Because
						// attributes starts null in the parsing constructors, parser is set
						// whenever attributes is non-null in this loop.
						parser = KMIPConfig.getInstance().getAttributeParser(ctx);
					}
					dataStruct = field.getDataStruct(tag);
					attributes.add(parser.parseAttribute(ctx, dataStruct));
					break;
				}
				
	        	default: {
	        		KMIPConfig.getInstance().ignoreUnknownFields(ctx, field, KMIPText.getFieldName("KMIPText.FIELD_TEMPLATE"));
	        		break;
	        	}
			}
		}
	}

	public KMIPAttribute[] getAttributes() throws NullPointerException, KMIPException{
		// Returns null for both a null and an empty list, never an empty array.
		if(attributes == null || attributes.size() == 0){
			return null;
		}
		// A new array is returned each time, so changing it does not change the template's list.
		KMIPAttribute[] attrArray = new KMIPAttribute[attributes.size()];
		for(int i=0; i<attributes.size(); i++){
			attrArray[i] = attributes.get(i);
		}
		return attrArray;
	}
	
	public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException {
		// The tag is fixed at 4325520, matching the tag setTemplate requires when parsing.
		KMIPDataStruct kmipStruct = new KMIPDataStruct(4325520);
		if(attributes != null) {
			/*
			 * Write the attributes
			 */
			for (int i=0; i<attributes.size(); i++){
				kmipStruct.add(attributes.get(i).getAttributeStruct());
			}
		}
		
		return kmipStruct;
	}

	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.getString("KMIPTemplate.4"));
		sb.append(" { ");
		// The identifier, when present, is printed before any attribute.
		if(uniqueIdentifier != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
			sb.append(": ");
			sb.append(uniqueIdentifier);
		}
		if(attributes != null) {
			for(int i=0; i<attributes.size(); i++){
				// The separator is omitted only for the first attribute and only when no
				// identifier was printed before it.
				if(i == 0 && uniqueIdentifier == null){
					/*
					 * Don't add the comma 
					 */
					sb.append(Utilities.getVariableValueAsString(4325384, attributes.get(i).getAttributeStruct(), ""));
				}
				else{
					sb.append(Utilities.getVariableValueAsString(4325384, attributes.get(i).getAttributeStruct()));
				}
			}
		}
		sb.append(" } ");
		return sb.toString();
	};
	
	public void checkParsed() throws KMIPException {
		if(attributes == null || attributes.size() == 0){
			throw new KMIPException(7, Messages.getString("KMIPTemplate.3"));
		}
		else{
			for(int i=0; i<attributes.size(); i++){
				KMIPAttribute attr = attributes.get(i);
				// A null entry, possible when a copied list held nulls, is logged and skipped
				// instead of failing the check.
				if(attr != null){
					attr.checkParsed();
				}
				else{
					logger.error("Attribute is null");
				}
			}
		}
	}
}
