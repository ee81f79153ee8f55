/*
 * Turns the header structure into a KMIPHeader, rejecting a null input with KMIPException code 7
 * before construction; the KMIPHeader constructor does all the field reading.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

public class KMIPHeaderParser {

    public KMIPHeaderParser() {
        super();
    }

    public KMIPHeader parseHeader(
            KMIPDataTypeObject headerStruct)
    		throws KMIPException {

        // nothing to parse
    	if (headerStruct == null)
    		throw new KMIPException(7,
    				KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HEADER"));
    	
        return new KMIPHeader(headerStruct);
    }
}
