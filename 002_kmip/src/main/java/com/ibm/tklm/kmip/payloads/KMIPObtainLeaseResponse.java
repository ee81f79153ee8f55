/*
 * Builds the response payload for operation code 16, holding a unique identifier, a lease time
 * interval and a last change date-time. The caller constructor requires the identifier and leaves
 * the other two optional, while checkParsed requires all three. Fields are parsed in whatever
 * order they arrive, and they are always encoded as identifier, lease time, then last change date.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPObtainLeaseResponse extends KMIPResponsePayload{

	private static Logger logger = Logger.getLogger(KMIPObtainLeaseResponse.class.getName());

	private KMIPDataTextString uniqueIdentifier;
	/**
	 * Kept under tag 4325449; getLeaseTime unwraps it to an Integer, or returns null when unset.
	 */
	private KMIPDataInterval leaseTime;
	/**
	 * Kept under tag 4325448 as a long value; getLastChangeDate unwraps it, or returns null when
	 * unset.
	 */
	private KMIPDataDateTime lastChangeDate;

	/**
	 * @param uniqueIdentifier Required; on NULL, throws KMIPException
	 * @param leaseTime  If NULL, not sent
	 * @param lastChangeDate If NULL, not sent
	 */
	public KMIPObtainLeaseResponse(String uniqueIdentifier, Integer leaseTime, Long lastChangeDate) throws KMIPException{
		// The identifier is checked before any field is set, so a null identifier throws
		// KMIPException code 7 and no object is created.
		if(uniqueIdentifier == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		if(leaseTime != null)
			this.leaseTime = new KMIPDataInterval(4325449, leaseTime);
		// A null date leaves the field unset rather than defaulting to zero, and the field is then
		// omitted from encoding.
		if(lastChangeDate != null)
			this.lastChangeDate = new KMIPDataDateTime(4325448, lastChangeDate.longValue());
	}


	/**
	 * Scans positions index through size - 1. Under strict parsing each of the three tags may
	 * appear once, since a repeat makes writeValue throw.
	 */
	public KMIPObtainLeaseResponse(ParsingContext ctx, ArrayList<KMIPDataTypeObject> payloadContents, int index, int size) throws KMIPException{
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		for(int i=index; i<size; i++){
			KMIPDataTypeObject obj = payloadContents.get(i);
			if(obj == null){
				logger.debug(KMIPText.getParsedObjectIsNullText());
			}else{
				int currentTag = obj.getTag();
				switch(currentTag){
					case 4325448:
						if(writeValue(this.lastChangeDate, currentTag))
							this.lastChangeDate = obj.getDataDateTime(currentTag);
						break;
					case 4325449:
						if(writeValue(this.leaseTime, currentTag))
							this.leaseTime = obj.getDataInterval(currentTag);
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
		// Stricter than the constructor: an object built with a null lease time or date passes
		// construction but fails here. Checks run in field order, so only the first missing field
		// is reported.
		if(this.uniqueIdentifier == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

		if(this.leaseTime == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_LEASE_TIME"));

		if(this.lastChangeDate == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_LAST_CHANGED_DATE"));
	}


	public String getUniqueIdentifier(){
		if(this.uniqueIdentifier == null)	return null;
		return this.uniqueIdentifier.getValue();
	}


	public Integer getLeaseTime(){
		if(this.leaseTime == null) return null;
		return this.leaseTime.getValue();
	}


	public Long getLastChangeDate(){
		if(this.lastChangeDate == null) return null;
		return this.lastChangeDate.getValue();
	}


	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		// The order is fixed regardless of wire order. For example, a parsed sequence of date,
		// identifier, lease time is written back as identifier, lease time, date.
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
		if(this.uniqueIdentifier != null)
			objects.add(this.uniqueIdentifier);
		if(this.leaseTime != null)
			objects.add(this.leaseTime);
		if(this.lastChangeDate != null)
			objects.add(this.lastChangeDate);
		return objects;
	}


	@Override
	public int getOperation() {
		return 16;
	}

	@Override
	public String toOnelineString(){
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPObtainLeaseResponse");
		sb.append(" { ");
		// Unlike the request classes, all three fields use the two-argument form, including the
		// identifier.
		sb.append(Utilities.getVariableValueAsString(4325524, this.uniqueIdentifier));
		sb.append(Utilities.getVariableValueAsString(4325449, this.leaseTime));
		sb.append(Utilities.getVariableValueAsString(4325448, this.lastChangeDate));
		sb.append(" } ");
		return sb.toString();
	}
}
