package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Representation of a version 1.1 Discover Versions response payload.
 * 
 * The Discover Versions response contains a optional list of supported protocol versions.
 *
 */
public class KMIPv11DiscoverVersionsResponse extends KMIPResponsePayload {
    
    private static Logger logger = Logger.getLogger( KMIPv11DiscoverVersionsResponse.class.getName() );
    
    /**
     * Either null or non-empty, because every constructor creates the list only when at least one
     * version is added. It is protected so subclasses read it directly.
     */
    protected ArrayList<KMIPProtocolVersion> protocolVersions;

    /**
     * Creates and sets up all parameters for a Discover Versions response
     * 
     * @param protocolVersions Optional KMIPProtocolVersions to be used
     */
    public KMIPv11DiscoverVersionsResponse(KMIPProtocolVersion ... protocolVersions) {
        // A call with no arguments passes an empty array and leaves the field null. Elements are
        // copied as given, without filtering nulls.
        if(protocolVersions != null && protocolVersions.length > 0) {
            this.protocolVersions = new ArrayList<KMIPProtocolVersion>(protocolVersions.length);
            for(int i = 0; i < protocolVersions.length; i++) {
                this.protocolVersions.add(protocolVersions[i]);
            }
        }
    }
    
    /**
     * Creates and sets up all parameters for a Discover Versions response
     * 
     * @param protocolVersions An optional ArrayList of KMIPProtocolVersions to be used
     */
    public KMIPv11DiscoverVersionsResponse(ArrayList<KMIPProtocolVersion> protocolVersions) {
        // Copies into a new list, so later changes to the caller's list do not reach this
        // response. The version objects are shared.
        if(protocolVersions != null && protocolVersions.size() > 0) {
            this.protocolVersions = new ArrayList<KMIPProtocolVersion>(protocolVersions.size());
            this.protocolVersions.addAll(protocolVersions);
        }
    }

    /**
     * Constructor method for a KMIPDiscoverVersionsResponse from a list of KMIPDataTypeObjects
     * 
     * @param dtos The list of KMIPDataTypeObjects to generate a KMIPDiscoverVersionsResponse from
     * @param startIndex The index to start from (inclusive)
     * @param endIndex The index to stop (exclusive)
     * @throws KMIPException If there is an error parsing the KMIP objects
     */
    public KMIPv11DiscoverVersionsResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> dtos, int startIndex, int endIndex)
            throws KMIPException {
	logger.debug(KMIPText.getPayloadParsingLogText( getOperation(), isRequest() ));
        // The index is advanced in the get call, so the continue for a null entry still moves
        // forward.
        for (int i = startIndex; i < endIndex;) {
            KMIPDataTypeObject o = dtos.get(i++);
            // null entries are skipped
            if (o == null) {
        	logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = o.getTag();
            switch (tag) {
            case 4325481:
        	if(this.protocolVersions == null) {
                    this.protocolVersions = new ArrayList<KMIPProtocolVersion>();
                }
        	// Repeated version tags accumulate in the order they appear.
        	KMIPProtocolVersion pv = new KMIPProtocolVersion( context, o.getDataStruct(tag) );
        	// Each version is checked before it is stored, so one invalid entry fails the whole
        	// payload before later entries are read.
        	pv.checkParsed();
                this.protocolVersions.add( pv );
                break;
            default:
                handleUnrecognized( context, o );
                break;
            }
        }
    }
    
    
    /**
     * Get the response structure from this response.
     * @return an ArrayList of KMIPProtocolVersions or null if not specified
     */
    public ArrayList<KMIPProtocolVersion> getProtocolVersions() {
        // Returns the held list itself rather than a copy.
        return this.protocolVersions;
    }
    
    /**
     * Returns the Operation value for a Discover Versions response.
     * 
     * @return The Operation value for a Discover Versions response
     * @see com.ibm.tklm.kmip.payloads.KMIPResponsePayload#getOperation()
     */
    @Override
    public int getOperation() {
        return 30;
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
        // Versions are emitted in their held order. The list is empty when none are set.
        ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>(1);
        if(this.protocolVersions != null) {
            for(int i = 0; i < this.protocolVersions.size(); i++) {
        	list.add( this.protocolVersions.get( i ).getKMIPDataTypeObject() );
            }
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
        // The label omits the v11 prefix of the class name.
        sb.append("KMIPDiscoverVersionsResponse").append(" { "); 
        if(this.protocolVersions != null) {
            for(int i = 0; i < this.protocolVersions.size(); i++) {
                // Only the first version uses the three-argument form. A null list prints just the
                // braces.
                if(i == 0) {
                    sb.append( Utilities.getVariableValueAsString( 4325481, this.protocolVersions.get( i ).getKMIPDataTypeObject(), "" ));
                } else {
                    sb.append( Utilities.getVariableValueAsString( 4325481, this.protocolVersions.get( i ).getKMIPDataTypeObject() ));
                }
            }
        }
        sb.append(" } ");
        return sb.toString();
    }
}
