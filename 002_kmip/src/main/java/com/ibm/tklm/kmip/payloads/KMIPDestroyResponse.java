/*
 * Carries the response payload for operation code 20, which reports a unique identifier. The
 * identifier is filled from a string or from a slice of decoded objects. checkParsed rejects a
 * parsed payload without it, using error code 7.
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

public class KMIPDestroyResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPDestroyResponse.class.getName());
	
	/**
	 * This field is protected, unlike the identifier fields of the other payloads here, so
	 * subclasses can read or replace it directly.
	 */
	protected KMIPDataTextString uniqueIdentifier;

	public KMIPDestroyResponse(String uniqueIdentifier) throws KMIPException {
		super();
		if (uniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		}
	}
	
	public KMIPDestroyResponse(ParsingContext ctx, ArrayList<KMIPDataTypeObject> kmipObjects, int start, int endExcl) throws KMIPException {
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		
		// Walks the half-open range start to endExcl. Null entries are logged and skipped, and
		// tags other than the identifier go to handleUnrecognized.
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
	
	public int getOperation() {
		return 20;
	}
	
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException { 
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
		// Added without a null check, so the list always has exactly one element: the identifier
		// as currently held.
		objects.add(uniqueIdentifier);
		return objects;
	}
	
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDestroyResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier, ""));
		sb.append(" } ");
		return sb.toString();
	}
}
