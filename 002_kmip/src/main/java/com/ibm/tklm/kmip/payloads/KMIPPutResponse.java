/*
 * Carries the unique identifier returned for a put operation. It is built from a string or parsed
 * from a slice of tagged objects; only the identifier tag is kept, and anything else goes to
 * handleUnrecognized. checkParsed then requires the identifier, and getKMIPDataTypeObjects and
 * toOnelineString return it as a one-element list or a log line.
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

public class KMIPPutResponse extends KMIPResponsePayload {
    
    private static Logger logger = Logger.getLogger(KMIPPutResponse.class.getName());

	protected KMIPDataTextString uniqueIdentifier;
	
	/**
	 * A null identifier leaves the field null; nothing is thrown here, and checkParsed reports the
	 * missing identifier.
	 */
	public  KMIPPutResponse(String uniqueIdentifier) throws KMIPException {
		if (uniqueIdentifier != null)
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
	}
	
	public KMIPPutResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int start, int end)
            throws KMIPException {
        logger
                .debug(KMIPText.getPayloadParsingLogText(this.getOperation(), isRequest()));

        // Reads indexes start through end minus one and logs and skips null entries; the
        // identifier is replaced only when writeValue, given the current value and tag, returns
        // true.
        while (start < end) {
            KMIPDataTypeObject o = objects.get(start++);
            if (o == null)
                logger.debug(KMIPText.getParsedObjectIsNullText());
            else {
                int tag = o.getTag();
                switch (tag) {
                case 4325524:
                    if (super.writeValue(this.uniqueIdentifier, tag))
                        this.uniqueIdentifier = o.getDataTextString(tag);
                    break;
                default:
                    handleUnrecognized(context, o);
                }
            }
        }
        
    }
	
	@Override
	public void checkParsed() throws KMIPException {
		if (this.uniqueIdentifier == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
	}
	
	public String getUniqueIdentifier() {
		return (this.uniqueIdentifier == null) ? null : this.uniqueIdentifier.getValue();
	}

	@Override
	public int getOperation() {
		return 28;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		// The list always holds exactly one entry, the identifier field as stored.
		ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>();
		
		a.add(uniqueIdentifier);
		
		return a;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPPutResponse");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325524, this.uniqueIdentifier, ""));
		sb.append(" } ");
		return sb.toString();
	}
}
