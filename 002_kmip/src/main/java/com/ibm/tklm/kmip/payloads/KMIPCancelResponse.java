/*
 * Builds, parses, validates and serializes the Cancel response payload (operation 25). It carries
 * the correlation value of the operation being cancelled and an enumerated cancellation result. It
 * is built from raw values or parsed from a slice of a parent item list. checkParsed requires both
 * fields, checking the correlation value first, and getKMIPDataTypeObjects emits whichever fields
 * are set, in that same order.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCancelResponse extends KMIPResponsePayload 
{
	private static Logger logger = Logger.getLogger(KMIPCancelResponse.class.getName());

	private KMIPDataOctetString asynchronousCorrelationValue;
	private KMIPDataEnumeration cancellationResult;
	
	/**
	 * A null argument leaves its field unset, and checkParsed would then reject the payload.
	 */
	public KMIPCancelResponse(byte[] bs, Integer resultStatus) throws KMIPException 
	{
		// Tags: 4325382 asynchronous correlation value, 4325394 cancellation result
		if(bs != null) {
		    this.asynchronousCorrelationValue = new KMIPDataOctetString(4325382, bs);
		}
		
		if(resultStatus != null) {		
		    this.cancellationResult = new KMIPDataEnumeration(4325394, resultStatus);
		}
	}

	/**
	 * Parses the payload from the items between start (inclusive) and end (exclusive).
	 */
	public KMIPCancelResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> values, int start, int end)
		throws KMIPException
	{
		// getOperation is constant, so logging it before parsing is valid.
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), this.isRequest())); 
		KMIPDataTypeObject item;
		int tag;
			
		// Reads items from start up to, but not including, end; null entries are logged and
		// skipped.
		while(start < end) 
		{
			item = values.get(start++);
			if(item == null)
			{
				logger.debug(KMIPText.getParsedObjectIsNullText()); 
				continue;
			}

			tag = item.getTag();
			
			switch(tag)
			{
				case 4325382:
					// Each field is stored only when writeValue accepts its current value for the
					// tag.
					if(writeValue(this.asynchronousCorrelationValue, tag) == true) {
				        this.asynchronousCorrelationValue = item.getDataOctetString(tag);						
					}
					break;
					
				case 4325394:
					if(writeValue(this.cancellationResult, tag) == true) {
				        this.cancellationResult = item.getDataEnum(tag);						
					}
					break;
					
				default:
					// Any tag other than the two fields goes to handleUnrecognized.
					handleUnrecognized(context, item);
					break;						
			}
		}
	}
	
	@Override
	public void checkParsed() throws KMIPException 
	{
		// The correlation value is checked before the cancellation result, so a payload missing
		// both reports the correlation value.
		if (this.asynchronousCorrelationValue == null) 
		{
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE"));
		}
		
		if (this.cancellationResult == null) 
		{
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CANCELLATION_RESULT"));
		}
	}

	@Override
	public int getOperation() {
		// 25 == Cancel
		return 25;
	}

	public byte[] getAsynchronousCorrelationValue()
	{
		if(this.asynchronousCorrelationValue == null) {			
			return null;
		}
		
		return this.asynchronousCorrelationValue.getValue();
	}
	
	public Integer getCancellationResult()
	{
		if(this.cancellationResult == null) {			
			return null;
		}
		
		return this.cancellationResult.getValue();
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException 
	{
		// The initial capacity of 1 is only a hint; the list grows when both fields are present.
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>(1);
		if (this.asynchronousCorrelationValue != null) {
			objects.add(this.asynchronousCorrelationValue);
		}
		
		if (this.cancellationResult != null) {
			objects.add(this.cancellationResult);
		}

		return objects;
	}	

	@Override
	public String toOnelineString() 
	{
		StringBuilder output = new StringBuilder();
		output.append("KMIPCancelResponse");
		output.append(" { ");
		
		// Both fields are written through the two-argument overload, even when they are unset.
		output.append(Utilities.getVariableValueAsString(4325382, this.asynchronousCorrelationValue));
		output.append(Utilities.getVariableValueAsString(4325394, this.cancellationResult));
		
		output.append(" } ");
		
		return output.toString();
	}
}
