/*
 * Builds, parses, validates and serializes the Cancel request payload (operation 25), whose only
 * field is the asynchronous correlation value of a pending operation. It is built from raw bytes
 * or parsed from a slice of a parent item list. checkParsed then insists that the value is
 * present, and getKMIPDataTypeObjects emits it only when it is set.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCancelRequest extends KMIPRequestPayload 
{
	private static Logger logger = Logger.getLogger(KMIPCancelRequest.class.getName());

	private KMIPDataOctetString asynchCorrelationValue;

	/**
	 * A null argument leaves the value unset, so checkParsed will reject the payload.
	 */
	public KMIPCancelRequest(byte[] correlationValue)
	{
		if(correlationValue != null) {
			// 4325382: asynchronous correlation value tag
			asynchCorrelationValue = new KMIPDataOctetString(4325382, correlationValue);			
		}
	}
	
	/**
	 * Parses the payload from the items between start (inclusive) and end (exclusive).
	 */
	public KMIPCancelRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> values, int start, int end)
		throws KMIPException
	{
		// getOperation returns a constant, so it can be logged before any field is parsed.
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), this.isRequest())); 
		KMIPDataTypeObject item;
		int tag;
		
		// Consumes the items from start up to, but not including, end; null entries are logged and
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
					// The value is stored only when writeValue accepts the current one for this
					// tag.
					if(writeValue(this.asynchCorrelationValue, tag) == true) {
				        this.asynchCorrelationValue = item.getDataOctetString(tag);						
					}
					break;
					
				default:
					// Any other tag is handed to handleUnrecognized.
					handleUnrecognized(context, item);
					break;						
			}
		}
	}
	
	@Override
	public void checkParsed() throws KMIPException 
	{
		if (this.asynchCorrelationValue == null) 
		{
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE"));
		}

		logger.debug(KMIPText.getFieldName("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE") + ": " + Utilities.byteArrayToHexString(this.asynchCorrelationValue.getValue()));	
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() 
	{
		// An unset value yields an empty list.
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>(1);
		if (this.asynchCorrelationValue != null) {
			objects.add(this.asynchCorrelationValue);
		}
		
		return objects;
	}
	
	public byte[] getAsynchronousCorrelationValue()
	{
		if(this.asynchCorrelationValue == null) {			
			return null;
		}
		
		return this.asynchCorrelationValue.getValue();
	}

	@Override
	public int getOperation() 
	{
		// 25 == Cancel
		return 25;
	}

	@Override
	public String toOnelineString() 
	{
		StringBuilder output = new StringBuilder();
		output.append("KMIPCancelRequest");
		output.append(" { ");
		
		output.append(Utilities.getVariableValueAsString(4325382, this.asynchCorrelationValue, ""));
		
		output.append(" } ");
		
		return output.toString();
	}
}
