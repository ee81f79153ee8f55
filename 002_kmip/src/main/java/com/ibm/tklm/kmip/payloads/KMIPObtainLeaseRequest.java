/*
 * Builds the request payload for operation code 16, which carries nothing but an optional unique
 * identifier. It is built from a caller string or parsed from a slice of decoded objects, and it
 * encodes back to a list holding at most that one identifier.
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

public class KMIPObtainLeaseRequest extends KMIPRequestPayload{

	private static Logger logger = Logger.getLogger(KMIPObtainLeaseRequest.class.getName());

	/**
	 * Null when no identifier was given or parsed. getUniqueIdentifier then returns null and the
	 * encoded list is empty.
	 */
	private KMIPDataTextString uniqueIdentifier;

	/**
	 * @param uniqueIdentifier If NULL, no unique identifier is sent
	 */
	public KMIPObtainLeaseRequest(String uniqueIdentifier){
		if(uniqueIdentifier != null)
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
	}


	/**
	 * No checkParsed override is defined here. Every tag besides the identifier's goes to
	 * handleUnrecognized, and a repeated identifier makes writeValue throw unless parsing is
	 * forgiving.
	 */
	public KMIPObtainLeaseRequest(ParsingContext ctx, ArrayList<KMIPDataTypeObject> payloadContents, int index, int size) throws KMIPException{
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		for(int i=index; i<size; i++){
			KMIPDataTypeObject obj = payloadContents.get(i);
			if(obj == null){
				logger.debug(KMIPText.getParsedObjectIsNullText());
			}else{
				int currentTag = obj.getTag();
				switch(currentTag){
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


	public String getUniqueIdentifier(){
		if(this.uniqueIdentifier == null)	return null;
		return this.uniqueIdentifier.getValue();
	}



	@Override
	public int getOperation() {
		return 16;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// A capacity of one matches the single entry this payload can hold.
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>(1);
		if(this.uniqueIdentifier != null)
			objects.add(this.uniqueIdentifier);
		return objects;
	}

	/**
	 * Also used by toString(int) as its output when encoding the fields throws.
	 */
	@Override
	public String toOnelineString(){
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPObtainLeaseRequest");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier, ""));
		sb.append(" } ");
		return sb.toString();
	}
}
