/*
 * Builds and reads the payload of an Add Attribute request, which holds an optional unique
 * identifier and one attribute. One constructor takes the values directly; the other walks a slice
 * of already parsed data objects, stores each known tag when writeValue allows it, and passes any
 * other tag to handleUnrecognized. checkParsed validates the parsed result afterwards.
 * getKMIPDataTypeObjects and toOnelineString turn the fields back into a list or a log line and
 * skip the attribute when it is null.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPAddAttributeRequest extends KMIPRequestPayload {

    private static Logger logger = Logger.getLogger(KMIPAddAttributeRequest.class.getName());

    protected KMIPDataTextString uniqueIdentifier;
    protected KMIPAttribute attribute;

    /**
     * A null id leaves uniqueIdentifier null, so it is left out of the encoded list. The attribute
     * is stored as given and is only checked by checkParsed.
     */
    public KMIPAddAttributeRequest(String id, KMIPAttribute attribute) {
        if (null != id)
            uniqueIdentifier = new KMIPDataTextString(TAG_UNIQUE_IDENTIFIER, id);
        this.attribute = attribute;
    }

    /**
     * Constructor for parsing a KMIPAddAttributeRequest
     * 
     * @param pc
     *            Context for tracking objects parsed
     * @param dtolist
     *            the List of structures to parse
     * @param start
     *            pointer to the first structure to parse
     * @param end
     *            pointer to 1 object after the last object to parse
     * 
     * @throws KMIPException
     *             if the KMIPAddAttributeRequest is improperly populated
     */
    public KMIPAddAttributeRequest(ParsingContext pc, ArrayList<KMIPDataTypeObject> dtolist, int start, int end)
            throws KMIPException {
        logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(),
                this.isRequest()));

        // The attribute parser is fetched from KMIPConfig only when an Attribute tag appears, and
        // it is reused for any later one.
        KMIPAttributeParser ap = null;

        // The range is half-open, so when start equals end nothing is read and both fields stay
        // null.
        while (start < end) {
            KMIPDataTypeObject dto = dtolist.get(start++);
            if (dto == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }

            int tag = dto.getTag();
            switch (tag) {

            case TAG_UNIQUE_IDENTIFIER:
                if (writeValue(this.uniqueIdentifier, tag))
                    uniqueIdentifier = dto.getDataTextString(tag);
                break;
            case TAG_ATTRIBUTE:
                // writeValue decides from the current value whether this occurrence may be stored,
                // so what happens on a repeated Attribute tag rests on it.
                if (writeValue(attribute, tag)) {
                    if (null == ap)
                        ap = KMIPConfig.getInstance().getAttributeParser(pc);

                    attribute = ap.parseAttribute(pc, dto.getDataStruct(tag));
                }
                break;
            default:
                handleUnrecognized(pc, dto);
            }
        }
    }

    /**
     * The null check must come before getIndex, or a missing attribute would end in a
     * NullPointerException instead of error code 7. A missing unique identifier is not rejected
     * here.
     */
    @Override
    public void checkParsed() throws KMIPException {
        if (null == attribute)
            throw new KMIPException(
                    7,
                    "Attribute is not specified");

        // Any non-null index is refused, whatever its value.
        if (null != attribute.getIndex())
            throw new KMIPException(
                    7,
                    "Attribute Index may not be specified in an Add Attribute request.");

        attribute.checkParsed();
    }

    public String getUniqueIdentifier() {
        if (null == uniqueIdentifier)
          return null;
        else
          return uniqueIdentifier.getValue();
    }

    public KMIPAttribute getAttribute() throws KMIPException {
        return attribute;
    }

    /**
     * @return ADD_ATTRIBUTE
     */
    @Override
    public int getOperation() {
        return OPERATION_ADD_ATTRIBUTE;
    }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
            throws KMIPException {
        ArrayList<KMIPDataTypeObject> payloadlist = new ArrayList<KMIPDataTypeObject>();

        if (null != uniqueIdentifier)
            payloadlist.add(uniqueIdentifier);

        // The attribute goes in as its attribute structure, after the identifier.
        if (null != attribute)
            payloadlist.add(attribute.getAttributeStruct());

        return payloadlist;
    }

    @Override
    public String toOnelineString() {
        StringBuilder entityvalue = new StringBuilder();
        entityvalue.append("KMIPAddAttributeRequest");
        entityvalue.append(" { ");

        // The identifier is formatted even when null, while the attribute below is guarded.
        entityvalue.append(Utilities.getVariableValueAsString(
                TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));

        if (null != attribute)
            entityvalue.append(Utilities.getVariableValueAsString(
                    TAG_ATTRIBUTE, attribute.getAttributeStruct()));

        entityvalue.append(" } ");
        return entityvalue.toString();
    }
}
