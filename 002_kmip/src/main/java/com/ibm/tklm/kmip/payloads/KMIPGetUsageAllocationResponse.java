/*
 * Holds the response payload for the usage allocation operation, which carries only the unique
 * identifier of the object concerned. Parsing fills the identifier from a range of data type
 * objects, and checkParsed then requires it. A response built directly may still hold a null
 * identifier until it is checked.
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

public class KMIPGetUsageAllocationResponse extends KMIPResponsePayload {

	private static Logger logger = Logger
			.getLogger(KMIPGetUsageAllocationResponse.class.getName());
	
	private KMIPDataTextString uniqueIdentifier;
	
	public KMIPGetUsageAllocationResponse(String uniqueIdentifier) throws KMIPException {		
		// A null identifier is accepted here and rejected only by checkParsed. Until then
		// getUniqueIdentifier returns null and serialization yields an empty list.
		if (uniqueIdentifier != null) {
			// 4325524 = Unique Identifier tag
			this.uniqueIdentifier = new KMIPDataTextString(
					4325524, uniqueIdentifier);
		}
	}

	@SuppressWarnings("boxing")
	public KMIPGetUsageAllocationResponse(ParsingContext context,
			ArrayList<KMIPDataTypeObject> ptos, int start, int end)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		
		// Scans from start inclusive to end exclusive; null entries are skipped, only the
		// identifier tag is handled, and every other tag goes to handleUnrecognized.
		for (int i = start; i < end; i++) {
			KMIPDataTypeObject dto = ptos.get(i);
			
			if(dto == null){
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			
			int tag = dto.getTag();
			
			switch(tag){
			case 4325524:
				// The identifier is assigned only when writeValue, given its current value,
				// returns true.
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = dto
							.getDataTextString(tag);
				}
				break;
			default:
				handleUnrecognized(context, dto);
			}
			
		}
	}
	
	@Override
	public void checkParsed() throws KMIPException {
		if(uniqueIdentifier == null){
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
	}
	
	public String getUniqueIdentifier(){
		if(uniqueIdentifier == null){
			return null;
		}
		return uniqueIdentifier.getValue();
	}
	
	/**
	 * Returns the same operation code as the matching request payload.
	 */
	@Override
	public int getOperation() {
		return 17;
	}
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> ret = new ArrayList<KMIPDataTypeObject>();
		if(uniqueIdentifier != null) {
			ret.add(uniqueIdentifier);
		}
		return ret;
	}
	
	@Override
	public String toOnelineString(){
		StringBuilder ws = new StringBuilder();
		ws.append(KMIPGetUsageAllocationResponse.class.getSimpleName());
		ws.append(" { ");
		ws.append(Utilities.getVariableValueAsString(4325524,
				uniqueIdentifier, ""));
		ws.append(" } ");
		return ws.toString();
	}	
}
