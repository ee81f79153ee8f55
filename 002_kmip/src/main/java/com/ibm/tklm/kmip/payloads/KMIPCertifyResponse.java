/*
 * Carries a response payload made of an object identifier and, optionally, attributes held in a
 * template attribute. One constructor builds it from Java values for sending. The other fills the
 * fields by scanning a slice of parsed items by tag, after which checkParsed requires the
 * identifier. For encoding, getKMIPDataTypeObjects lists the identifier first and the template
 * second.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCertifyResponse extends KMIPResponsePayload {

    private static Logger logger = Logger.getLogger(KMIPCertifyResponse.class.getName());

    private KMIPDataTextString uniqueIdentifier;
    private KMIPTemplateAttribute templateAttribute;

    /**
     * A null identifier leaves the field null. The template is built from attributes alone, with
     * no names, and only when the list is non-null.
     */
    public KMIPCertifyResponse(String uniqueIdentifier, ArrayList<KMIPAttribute> attributes) throws KMIPException {

        if (uniqueIdentifier != null) {
            this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
        }

        if (attributes != null) {
            this.templateAttribute = new KMIPTemplateAttribute(4325521, null, attributes);
        }
    }

    /**
     * Parses items in the range startIndex up to but not including endIndex, logging and skipping
     * null entries; tags other than the two handled here go to handleUnrecognized.
     */
    public KMIPCertifyResponse(ParsingContext parsingContext, ArrayList<KMIPDataTypeObject> items, int startIndex, int endIndex) throws KMIPException {

        logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), this.isRequest()));

        int currIndex = startIndex;
        while (currIndex < endIndex) {
            KMIPDataTypeObject dataObject = items.get(currIndex++);
            if (dataObject == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int datatag = dataObject.getTag();
            switch (datatag) {
                case 4325524: {
                    // writeValue gets the current field, null before the first matching item, and
                    // gates the assignment; the template case works the same way.
                    if (writeValue(uniqueIdentifier, datatag)) {
                        this.uniqueIdentifier = dataObject.getDataTextString(datatag);
                    }
                    break;
                }
                case 4325521: {
                    if (this.writeValue(this.templateAttribute, datatag)) {
                        this.templateAttribute = new KMIPTemplateAttribute(parsingContext, dataObject.getDataStruct(datatag));
                    }
                    break;
                }
                default: {
                    handleUnrecognized(parsingContext, dataObject);
                }
            }
        }
    }

    /**
     * Only the identifier is required, and its absence throws code 7; the template is optional and
     * not inspected.
     */
    @Override
    public void checkParsed() throws KMIPException {
        if (this.uniqueIdentifier == null) {
            throw new KMIPException(7, Messages.getString("KMIPCertifyResponse.0")); //$NON-NLS-1$
        }
    }

    public String getUniqueIdentifier() {
        if (uniqueIdentifier == null) {
            return null;
        }
        return this.uniqueIdentifier.getValue();
    }

    public KMIPAttribute[] getAttributes() throws KMIPException {
        if (this.templateAttribute != null) {
            return this.templateAttribute.getAttributes();
        }
        return null;
    }

    /**
     * The identifier goes in unconditionally as the first entry, and the template follows only
     * when present, so the list has one or two entries.
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
        ArrayList<KMIPDataTypeObject> items = new ArrayList<KMIPDataTypeObject>(3);

        // Required fields
        items.add(this.uniqueIdentifier);

        // Optional fields
        if (this.templateAttribute != null) {
            items.add(this.templateAttribute.getKMIPDataTypeObject());
        }

        return items;
    }

    @Override
    public int getOperation() {
        return 6;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPCertifyResponse");
        sb.append(" { ");
        // Unlike the request payloads, the identifier here is formatted with the two-argument
        // form.
        sb.append(Utilities.getVariableValueAsString(4325524, this.uniqueIdentifier));
        if (this.templateAttribute != null) {
            sb.append(Utilities.getVariableValueAsString(4325521, this.templateAttribute.getKMIPDataTypeObject()));
        }
        sb.append(" } ");

        return sb.toString();
    }
}
