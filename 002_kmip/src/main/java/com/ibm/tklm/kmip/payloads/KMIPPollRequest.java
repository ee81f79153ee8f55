/*
 * Holds the one octet-string field of a poll request payload. It is built either from a byte array
 * or by scanning a slice of already parsed tagged objects. checkParsed then rejects a payload that
 * lacks the value, and getKMIPDataTypeObjects and toOnelineString turn the field back into a list
 * of tagged objects or a log line.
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

public class KMIPPollRequest extends KMIPRequestPayload {
    
    private static Logger logger = Logger.getLogger(KMIPPollRequest.class.getName());

	/**
	 * Null until set. The array constructor and the parser both use tag 4325382, so the getter,
	 * the object list and checkParsed all read the same field.
	 */
	protected KMIPDataOctetString asynchCorrelationValue;
	
	public KMIPPollRequest(byte[] asynchCorrelationValue) {
		super();
		// A null array leaves the field null, and checkParsed, not this constructor, reports that
		// as an error.
		if (asynchCorrelationValue != null)
			this.asynchCorrelationValue = new KMIPDataOctetString(4325382, asynchCorrelationValue);
	}

	  public KMIPPollRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int start, int end)
			    throws KMIPException
			  {
			    logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
			    // Reads from start up to but not including end, so start 2 and end 5 reads indexes
			    // 2, 3 and 4; null entries are logged and skipped.
			    while (start < end)
			    {
			      KMIPDataTypeObject o = objects.get(start++);
			      if (o == null) {
			        logger.debug(KMIPText.getParsedObjectIsNullText());

			      }
			      else {
			    	  int tag = o.getTag();
			    	  switch(tag)
			        {
			          case 4325382: 
			            // The value is taken only when writeValue, given the current value and
			            // tag, returns true; any other tag goes to handleUnrecognized.
			            if (super.writeValue(this.asynchCorrelationValue, tag)) {
			            	asynchCorrelationValue = o.getDataOctetString(tag);
						}
			            break;
			          default: 
			            handleUnrecognized(context, o);
			          }
			        }
			      }
			  }
	
	@Override
	public void checkParsed() throws KMIPException {
		if (asynchCorrelationValue == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE"));
		logger.debug(KMIPText.getFieldName("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE") + ": " + Utilities.byteArrayToHexString(asynchCorrelationValue.getValue()));
	}
	
	public byte[] getAsynchronousCorrelationValue() {
		return (asynchCorrelationValue == null) ? null : asynchCorrelationValue.getValue();
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>();
		
		if (asynchCorrelationValue != null) a.add(asynchCorrelationValue);
			
		return a;
	}

	@Override
	public int getOperation() {
		return 26;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
        sb.append("KMIPPollRequest");
        sb.append(" { ");
        sb.append(Utilities.getVariableValueAsString(4325382, asynchCorrelationValue, ""));
        sb.append(" } ");
		return sb.toString();
	}
}
