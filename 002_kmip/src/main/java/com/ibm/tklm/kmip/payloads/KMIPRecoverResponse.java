/*
 * Carries the payload of a Recover response, which holds a single unique identifier. Build it from
 * a string or parse it from a range of items. checkParsed rejects a parsed response that lacks the
 * identifier. getKMIPDataTypeObjects returns the identifier as the only item when it is present.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPRecoverResponse
	extends KMIPResponsePayload{

	private static Logger logger = Logger.getLogger(KMIPRecoverResponse.class.getName());
	
	protected KMIPDataTextString uniqueIdentifier;
	
	
	/**
	 * A null identifier leaves the field null. Nothing is checked here, so the requirement is
	 * enforced only by checkParsed.
	 */
	public KMIPRecoverResponse(String uniqueIdentifier)
		throws KMIPException{
		
		super();
		
		if(uniqueIdentifier != null){
			this.uniqueIdentifier = new KMIPDataTextString(4325524,uniqueIdentifier); // Unique Identifier
		}		
	}
	
	/**
	 * Parses items start to end - 1 and skips nulls. A repeated identifier is stored only when
	 * writeValue returns true, and other tags go to handleUnrecognized.
	 */
	public KMIPRecoverResponse(ParsingContext pc,ArrayList<KMIPDataTypeObject> payloadItems, int start, int end) throws KMIPException {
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
		        default:
		        	handleUnrecognized(pc,attr);
	        }//end of switch
	    }//end if while	
	}

	@Override
	public void checkParsed() throws KMIPException {
		if(uniqueIdentifier == null){
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER")); //$NON-NLS-1$
		}
	}
	
	public String getUniqueIdentifier() {
		String uniqueIdent = null;
		if(null == uniqueIdentifier ){
			return uniqueIdent;
		}
		
		return uniqueIdentifier.getValue();
	}

	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()throws KMIPException{
		ArrayList<KMIPDataTypeObject> items = new ArrayList<KMIPDataTypeObject>(2);
		if(uniqueIdentifier != null)items.add(uniqueIdentifier);
		
		return items;
	}
	
	@Override
	public int getOperation() {
		return 22; // Recover
	}


	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPRecoverResponse"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier));
		
		sb.append(" } "); //$NON-NLS-1$
		
		return sb.toString();
	}
	
}
