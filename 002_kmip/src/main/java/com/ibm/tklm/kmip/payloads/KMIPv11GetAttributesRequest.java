package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Representation of a version 1.1 Get Attributes request payload.
 * 
 * The Get Attributes request is defined by the parent KMIPGetAttributesRequest class, as it has no further
 * components.
 *
 */
public class KMIPv11GetAttributesRequest extends KMIPGetAttributesRequest {

    /**
     * Constructor method for a KMIPGetAttributesRequest from a list of KMIPDataTypeObjects
     * 
     * @param dtos The list of KMIPDataTypeObjects to generate a KMIPGetAttributesRequest from
     * @param startIndex The index to start from (inclusive)
     * @param endIndex The index to stop (exclusive)
     * @throws KMIPException If there is an error parsing the KMIP objects
     */
    public KMIPv11GetAttributesRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> dtos, int startIndex, int endIndex) 
            throws KMIPException {
	super(context, dtos, startIndex, endIndex);
    }  

    @Override
    public void checkParsed() throws KMIPException {
        // With zero or one name no duplicate is possible, so the set is built only for two or more
        // names.
        if(this.attributeNames != null && attributeNames.size() > 1) {
            HashSet<String> names = new HashSet<String>();
            for(int i = 0; i < attributeNames.size(); i++) {
                // HashSet.add returns false on a repeat, so the first repeated name is reported.
                // Names are compared by exact string value, so differing case counts as distinct.
                if(!names.add( attributeNames.get( i ).getValue() )) {
                    throw new KMIPException(7, 
                            MessageFormat.format( "Attribute Name specified more than once: {0}", attributeNames.get( i ).getValue() ) ); 
                }
            }
        }
    }
}
