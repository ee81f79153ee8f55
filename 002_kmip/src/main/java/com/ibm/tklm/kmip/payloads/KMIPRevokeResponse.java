package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Representation of a Revoke response payload.
 * 
 * The Revoke response payload contains the Unique Identifier to the object.
 *
 */
public class KMIPRevokeResponse extends KMIPResponsePayload {

    /**
     * Stays null when built from a null String or when the parsed payload lacks the identifier
     * tag. checkParsed rejects the parsed case.
     */
    private static Logger logger = Logger.getLogger( KMIPRevokeResponse.class.getName() );

    private KMIPDataTextString uniqueIdentifier;

    /**
     * Creates and sets up all parameters for a Revoke response
     *
     * @param uniqueIdentifier The unique identifier of the object; if null, no identifier is set
     * @throws KMIPException In case there is an error building the data structure
     */
    public KMIPRevokeResponse(String uniqueIdentifier) throws KMIPException {
        // A null identifier leaves the field unset. The payload then serialises to an empty list
        // and getUniqueIdentifier returns null.
        if(uniqueIdentifier!= null) {
            this.uniqueIdentifier = new KMIPDataTextString( 4325524, uniqueIdentifier );
        }
    }

    /**
     * Constructor method for a KMIPRevokeResponse from a list of KMIPDataTypeObjects
     * 
     * @param dtos The list of KMIPDataTypeObjects to generate a KMIPRevokeResponse from
     * @param startIndex The index to start from (inclusive)
     * @param endIndex The index to stop (exclusive)
     * @throws KMIPException If there is an error parsing the KMIP objects
     */
    public KMIPRevokeResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> dtos, int startIndex, int endIndex)
            throws KMIPException {
	logger.debug(KMIPText.getPayloadParsingLogText( getOperation(), isRequest() ));
        // The index is advanced inside the get call rather than in the loop header, so the
        // continue for a null entry still moves on to the next element.
        for (int i = startIndex; i < endIndex;) {
            KMIPDataTypeObject o = dtos.get(i++);
            // null entries are skipped
            if (o == null) {
		logger.debug( KMIPText.getParsedObjectIsNullText() );
                continue;
            }
            int tag = o.getTag();
            switch (tag) {
	       	case 4325524:
        		// The field is assigned only when writeValue accepts it against the value already
        		// held, so writeValue decides how a repeated identifier tag is treated.
        		if(writeValue( this.uniqueIdentifier, tag)) {
		            this.uniqueIdentifier = o.getDataTextString(tag);
        		}
        		break;
            default:
        		// Any tag other than the identifier is handed to handleUnrecognized rather than
        		// dropped here.
        		handleUnrecognized( context, o );
            }
        }
    }
    
    @Override
    public void checkParsed() throws KMIPException {
        // A parsed Revoke response must carry the identifier, and its absence fails here with code
        // 7.
        if (this.uniqueIdentifier == null) {
            throw new KMIPException( 7,
                    KMIPText.getErrorFieldIsNull( "KMIPText.FIELD_UNIQUE_IDENTIFIER" ) );
        }
    }

    /**
     * Returns the Unique Identifier for the target object.
     * 
     * @return The unique identifier; returns null if not set
     */
    public String getUniqueIdentifier() {
        if (this.uniqueIdentifier == null) return null;
        return uniqueIdentifier.getValue();
    }

    /**
     * Returns the Operation value for a Revoke response.
     * 
     * @return The Operation value for a Revoke response
     */
    @Override
    public int getOperation() {
        return 19;
    }

    /**
     * Returns a list of objects for this class and subclass that represent a KMIP request or partial Response.
     * For use in constructing a KMIP Response to an alternate *request* protocol (e.g. XML and JSON).
     * 
     * @return An ArrayList of KMIPDataTypeObjects that represent the fields of this object
     * @throws KMIPException In case there is an error building the list
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
        ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>();
        // An unset identifier is left out rather than added as a null element, so the list may be
        // empty.
        if(uniqueIdentifier != null) {
            list.add(uniqueIdentifier);
        }
        return list;
    }

    
    /**
     * Returns the object as a single line String.
     * 
     * @return The object as a single line String
     */
    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPRevokeResponse").append(" { ");
        sb.append(Utilities.getVariableValueAsString( 4325524, this.uniqueIdentifier, "" ));
        sb.append(" } ");
        return sb.toString();
    }

}
