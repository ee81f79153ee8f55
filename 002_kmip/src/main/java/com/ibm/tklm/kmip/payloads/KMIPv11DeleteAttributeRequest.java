package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.util.ArrayList;

/**
 * Representation of a version 1.1 Delete Attribute request payload.
 * 
 * The Delete Attribute request is defined by the parent KMIPDeleteAttributeRequest, as it has no further
 * components.
 *
 */
public class KMIPv11DeleteAttributeRequest extends KMIPDeleteAttributeRequest {
    
    /**
     * Creates and sets up all parameters for a Delete Attribute request
     *
     * @param uniqueIdentifier The Unique Identifier of the object
     * @param attributeName The name of the attribute to be deleted
     * @param attributeIndex The index of the attribute to be deleted
     */
    public KMIPv11DeleteAttributeRequest(String uniqueIdentifier, String attributeName, Integer attributeIndex) {
        super(uniqueIdentifier, attributeName, attributeIndex);
    }

    /**
     * Constructor method for a KMIPDeleteAttributeRequest from a list of KMIPDataTypeObjects
     * 
     * @param dtos The list of KMIPDataTypeObjects to generate a KMIPDeleteAttributeRequest from
     * @param startIndex The index to start from (inclusive)
     * @param endIndex The index to stop (exclusive)
     * @throws KMIPException If there is an error parsing the KMIP objects
     */
    public KMIPv11DeleteAttributeRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> dtos, int startIndex, int endIndex) 
            throws KMIPException {
	super(context, dtos, startIndex, endIndex);
    }  
    
    @Override
    public void checkParsed() throws KMIPException {
        // Parent rules run first, so their failures are reported ahead of the missing-index error
        // below.
        super.checkParsed();
        // In this version the attribute index is mandatory for a parsed request, even when the
        // parent accepts its absence.
        if(attributeIndex == null) {
            throw new KMIPException(7,
                    KMIPText.getErrorFieldIsNull( "KMIPText.FIELD_ATTRIBUTE_INDEX" ) );
        }
    }

}
