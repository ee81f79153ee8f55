/*
 * Holds the request payload for a usage allocation operation: an optional unique identifier and a
 * usage limits count. It is built directly by a caller or parsed from a range of data type
 * objects. checkParsed then insists that the count is present, while the identifier may be absent.
 * The same two fields, in the same order, drive serialization and the one-line summary.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataLongInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPGetUsageAllocationRequest extends KMIPRequestPayload {

	private static Logger logger = Logger
			.getLogger(KMIPGetUsageAllocationRequest.class.getName());
	
	private KMIPDataTextString uniqueIdentifier;
	private KMIPDataLongInteger count;
	
	/**
	 * Both arguments are optional, and each null leaves its field null, so a request built without
	 * a count would fail checkParsed.
	 */
	public KMIPGetUsageAllocationRequest(String uniqueIdentifier, Long count) {
		if (uniqueIdentifier != null) {
			// 4325524 = Unique Identifier tag
			this.uniqueIdentifier = new KMIPDataTextString(
					4325524, uniqueIdentifier);
		}
		
		if (count != null) {
			// 4325526 = Usage Limits Count tag
			this.count = new KMIPDataLongInteger(
					4325526, count);		
		}
	}

	@SuppressWarnings("boxing")
	public KMIPGetUsageAllocationRequest(ParsingContext context,
			ArrayList<KMIPDataTypeObject> ptos, int start, int end)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		
		// Scans from start inclusive to end exclusive; null entries are skipped and unknown tags
		// go to handleUnrecognized.
		for (int i = start; i < end; i++) {
			KMIPDataTypeObject dto = ptos.get(i);
			
			if(dto == null){
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			
			int tag = dto.getTag();
			
			switch(tag){
			case 4325524:
				// A field is assigned only when writeValue, given its current value, returns true.
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = dto
							.getDataTextString(tag);
				}
				break;
			case 4325526:
				if (writeValue(count, tag)) {
					count = dto
							.getDataLongInteger(tag);
				}
				break;
			default:
				handleUnrecognized(context, dto);
			}
			
		}
	}
	
	@Override
	public void checkParsed() throws KMIPException {
		if (count == null) {
			throw new KMIPException(4,
					Messages
							.getString("KMIPGetUsageAllocationRequest.0")); //$NON-NLS-1$
		}
	}
	
	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null) {
			return null;
		}
		return uniqueIdentifier.getValue();
	}
	
	/**
	 * Returns the same value as getCount: null when no count was given or parsed.
	 */
	public Long getCurrentCount() {
		return getCount();
	}
	
	public Long getCount() {
		if (count == null) {
			return null;
		}
		return count.getValue();
	}
	
	@Override
	public int getOperation() {
		return 17;
	}
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()  {
		// Output order is identifier then count, each omitted when null.
		ArrayList<KMIPDataTypeObject> ret = new ArrayList<KMIPDataTypeObject>(1);
		if(uniqueIdentifier != null) {
			ret.add(uniqueIdentifier);
		}
		if(count != null){
			ret.add(count);
		}
		return ret;
	}
	
	@Override
	public String toOnelineString(){
		StringBuilder ws = new StringBuilder();
		ws.append(KMIPGetUsageAllocationRequest.class.getSimpleName());
		ws.append(" { ");
		ws.append(Utilities.getVariableValueAsString(4325524,
				uniqueIdentifier, ""));
		ws.append(Utilities.getVariableValueAsString(4325526,
				count));
		ws.append(" } ");
		return ws.toString();
	}

}
