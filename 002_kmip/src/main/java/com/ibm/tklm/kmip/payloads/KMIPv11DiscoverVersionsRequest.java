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
 * Representation of a version 1.1 Discover Versions request payload.
 * 
 * The Discover Versions request contains a optional list of supported protocol versions.
 *
 */
public class KMIPv11DiscoverVersionsRequest extends KMIPRequestPayload {
    
    private static Logger logger = Logger.getLogger( KMIPv11DiscoverVersionsRequest.class.getName() );
    
    /**
     * Either null or non-empty, because every constructor creates the list only when at least one
     * version is added. It is protected so subclasses read it directly.
     */
    protected ArrayList<KMIPProtocolVersion> protocolVersions;

    /**
     * Creates and sets up all parameters for a Discover Versions request
     * 
     * @param protocolVersions Optional KMIPProtocolVersions to be used
     */
    public KMIPv11DiscoverVersionsRequest(KMIPProtocolVersion ... protocolVersions) {
        // A call with no arguments passes an empty array and leaves the field null. Elements are
        // added as given, null elements included.
        if(protocolVersions != null && protocolVersions.length > 0) {
            this.protocolVersions = new ArrayList<KMIPProtocolVersion>(protocolVersions.length);
            for(int i = 0; i < protocolVersions.length; i++) {
                this.protocolVersions.add(protocolVersions[i]);
            }
        }
    }
    
    /**
     * Creates and sets up all parameters for a Discover Versions request
     * 
     * @param protocolVersions An optional ArrayList of KMIPProtocolVersions to be used
     */
    public KMIPv11DiscoverVersionsRequest(ArrayList<KMIPProtocolVersion> protocolVersions) {
        // Copies into a new list, so later changes to the caller's list do not affect this
        // request. The version objects themselves are shared.
        if(protocolVersions != null && protocolVersions.size() > 0) {
            this.protocolVersions = new ArrayList<KMIPProtocolVersion>(protocolVersions.size());
            this.protocolVersions.addAll(protocolVersions);
        }
    }

    /**
     * Constructor method for a KMIPDiscoverVersionsRequest from a list of KMIPDataTypeObjects
     * 
     * @param dtos The list of KMIPDataTypeObjects to generate a KMIPDiscoverVersionsRequest from
     * @param startIndex The index to start from (inclusive)
     * @param endIndex The index to stop (exclusive)
     * @throws KMIPException If there is an error parsing the KMIP objects
     */
    public KMIPv11DiscoverVersionsRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> dtos, int startIndex, int endIndex)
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
        	// Each version is checked as soon as it is parsed, so an invalid entry aborts parsing
        	// before later entries are read.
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
     * Get the Protocol Versions data structure from this request.
     * 
     * @return an ArrayList of KMIPProtocolVersions or null if not specified
     */
    public ArrayList<KMIPProtocolVersion> getProtocolVersions() {
        // Returns the held list itself, so callers can modify this request through it.
        return this.protocolVersions;
    }
    
    /**
     * Returns the Operation value for a Discover Versions request.
     * 
     * @return The Operation value for a Discover Versions request
     * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#getOperation()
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
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        // Versions are emitted in the order they were given or parsed. The list is empty when none
        // are held.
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
        sb.append("KMIPDiscoverVersionsRequest").append(" { "); 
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
