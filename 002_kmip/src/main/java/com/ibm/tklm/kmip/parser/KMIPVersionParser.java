/*
 * Checks the outer shape of a message and extracts its protocol version before anything else is
 * parsed. It walks a fixed path and fails with KMIPException code 4 at the first step that does
 * not match. The message must be a structure tagged as a request or response message, and its
 * first child a structure tagged as a request or response header. That header's first child must
 * in turn be a structure tagged as the protocol version. Only the first child at each level is
 * examined.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.Messages;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

public class KMIPVersionParser {

    public KMIPVersionParser() {
        super();
        
    }

    /**
     * This method extracts the KMIPProtocolVersion object from the structure.
     * @param structure
     * @return KMIPProtocolVersion
     * @throws KMIPException
     */
    public KMIPProtocolVersion parseVersion(KMIPDataTypeObject structure) throws KMIPException {

        KMIPProtocolVersion rv = null;

        if (structure == null)
            throw new KMIPException(4,"Message is null");

        // type 1 is a structure
        if (structure.getType() != 1)
            throw new KMIPException(4, "Message is not a structure");

        int tag = structure.getTag();

        // request message or response message
        if (tag != 4325496 && tag != 4325499)
            throw new KMIPException(4, MessageFormat
                    .format(Messages.getString("KMIPMessage.4"), Utilities.intToHex(tag)));

        KMIPDataStruct message = (KMIPDataStruct) structure;

        ArrayList<KMIPDataTypeObject> children = message.getValue();

        if (children == null || children.size() == 0)
            throw new KMIPException(4, "Message is empty");

        KMIPDataTypeObject child = children.get(0);

        if (child == null)
            throw new KMIPException(4, "Header is null");

        // The tag variable is reused at each level, so from here on it holds the header's tag and
        // no longer the message's.
        tag = child.getTag();

        // request header or response header
        if (tag != 4325495 && tag != 4325498) {
            throw new KMIPException(4, "Header tag neither REQUEST_HEADER nor RESPONSE_HEADER");
        }

        if (child.getType() != 1)
            throw new KMIPException(4, "Header is not a structure");

        KMIPDataStruct header = (KMIPDataStruct) child;

        children = header.getValue();

        if (children == null || children.size() == 0)
            throw new KMIPException(4, "No fields in header");

        child = children.get(0);

        if (child == null)
            throw new KMIPException(4, "Protocol Version is null");

        tag = child.getTag();

        // protocol version
        if (tag != 4325481)
            throw new KMIPException(4, "First field in header is not PROTOCOL_VERSION");

        if (child.getType() != 1)
            throw new KMIPException(4, "Protocol Version is not a structure");

        KMIPDataStruct version = (KMIPDataStruct) child;
        // The version structure is passed with a null first argument. checkParsed is called before
        // returning, so any exception it raises surfaces from parseVersion rather than later in
        // parsing.
        rv = new KMIPProtocolVersion(null, version);
        rv.checkParsed();

        return rv;
    }
}
