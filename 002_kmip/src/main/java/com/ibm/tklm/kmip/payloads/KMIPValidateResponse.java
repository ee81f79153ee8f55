package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Representation of a Validate Response payload.
 * 
 * The Validate Response payload contains the validity information of the certificate chains.
 *
 */
public class KMIPValidateResponse extends KMIPResponsePayload {

    private static Logger logger = Logger.getLogger( KMIPValidateResponse.class.getName() );

    /**
     * Stays null after parsing when the tag is absent, and checkParsed rejects that.
     */
    private KMIPDataEnumeration validityIndicator;

    /**
     * Create and sets up all parameters for a Validate response
     *
     * @param validityIndicator Indicates whether the certificate is valid at a certain date.
     * @throws KMIPException In case the validityIndicator parameter is invalid
     */
    public KMIPValidateResponse(Integer validityIndicator) throws KMIPException {
        // The enumeration is built unconditionally. Any rejection of the value reaches the caller
        // as KMIPException from KMIPDataEnumeration.
        this.validityIndicator = new KMIPDataEnumeration( 4325531, validityIndicator );
    }

    /**
     * Construct a Validate Response from a list of KMIPDataTypeObjects
     *
     * @param dtos The list of KMIPDataTypeObjects
     * @param startIndex Starting point for the parsing
     * @param endIndex End point for parsing
     * @throws KMIPException In case there is an error parsing the payload
     */
    public KMIPValidateResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> dtos, int startIndex, int endIndex)
            throws KMIPException {
	logger.debug(KMIPText.getPayloadParsingLogText( getOperation(), isRequest() ));
        // The index is advanced in the get call, so skipping a null entry still moves forward.
        for (int i = startIndex; i < endIndex;) {
            KMIPDataTypeObject o = dtos.get(i++);
            // null entries are skipped
            if (o == null) {
        	logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = o.getTag();
            switch (tag) {
	    	case 4325531:
	    	    // The indicator is assigned only when writeValue accepts it against the value
	    	    // already held.
	    	    if(writeValue( this.validityIndicator, tag)) {
	    		this.validityIndicator = o.getDataEnum( tag );
	    	    }
                    break;
            default:
                handleUnrecognized( context, o );
                break;
            } 
        }
    }

    @Override
    public void checkParsed() throws KMIPException {
        // A parsed Validate response must carry the validity indicator, and its absence fails with
        // code 7.
        if (this.validityIndicator == null) {
            throw new KMIPException( 7,
                    KMIPText.getErrorFieldIsNull( "KMIPText.FIELD_VALIDITY_INDICATOR" ) );
        }
    }

    /**
     * @return the validityIndicator
     */
    public Integer getValidityIndicator() {
        if (this.validityIndicator == null) return null;
        return this.validityIndicator.getValue();
    }

    /**
     * @return A list of the DTOs collected by this object
     * @throws KMIPException In case there is an error building the list
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
        // Capacity 1 fits the single possible field. The list is empty when no indicator is held.
        ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>( 1 );
        if (this.validityIndicator != null) {
    	    list.add( this.validityIndicator );
        }
        return list;
    }

    @Override
    public int getOperation() {
        // Reports the same operation value as KMIPValidateRequest, so request and response pair on
        // it.
        return 23;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPValidateResponse").append(" { ");
        sb.append(Utilities.getVariableValueAsString( 4325531, this.validityIndicator, "" ));
        sb.append(" } ");
        return sb.toString();
    }

}
