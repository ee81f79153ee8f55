/*
 * Carries the request payload for operation code 20, which holds only a unique identifier that is
 * optional at this level. It is built from a string or parsed from a slice of decoded objects, and
 * serialized as a list of at most one tagged text string.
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

public class KMIPDestroyRequest extends KMIPRequestPayload {
	
	private static Logger logger = Logger.getLogger(KMIPDestroyRequest.class.getName());
	
	private KMIPDataTextString uniqueIdentifier;

	public KMIPDestroyRequest(String uniqueIdentifier) {
		super();
		if (uniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		}
	}
	
	public KMIPDestroyRequest(ParsingContext ctx, ArrayList<KMIPDataTypeObject> kmipObjects, int start, int endExcl) throws KMIPException {
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		
		// Only the identifier tag is stored, subject to writeValue. Null entries are logged and
		// skipped, and every other tag goes to handleUnrecognized.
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
			default:
				handleUnrecognized(ctx,obj);
			}
		}	
	}

	public String getUniqueIdentifier() {
		String uuid = null;
		if (uniqueIdentifier != null) {
			uuid = uniqueIdentifier.getValue();
		}
		return uuid;
	}
	
	public int getOperation() {
		return 20;
	}
	
	/**
	 * The capacity of 1 matches the single optional field. A request built with a null identifier
	 * serializes to an empty list.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() { 
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>(1);
		if (uniqueIdentifier != null) {
			objects.add(uniqueIdentifier);
		}
		return objects;
	}
	
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDestroyRequest");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier, ""));
		sb.append(" } ");
		return sb.toString();
	}
}
