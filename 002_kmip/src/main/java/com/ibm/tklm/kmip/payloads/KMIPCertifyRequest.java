/*
 * Holds the fields of a request payload and converts them between plain Java values and tagged
 * KMIP data objects. One constructor wraps values supplied by a caller. The other rebuilds the
 * fields by scanning a slice of already parsed items and matching each item's tag.
 * getKMIPDataTypeObjects turns the fields back into an ordered list for encoding, and checkParsed
 * requires the request type and the request bytes once parsing is done. Names and attributes are
 * not kept in separate fields: both live in one template attribute object, and the getters unwrap
 * it.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCertifyRequest extends KMIPRequestPayload {

    private static Logger logger = Logger.getLogger(KMIPCertifyRequest.class.getName());

    /**
     * Each field stays null when its value was not supplied or not found while parsing; the
     * getters and getKMIPDataTypeObjects test for null before using a field.
     */
    protected KMIPDataTextString uniqueIdentifier;
    protected KMIPDataEnumeration certificateRequestType;
    protected KMIPDataOctetString certificateRequest;
    protected KMIPTemplateAttribute templateAttribute;

    /**
     * Each argument is wrapped only when non-null, so an omitted value leaves its field null and
     * out of the encoded list. One non-null array among names and attributes is enough to build
     * the template attribute, and the other array is passed on as null. checkInput runs last, so
     * it sees every field already set.
     */
    public KMIPCertifyRequest(String uniqueIdentifier, Integer certificateRequestType,
            byte[] certificateRequest, Name[] names, KMIPAttribute[] attributes) {

        if (uniqueIdentifier != null) {
            this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
        }

        if (certificateRequest != null) {
            this.certificateRequest = new KMIPDataOctetString(4325400, certificateRequest);
        }

        if (certificateRequestType != null) {
            this.certificateRequestType = new KMIPDataEnumeration(4325401, certificateRequestType);
        }

        if (names != null || attributes != null) {
            this.templateAttribute = new KMIPTemplateAttribute(4325521, names, attributes);
        }

        checkInput();
    }

    /**
     * Walks items from startIndex up to but not including endIndex, so with startIndex >= endIndex
     * no field is set. An endIndex past items.size() makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public KMIPCertifyRequest(ParsingContext parsingContext, ArrayList<KMIPDataTypeObject> items, int startIndex, int endIndex) throws KMIPException {
        logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), this.isRequest()));
        int currIndex = startIndex;
        while (currIndex < endIndex) {
            KMIPDataTypeObject dataObject = items.get(currIndex++);
            // Null entries are logged and skipped rather than failing the parse.
            if (dataObject == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int datatag = dataObject.getTag();
            switch (datatag) {
                case 4325524: {
                    // writeValue receives the field's current value, which is null until this tag
                    // has been matched once, and the field is assigned only when it returns true;
                    // the other cases follow the same pattern.
                    if (writeValue(uniqueIdentifier, datatag)) {
                        this.uniqueIdentifier = dataObject.getDataTextString(datatag);
                    }
                    break;
                }
                case 4325400: {
                    if (writeValue(certificateRequest, datatag)) {
                        this.certificateRequest = dataObject.getDataOctetString(datatag);
                    }
                    break;
                }
                case 4325401: {
                    if (writeValue(certificateRequestType, datatag)) {
                        this.certificateRequestType = dataObject.getDataEnum(datatag);
                    }
                    break;
                }
                case 4325521: {
                    if (this.writeValue(this.templateAttribute, datatag)) {
                        // The nested structure is parsed into a new template attribute that shares
                        // the parsing context given to this constructor.
                        this.templateAttribute = new KMIPTemplateAttribute(parsingContext, dataObject.getDataStruct(datatag));
                    }
                    break;
                }
                default: {
                    // Any tag not matched above goes to handleUnrecognized with the parsing
                    // context, and the loop moves on to the next item.
                    handleUnrecognized(parsingContext, dataObject);
                }
            }
        }
    }

    /**
     * Runs after parsing. A missing request type or missing request bytes throws KMIPException
     * with code 7. The type is tested first, so a payload lacking both reports the type. The
     * identifier and the template are optional. When the template holds attributes,
     * Utilities.checkAttributes validates them against this operation and the request direction.
     */
    @Override
    public void checkParsed() throws KMIPException {

        if (this.certificateRequestType == null) {
            throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_REQUEST_TYPE"));
        }

        if (this.certificateRequest == null) {
            throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_REQUEST"));
        }

        if (templateAttribute != null) {
            KMIPAttribute[] attributes = this.templateAttribute.getAttributes();
            if (attributes != null) {
                Utilities.checkAttributes(this.getOperation(), this.isRequest(), attributes);
            }
        }
    }

    public String getUniqueIdentifier() {
        if (uniqueIdentifier == null) {
            return null;
        }
        return this.uniqueIdentifier.getValue();
    }

    public Integer getCertificateRequestType() {
        if (certificateRequestType == null) {
            return null;
        }
        return this.certificateRequestType.getValue();
    }

    public byte[] getCertificateRequest() {
        if (certificateRequest == null) {
            return null;
        }
        return this.certificateRequest.getValue();
    }

    /**
     * Both template getters return null when no template was built; otherwise they delegate to it,
     * and that call may throw KMIPException.
     */
    public Name[] getTemplateNames() throws KMIPException {
        if (this.templateAttribute == null) {
            return null;
        }
        return this.templateAttribute.getTemplateNames();
    }

    public KMIPAttribute[] getAttributes() throws KMIPException {
        if (this.templateAttribute == null) {
            return null;
        }
        return this.templateAttribute.getAttributes();
    }

    /**
     * Output order is fixed as identifier, request type, request bytes, then template, whatever
     * order the items arrived in when parsed. Absent fields are left out, so the list can be
     * empty.
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        ArrayList<KMIPDataTypeObject> elements = new ArrayList<KMIPDataTypeObject>();
        if (this.uniqueIdentifier != null) {
            elements.add(this.uniqueIdentifier);
        }
        if (this.certificateRequestType != null) {
            elements.add(this.certificateRequestType);
        }
        if (this.certificateRequest != null) {
            elements.add(this.certificateRequest);
        }
        if (this.templateAttribute != null) {
            elements.add(this.templateAttribute.getKMIPDataTypeObject());
        }
        return elements;
    }

    /**
     * The same code also feeds the parsing debug log and the attribute check in checkParsed.
     */
    @Override
    public int getOperation() {
        return 6;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPCertifyRequest");
        sb.append(" { ");
        // Only the identifier uses the three-argument form with an empty string; the request type
        // and bytes are appended without a null test, and the template only when present.
        sb.append(Utilities.getVariableValueAsString(4325524, this.uniqueIdentifier, ""));
        sb.append(Utilities.getVariableValueAsString(4325401, this.certificateRequestType));
        sb.append(Utilities.getVariableValueAsString(4325400, this.certificateRequest));
        if (this.templateAttribute != null) {
            sb.append(Utilities.getVariableValueAsString(4325521, this.templateAttribute.getKMIPDataTypeObject()));
        }
        sb.append(" } ");

        return sb.toString();
    }
}
