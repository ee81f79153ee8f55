package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.util.ArrayList;

/**
 * Representation of a version 1.1 Add Attribute request payload.
 * 
 * The Add Attribute request contains the Unique Identifier of the object, and a new attribute.
 *
 */
public class KMIPv11AddAttributeRequest extends KMIPAddAttributeRequest {

    /**
     * Creates and sets up all parameters for an Add Attribute request
     *
     * @param uniqueIdentifier The Unique Identifier of the object
     * @param attribute The new attribute to add
     */
    public KMIPv11AddAttributeRequest(String uniqueIdentifier, KMIPAttribute attribute) {
        super(uniqueIdentifier, attribute);
    }

    /**
     * Constructor method for a KMIPAddAttributeRequest from a list of KMIPDataTypeObjects
     * 
     * @param dtos The list of KMIPDataTypeObjects to generate a KMIPAddAttributeRequest from
     * @param startIndex The index to start from (inclusive)
     * @param endIndex The index to stop (exclusive)
     * @throws KMIPException If there is an error parsing the KMIP objects
     */
    public KMIPv11AddAttributeRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> dtos, int startIndex, int endIndex) 
            throws KMIPException {
	super(context, dtos, startIndex, endIndex);
    }  
    
    /**
     * This method checks if a payload parsed with the parsing constructor satisfies the KMIP specification of
     * Mandatory / Optional fields and any other restictions not yet checked by the parser.
     * It is expected to be responding to an invocation of the parsing constructor.
     * 
     * @throws KMIPException in case a violation of the specification is encountered. 
     */
    @Override
    public void checkParsed() throws KMIPException {
        // A parsed Add Attribute request must carry an attribute before its index can be checked.
        if(this.attribute == null) {
            throw new KMIPException(7, 
                    "Attribute is not specified" );
        }
        // A missing index is rejected, and so is any value other than -1. Only an explicit -1
        // passes, so a caller-supplied index is never accepted.
        if(attribute.getIndex() == null || attribute.getIndex().intValue() != -1) {
            throw new KMIPException(7, 
                    "Attribute Index SHALL be set to -1 in an Add Attribute request." );
        }
        // The attribute's own checks run only after both payload-level rules above have passed.
        this.attribute.checkParsed();
    }

}
