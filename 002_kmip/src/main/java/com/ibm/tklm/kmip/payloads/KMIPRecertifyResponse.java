/*
 * Carries the payload of a Recertify response: the unique identifier and an optional
 * template-attribute with attributes. Build it from Java values or parse it from a range of items.
 * checkParsed requires the identifier after parsing, and getKMIPDataTypeObjects returns the
 * identifier followed by the template-attribute for encoding.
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

public	class KMIPRecertifyResponse
		extends KMIPResponsePayload{

	
	private static Logger logger = Logger.getLogger(KMIPRecertifyResponse.class.getName());
	
	private KMIPDataTextString uniqueIdentifier;
	private KMIPTemplateAttribute templateAttribute;	//[0 or 1]
	
	
	/**
	 * A non-null attrs list creates a template-attribute with null names, even when the list is
	 * empty. A null list leaves it absent.
	 */
	public KMIPRecertifyResponse(String uniqueIdentifier,ArrayList<KMIPAttribute> attrs)
		throws KMIPException{
		
		super();
		
		if(uniqueIdentifier != null){
			this.uniqueIdentifier = new KMIPDataTextString(4325524,uniqueIdentifier); // Unique Identifier
		}
		
		if(attrs != null ){
			templateAttribute = new KMIPTemplateAttribute(4325521,null,attrs); // Template-Attribute
		}
	}

	/**
	 * Parses items start to end - 1 and skips nulls. A repeated identifier or template-attribute
	 * is stored only when writeValue returns true, and other tags go to handleUnrecognized.
	 */
	public KMIPRecertifyResponse(ParsingContext pc,ArrayList<KMIPDataTypeObject> payloadItems, int start, int end)
			throws KMIPException {
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), isRequest()));
		
	    while (start < end){
	        KMIPDataTypeObject attr = (KMIPDataTypeObject)payloadItems.get(start++);
	        if(attr == null){ 
	        	logger.debug(KMIPText.getParsedObjectIsNullText());	   
	            continue;
	        }
	        int tag = attr.getTag();
	        switch (tag){
		        case 4325524: // Unique Identifier
					if(!writeValue(uniqueIdentifier,tag )){ break; }				
					this.uniqueIdentifier = attr.getDataTextString(tag);
					break;
		        case 4325521: // Template-Attribute
					if(!writeValue(templateAttribute,tag )){ break; }				
					this.templateAttribute = new KMIPTemplateAttribute(pc,attr.getDataStruct(tag));
					break;
		        default:
		        	
		        	handleUnrecognized(pc,attr);
		        	
		        
	        }//end of switch
	    }//end if while	
	}

	
	@Override
	public void checkParsed() throws KMIPException {
		if(null == uniqueIdentifier){
			throw new KMIPException(7, Messages.getString("KMIPRecertifyResponse.1")); //$NON-NLS-1$
		}
		
	}
	
	public String getUniqueIdentifier() {
		String uniqueIdent = null;
		if(null == uniqueIdentifier ){
			return uniqueIdent;
		}
		
		return uniqueIdentifier.getValue();
	}


	
	
	/**
	 * Returns null when no template-attribute is held; otherwise the call is delegated to it and
	 * may throw.
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
		KMIPAttribute[] ret=null;
		if(templateAttribute != null) {
			ret= templateAttribute.getAttributes();
		}
		return ret;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException{
		ArrayList<KMIPDataTypeObject> items = new ArrayList<KMIPDataTypeObject>();
		if(uniqueIdentifier != null)items.add(uniqueIdentifier);
		if(templateAttribute != null){
			KMIPDataTypeObject dto = templateAttribute.getKMIPDataTypeObject();
			items.add(dto);
		}
		
		return items;
	}
	
	@Override
	public int getOperation() {
		return 7; // Recertify
	}


	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPRecertifyResponse"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier));
		if(templateAttribute != null){
			KMIPDataTypeObject dto = templateAttribute.getKMIPDataTypeObject();
			sb.append(Utilities.getVariableValueAsString(4325521, dto));
		}
				
		sb.append(" } "); //$NON-NLS-1$
		
		return sb.toString();
	}
	
	
	
}
