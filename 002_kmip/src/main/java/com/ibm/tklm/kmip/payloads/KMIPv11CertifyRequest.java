package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

/**
 * Representation of a version 1.1 Certify request payload.
 * 
 * The Certify request is defined by the parent KMIPCertifyRequest class.
 *
 */
public class KMIPv11CertifyRequest extends KMIPCertifyRequest {

    /**
     * Creates and sets up all parameters for a Certify request
     *
     * @param uniqueIdentifier The Unique Identifier of the object associated with the request
     * @param certificateType The certificate type
     * @param certificateRequest The byte array of the Certificate Request
     * @param names The array of Names to be used for the certificate subject name
     * @param attributeArray An array of attributes of the KMIPAttribute class
     */
    public KMIPv11CertifyRequest(String uniqueIdentifier, Integer certificateType, byte[] certificateRequest,
            Name[] names, KMIPAttribute[] attributeArray) {
        super(uniqueIdentifier, certificateType, certificateRequest, names, attributeArray);
    }

    /**
     * Constructor method for a KMIPCertifyRequest from a list of KMIPDataTypeObjects
     * 
     * @param dtos The list of KMIPDataTypeObjects to generate a KMIPCertifyRequest from
     * @param startIndex The index to start from (inclusive)
     * @param endIndex The index to stop (exclusive)
     * @throws KMIPException If there is an error parsing the KMIP objects
     */
    public KMIPv11CertifyRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> dtos, int startIndex, int endIndex) 
            throws KMIPException {
	super(context, dtos, startIndex, endIndex);
    }  
    
    @Override
    public void checkParsed() throws KMIPException {
        // Only template attributes are checked, against this operation and the request direction.
        // A payload without a template, or whose template returns a null attribute array, passes
        // unchecked.
        if(this.templateAttribute != null) {
            KMIPAttribute[] items = this.templateAttribute.getAttributes();
            if( items != null ) {
                Utilities.checkAttributes(getOperation(), isRequest(), items);
            }
        }
    }

}
