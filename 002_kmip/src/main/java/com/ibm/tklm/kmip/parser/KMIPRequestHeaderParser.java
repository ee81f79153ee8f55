/*
 * Applies one optional request-header field to an existing KMIPHeader, chosen by the field's tag:
 * the asynchronous indicator, authentication, batch error continuation option, batch order option
 * or maximum response size. Other tags are ignored, and the same header instance is returned in
 * every case.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

public class KMIPRequestHeaderParser {

    protected KMIPHeader handleUnrecognized(
            KMIPHeader header, 
            KMIPDataTypeObject object)
    		throws KMIPException {

        int tag = object.getTag();
        // A fresh context that carries only this header is built on each call; it is what the base
        // object parser receives when reading authentication.
        ParsingContext context = new ParsingContext();
        context.setHeader(header);
        KMIPBaseObjectParser bop = null;

        switch (tag) {

            case 4325383: // asynchronous indicator
                header.setAsynchronousIndicator(object.getDataBoolean(tag).getValue());
                break;
            case 4325388: // authentication
                // The base object parser is fetched from KMIPConfig only when an authentication
                // field arrives, so the other tags never touch the configuration.
                if (bop == null) {
                    KMIPConfig config = KMIPConfig.getInstance();
                    bop = config
                            .getBaseObjectParser(context);
                }
                header.setAuthenticationCredential(bop.parseAuthentication(
                        context, object.getDataStruct(tag)));
                break;
            case 4325390: // batch error continuation option
            	header.setBatchErrorContinuationOption(object.getDataEnum(tag).getValue());
                break;
            case 4325392: // batch order option
                header.setBatchOrderOption(object.getDataBoolean(tag).getValue());
                break;
            case 4325456: // maximum response size
                header.setMaxResponseSize(object.getDataInteger(tag).getValue());
                break;
            default:
                // ignore it
                break;
        }

        return header;
    }

}
