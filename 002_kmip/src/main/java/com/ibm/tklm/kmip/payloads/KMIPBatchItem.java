/*
 * Holds one batch item of a KMIP message: tagged operation, unique batch item ID, result status,
 * reason and message, asynchronous correlation value and message extension, plus an optional
 * request or response payload. An item is built in one of four ways: from a request payload for
 * sending, from a response payload, from an error code and message, or by parsing a Batch Item
 * structure, which hands the payload items to the payload parser chosen for the context's version.
 * getKMIPDataTypeObject turns the fields back into a Batch Item structure. checkParsed validates
 * how the fields combine, and it needs moreThanOneBatchItem, which only the parsing constructor
 * sets.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPBatchItem implements KMIPProtocolObject 
{
	private static Logger logger = Logger.getLogger(KMIPBatchItem.class.getName());

	private KMIPPayload payload;
	private KMIPDataEnumeration resultStatus;
	private KMIPDataEnumeration resultReason;
	private KMIPDataTextString resultMessage;
	private KMIPDataEnumeration operation;
	private KMIPDataOctetString uniqueMessageID;
	private KMIPDataOctetString asynchCorrelationValue;
	private KMIPMessageExtension messageExtension;
	
	// Set during parsing to tell a request from a response.
	private Boolean isRequest;  
	/**
	 * Set only by the parsing constructor; checkParsed throws while it is null, and when true it
	 * demands a unique batch item ID.
	 */
	private Boolean moreThanOneBatchItem;
    
	public static void init(Properties config)
	    throws KMIPException
	{	  
	}
  
	/**
	 * Leaves every field null.
	 */
	protected KMIPBatchItem()
	{
	  super();
	}
  
	/**
	 * Builds a request item whose operation is taken from the payload; a null uid clears the ID
	 * and a null corrValue leaves the correlation value unset.
	 */
	public KMIPBatchItem(KMIPRequestPayload payload, byte[] uid, byte[] corrValue)
		throws KMIPException
	{
		if(payload == null)
			throw new KMIPException(7, Messages.getString("KMIPBatchItem.0"));
		
		this.payload = payload;
		setOperation(payload.getOperation());
		setUniqueMessageID(uid);
		setAsynchronousCorrelationValue(corrValue);
	}
  
	/**
	 * Builds a response item. The payload is kept only for ordinary responses; error and pending
	 * responses contribute just their result fields, and payload stays null.
	 */
	public KMIPBatchItem(int reqOrRespOperation, byte[] uid, KMIPResponsePayload payload)
		throws KMIPException
	{		
		// Stored directly rather than through setUniqueMessageID, so a null uid leaves the field
		// untouched.
		if(uid != null)
			uniqueMessageID = new KMIPDataOctetString(4325523, uid); 

		// 26 == Poll
		boolean isPoll = (reqOrRespOperation == 26) ? true : false;

		setOperation(reqOrRespOperation);

		// A missing payload is accepted only for operations 28 and 27, which get success status 0
		// and nothing else; any other operation fails with code 256.
		if(payload == null)
		{
			// Only these operations may come without a payload
			if((reqOrRespOperation == 28) 
					|| (reqOrRespOperation == 27))
			{
				setResultStatus(0);
				return;
			}
			else
				throw new KMIPException(256, 
											Messages.getString("KMIPBatchItem.1"));
		}
		else if(payload instanceof KMIPErrorResponse)
		{
			// The error response object is not stored as the payload, so serialization carries
			// only status, reason and message.
			KMIPErrorResponse error = (KMIPErrorResponse)payload;
			setResultStatus(error.getResultStatus());
			setResultReason(error.getResultReason());
			setResultMessage(error.getResultMessage());
		}
		else if(payload instanceof KMIPPendingResponse)
		{
			// Pending status 2 is forced here, and the correlation value is the handle used for a
			// later Poll or Cancel.
			KMIPPendingResponse pending = (KMIPPendingResponse)payload;
	        setResultStatus(2);
	        setAsynchronousCorrelationValue(pending.getAsynchronousCorrelationValue());
		}
		else
		{
			// A Poll response reports the operation of the payload it returns, so the Poll code 26
			// set above is replaced, for example by the payload's own operation code.
			if(isPoll)
			{
				logger.debug(MessageFormat.format(Messages.getString("KMIPBatchItem.2"), Utilities.intToHex(payload.getOperation())));
				setOperation(payload.getOperation());
			}
			
		  	int resStatus = payload.getResultStatus();
		  	this.resultStatus = new KMIPDataEnumeration(4325503, resStatus);
		  	// 1 == failure
		  	if(resStatus == 1)
		  	{
		  		Integer resReason = payload.getResultReason();
		  		if(resReason == null)
		  		{
		  			logger.debug(MessageFormat.format(Messages.getString("KMIPBatchItem.3"), payload.toString()));
		  			throw new KMIPException(256, 
									Messages.getString("KMIPBatchItem.4"));
		  		}		  		
		      
		  		setResultReason(resReason);
		  	}
		    
		  	// 2 == pending, 0 == success
		  	if((resStatus != 2) && (resStatus != 0))
		  	{
		  		String resMsg = payload.getResultMessage();
		  		if(resMsg != null)
		  		{
		  			logger.debug(MessageFormat.format(Messages.getString("KMIPBatchItem.26"), resMsg));
		  			setResultMessage(resMsg);
		  		}
		  	}
		  	
		  	this.payload = payload;
		}
	}
  
	/**
	 * Builds a failure item that never throws: status is always 1 and the reason is errorCode. A
	 * null operation or uid leaves that field unset, which checkParsed allows for a failed
	 * response but not for a request.
	 */
	public KMIPBatchItem(Integer reqOrRespOperation, byte[] uid, int errorCode, String errorMessage)   
	{

		if(reqOrRespOperation != null)
			operation = new KMIPDataEnumeration(4325468, reqOrRespOperation); 

		if(uid != null)
			uniqueMessageID = new KMIPDataOctetString(4325523, uid); 

		// Result status 1 == failure
		resultStatus = new KMIPDataEnumeration(4325503, 
				1);
					
		resultReason = new KMIPDataEnumeration(4325502, errorCode);
		if(errorMessage != null)
		{
			resultMessage = new KMIPDataTextString(4325501, errorMessage); 
		}
	}

  	public KMIPBatchItem(ParsingContext context, boolean moreThanOneBatchItem, KMIPDataTypeObject kmip)
  		throws KMIPException
  	{
  		// Must be a Batch Item structure
  		if(kmip.getTag() != 4325391)
  			throw new KMIPException(7, Messages.getString("KMIPBatchItem.5"));
  		
  		if(kmip.getType() != 1)
  			throw new KMIPException(7, Messages.getString("KMIPBatchItem.6"));
  		
  		ArrayList<KMIPDataTypeObject> data = ((KMIPDataStruct)kmip).getValue();
  		if(data == null)
  			throw new KMIPException(7, 
  										Messages.getString("KMIPBatchItem.7")); 
  		
  		int i = 0;
  		int total_items = data.size();

  		// Recorded so that isRequest does not depend on the payload class for parsed items.
  		isRequest = context.getIsRequest();
  		
  		this.moreThanOneBatchItem = moreThanOneBatchItem;
  		KMIPDataStruct payload = null;
  		KMIPDataTypeObject item;
  		int tag;
 
  		// Each field is assigned only when Utilities.writeValue accepts the current value for that
  		// tag; null entries are logged and skipped.
  		while(i < total_items)
  		{
  			item = data.get(i++);
		
  			if(item == null)
  			{
  				logger.error(Messages.getString("KMIPBatchItem.8"));
  				continue;
  			}
		
  			tag = item.getTag();
  			switch(tag)
  			{
	  			case 4325468: // operation
	  		        if(Utilities.writeValue(this.operation, tag) == true) 
	  		        	this.operation = item.getDataEnum(tag); 
	  		        break;
	  		        
	  			case 4325523: // unique batch item id
	  		        if(Utilities.writeValue(this.uniqueMessageID, tag) == true) 
	  		        	this.uniqueMessageID = item.getDataOctetString(tag); 
	  		        break;				
	  			
	  			// Both payload tags fill the same local structure; whether it becomes a request or
	  			// a response payload is left to the payload parser.
	  			case 4325497: // request payload
	  			case 4325500: // response payload
	  		        if(Utilities.writeValue(payload, tag) == true) 
	  		        	payload = item.getDataStruct(tag); 
	  		        break;
	  	  	
	  			case 4325503: // result status
	  		        if(Utilities.writeValue(this.resultStatus, tag) == true) 
	  		        	this.resultStatus = item.getDataEnum(tag); 
	  		        break;
	  	  	
	  			case 4325502: // result reason
	  		        if(Utilities.writeValue(this.resultReason, tag) == true) 
	  		        	this.resultReason = item.getDataEnum(tag); 
	  		        break;
	  	  	
	  			case 4325501: // result message
	  		        if(Utilities.writeValue(this.resultMessage, tag) == true) 
	  		        	this.resultMessage = item.getDataTextString(tag); 
	  		        break;
	  	   
	  			case 4325382: // asynchronous correlation value
	  		        if(Utilities.writeValue(this.asynchCorrelationValue, tag) == true) 
	  		        	this.asynchCorrelationValue = item.getDataOctetString(tag); 
	  		        break;
	  		        
	  			// The extension is parsed at once with the same context, unlike the payload, which
	  			// waits until the operation is known.
	  			case 4325457: // message extension
	  		        if(Utilities.writeValue(this.messageExtension, tag) == true) 
	  		        	this.messageExtension = new KMIPMessageExtension(context, item.getDataStruct(tag)); 
	  		        break;
	  		        
	  			default:
	  				// Any other tag is passed to handleUnrecognized.
	  				handleUnrecognized(context, item, KMIPText.getFieldName("KMIPText.FIELD_BATCH_ITEM"));
	  				break;
	  			}
	  		}
		
			// A payload is parsed only when both the operation and the payload structure are
			// present. Otherwise a warning is logged, except when the operation is 28, which may
			// legitimately lack a payload.
			if((payload == null) || (operation == null)) 
			{
				if((operation == null) || !operation.equals(new KMIPDataEnumeration(4325468, 28)))
				{
					logger.warn(Messages.getString("KMIPBatchItem.14")); 
				}
			}
			else
			{
				ArrayList<KMIPDataTypeObject> items = null;
				if(payload != null)
					items = payload.getValue();
			
				// The parser is chosen per protocol version and receives the operation code and
				// the whole item list, range 0 to size.
				KMIPConfig config = KMIPConfig.getInstance(context.getVersion());
				this.payload = config.getPayloadParser(context)
							.parsePayload(context, operation.getValue(), items , 0, (items == null ? 0 : items.size()));
			}
  	   }
    
  	/**
  	 * These helpers wrap raw values in their tags; a null reason, message or correlation value
  	 * leaves the field unchanged, whereas setUniqueMessageID clears its field.
  	 */
  	protected void setOperation(int operation)
  	{
  		this.operation = new KMIPDataEnumeration(4325468, operation); 
  	}
  	
  	protected void setResultStatus(int status)
  	{
  		this.resultStatus = new KMIPDataEnumeration(4325503, status); 
  	}
  	
  	protected void setResultReason(Integer reason)
  	{
  		if(reason != null)
  			this.resultReason = new KMIPDataEnumeration(4325502, reason); 
  	}
  	
  	protected void setResultMessage(String resultMessage) 
  	{
  		if(resultMessage != null)
  			this.resultMessage = new KMIPDataTextString(4325501, resultMessage); 
  	}
  	
  	protected void setAsynchronousCorrelationValue(byte[] bs)
  	{
  		if(bs != null) 
  			this.asynchCorrelationValue = new KMIPDataOctetString(4325382, bs);
  	}
      
	/**
	 * Replaces the operation as given, including null, without re-tagging.
	 */
	public void setOperation(KMIPDataEnumeration operation) 
	{
		this.operation = operation;
	}
  
	public Integer getOperation()
	{
		if (this.operation == null)
		{
			return null;
		}
		
		return this.operation.getValue();
	}
	
	public void setUniqueMessageID(byte[] id)
	{
		if (id == null)
		    this.uniqueMessageID = null;
		else
		    this.uniqueMessageID = new KMIPDataOctetString(4325523, id);
	}
  
 	public byte[] getUniqueMessageID()
	{
		if (this.uniqueMessageID == null)
			return null;
		
		return this.uniqueMessageID.getValue();
	}
  
	/**
	 * The flag set during parsing wins. Otherwise the payload class decides, and an item without a
	 * payload, such as a built error or pending response, throws code 4.
	 */
	public boolean isRequest() throws KMIPException
	{
		if (this.isRequest != null)
	    	return this.isRequest.booleanValue();
		
	    if (this.payload != null) 
	    {
	    	if ((this.payload instanceof KMIPRequestPayload))
	    		return true;
	      
	    	if ((this.payload instanceof KMIPResponsePayload)) 
	    		return false;
	    }
		
	    throw new KMIPException(4, "Unable to determine if message is request or response!");
	}
  
	public boolean isAsynchronous()
	{
		return this.asynchCorrelationValue != null;
	}
	
	public KMIPPayload getPayload()
	{
		return this.payload;
	}
	
	public Integer getResultStatus() { 
		if (this.resultStatus == null)
			return null;
		
		return this.resultStatus.getValue();
	}
  
	public Integer getResultReason()
	{
		if (this.resultReason == null)
			return null;
		
		return this.resultReason.getValue();
	}
	
	public String getResultMessage()
	{
		if (this.resultMessage != null) {
			return this.resultMessage.getValue();
		}
		
		return null;
	}  
	
	public byte[] getAsynchCorrelationValue()
	{
		if(this.asynchCorrelationValue != null)
			return this.asynchCorrelationValue.getValue();
		
	    return null;
	}
  
	public void addMessageExtension(KMIPMessageExtension extension)
	{
		this.messageExtension = extension;
	}
	
	public KMIPMessageExtension getMessageExtension() 
	{
		return this.messageExtension;
	}
  
	/**
	 * Fields are added in a fixed order: operation, ID, status, reason, message, correlation
	 * value, then payload and extension. The payload is wrapped with the request or response
	 * payload tag according to its class.
	 */
	public KMIPDataStruct getKMIPDataTypeObject()
		throws KMIPException
	{
		KMIPDataStruct kmipData = new KMIPDataStruct(4325391);
		kmipData.add(this.operation);
		kmipData.add(this.uniqueMessageID);
		kmipData.add(this.resultStatus);
		kmipData.add(this.resultReason); 
		kmipData.add(this.resultMessage);
		kmipData.add(this.asynchCorrelationValue);
		
		if(this.payload != null) 
		{
			// Request payload or response payload structure
			if (this.payload instanceof KMIPRequestPayload)
				kmipData.add(new KMIPDataStruct(4325497, this.payload.getKMIPDataTypeObjects()));
			else
				kmipData.add(new KMIPDataStruct(4325500, this.payload.getKMIPDataTypeObjects()));
	    }
		
		if(this.messageExtension != null)
			kmipData.add(this.messageExtension.getKMIPDataTypeObject()); 
		
		return kmipData;
	}
  
	/**
	 * A single payload gets no batch item ID, while two or more each get a random ID, which
	 * checkParsed requires when there is more than one item. A KMIPException, such as one for a
	 * null payload, is rethrown as IllegalArgumentException.
	 */
	public static ArrayList<KMIPBatchItem> createBody(KMIPRequestPayload... pArr)
	{
		try
		{
			int size = pArr.length;
			ArrayList<KMIPBatchItem> items = new ArrayList<KMIPBatchItem>(size);	
		
			if (size > 1) 
			{
				for (int i = 0; i < size; i++)
					items.add(new KMIPBatchItem(pArr[i], KMIPMessage.getRandomID(), null));

			} else
				items.add(new KMIPBatchItem(pArr[0], null, null));
	  	
			return items;
		} catch (KMIPException e) 
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
	
	@Override
	public String toString()
	{
		return toString(0 /* start indent=0 */);
	}
  
	/**
	 * Falls back to the one-line form if building or formatting the structure fails.
	 */
	public String toString(int startIndent)
	{
		String debugOutput; 
		try
		{ 
			debugOutput = Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), startIndent);
		} catch(Exception e) 
		{
			logger.error(Messages.getString("KMIPBatchItem.20"), e); 
			debugOutput = toOnelineString(); 
		} 
	    return debugOutput;
	}
	
	public String toOnelineString()
	{
		StringBuilder output = new StringBuilder();
		output.append("KMIPBatchItem");
		output.append(" { ");
	     
		// The operation is always written, with an empty default when missing; the other fields
		// appear only when set.
		output.append(Utilities.getVariableValueAsString(4325468, this.operation, ""));
	     
		if(this.uniqueMessageID != null)
			output.append(Utilities.getVariableValueAsString(4325523, this.uniqueMessageID)); 
	     
		if(this.resultStatus != null)
			output.append(Utilities.getVariableValueAsString(4325503, this.resultStatus)); 
	     
		if(this.resultReason != null)
			output.append(Utilities.getVariableValueAsString(4325502, this.resultReason)); 
	     
		if(this.resultMessage != null)
			output.append(Utilities.getVariableValueAsString(4325501, this.resultMessage));
	     
		if(this.asynchCorrelationValue != null)
			output.append(Utilities.getVariableValueAsString(4325382, this.asynchCorrelationValue)); 
	     
		if(this.payload != null)
			output.append(this.payload.toOnelineString());
	     
		if(this.messageExtension != null) 
			output.append(this.messageExtension.toOnelineString()); 
	     
		output.append(" } ");
		
		return output.toString();
	}  
  
	/*
	 * (non-Javadoc)
	 * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkInput()
	 */
	@Override
	public void checkInput() 
		throws IllegalArgumentException
	{
		// Only the message of the KMIPException is carried into the IllegalArgumentException.
		try
		{
			checkParsed(); 
		} catch(KMIPException e) 
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}
  
	/*
	 * (non-Javadoc)
	 * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkParsed()
	 */
	@Override
	public void checkParsed()
		throws KMIPException
	{
		if(moreThanOneBatchItem == null)
		{
			throw new KMIPException(7, "Batch Count not defined");
		}

		// Result status: 0 == success, 1 == failure, 2 == pending
		if ((getOperation() == null) && ((this.isRequest() || (getResultStatus() == null) || (getResultStatus().intValue() != 1))))
			throw new KMIPException(7, Messages.getString("KMIPBatchItem.9"));

		if (moreThanOneBatchItem && (getUniqueMessageID() == null)) {
			throw new KMIPException(7, Messages.getString("KMIPBatchItem.10"));
		}

		// For responses, status is mandatory. Status 2 needs a correlation value, and any other
		// non-zero status needs a reason; for example, status 1 with no reason fails with code 7.
		if (!this.isRequest()) 
		{
			if (getResultStatus() == null) 
			{
				throw new KMIPException(7, Messages.getString("KMIPBatchItem.11"));
			}
		
			if (getResultStatus().intValue() == 2) 
			{
				if(getAsynchCorrelationValue() == null)
		    		throw new KMIPException(7, Messages.getString("KMIPBatchItem.12"));
			} else if ((getResultStatus().intValue() != 0) && (getResultReason() == null)) {
				throw new KMIPException(7, Messages.getString("KMIPBatchItem.13"));
			}
		}
		
		// The payload is validated last, after the batch item's own fields.
		if (this.payload != null) 
		{
			this.payload.checkParsed();
		}
	}
  
	@Override
	public void handleUnrecognized(ParsingContext pCtx, KMIPDataTypeObject data, String strName)
		throws KMIPException
	{
		// Uses the default config instance, not the versioned one, and always reports the batch
		// item field name rather than strName.
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(pCtx, data, KMIPText.getFieldName("KMIPText.FIELD_BATCH_ITEM")); 
	}
}
