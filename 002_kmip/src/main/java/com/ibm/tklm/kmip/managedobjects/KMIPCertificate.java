package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Concrete implementation of a KMIP <i>Certificate</i>.
 * <p>
 * This class can be constructed from certificateValue and certificateType
 * parameters or with {@link KMIPDataStruct}.
 */

public class KMIPCertificate extends KMIPManagedObject {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private static Logger logger = Logger.getLogger(KMIPCertificate.class.getName());

    /**
     * Both fields stay null until a constructor or parse sets them. checkParsed requires both.
     */
    private KMIPDataEnumeration certificateType;
    private KMIPDataOctetString certificateValue;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Instantiates a new managed object.
     *
     * @param certificateType the certificate type
     * @param certificateValue the certificate value
     *
     * @throws KMIPException if error occurs
     */
    public KMIPCertificate(int certificateType, byte[] certificateValue) throws KMIPException {

        // Object type 1 maps to tag 4325395 in getTagFromObjectType, the same tag that parse
        // checks and getKMIPDataTypeObject writes.
        super(1);

        // Validate required fields.

        if (certificateValue == null) {

            // Only the value is checked for null. The type int is wrapped as given, without
            // validation.
            throw new KMIPException(7,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_VALUE"));

        }

        this.certificateType = new KMIPDataEnumeration(4325405, certificateType);
        this.certificateValue = new KMIPDataOctetString(4325406, certificateValue);

    }

    /**
     * Instantiates a new managed object.
     *
     * @param x509Certificate the X509 certificate.  If this parameter is <i>null</i>, the fields are left unset.
     *
     * @throws IllegalArgumentException if error occurs
     * @throws InvalidAlgorithmParameterException if error occurs
     * @throws CertificateEncodingException if error occurs
     */
    public KMIPCertificate(X509Certificate x509Certificate) throws IllegalArgumentException, InvalidAlgorithmParameterException, CertificateEncodingException {

        super(1);

        // With a null certificate both fields stay null, so the getters return null and
        // checkParsed throws until the fields are set.
        if (x509Certificate != null) {

            // The type is always 1 for an X509Certificate, and the value is its encoded form from
            // getEncoded.
            this.certificateType = new KMIPDataEnumeration(4325405, 1);
            this.certificateValue = new KMIPDataOctetString(4325406, x509Certificate.getEncoded());

        }

    }

    /**
     * Instantiates a new managed object.
     *
     * @param context to use during parsing
     * @param certificateStruct KMIPDataStruct
     *
     * @throws KMIPException if error occurs
     */
    public KMIPCertificate(ParsingContext context, KMIPDataStruct certificateStruct) throws KMIPException {

        super(1);
        // parse does not call checkParsed. A missing field surfaces only when checkParsed or
        // checkInput runs.
        this.parse(context, certificateStruct);

    }

    /**
     * Instantiates a new managed object.
     *
     * @param uniqueIdentifier the unique identifier
     * @param context to use during parsing
     * @param certificateStruct KMIPDataStruct
     *
     * @throws KMIPException if error occurs
     */
    public KMIPCertificate(String uniqueIdentifier, ParsingContext context, KMIPDataStruct certificateStruct) throws KMIPException {

        super(1);
        this.uniqueIdentifier = uniqueIdentifier;

        this.parse(context, certificateStruct);

    }

	/**
	 * Parses the <i>KMIPDataStruct</i> and populates the KMIPCertificate object.
     *
     * @param context to use during parsing
	 * @param certificateStruct holding KMIP parsed data
	 *
	 * @throws KMIPException if error occurs
	 */
    protected void parse(ParsingContext context, KMIPDataStruct certificateStruct) throws KMIPException {

        // Verify the type tag is correct.

        if (certificateStruct.getTag() != 4325395) {

            // A struct with the wrong tag is rejected before any field is read.
            throw new KMIPException(7,
                    Messages.getString("KMIPCertificate.4"));

        }

        // Populate fields.

        ArrayList<KMIPDataTypeObject> kmipDataTypeObjects = certificateStruct.getValue();

        // A null or empty struct is rejected. A struct holding only null or unknown entries still
        // passes here but fails checkParsed.
        if ((kmipDataTypeObjects == null) || (kmipDataTypeObjects.size() == 0)) {

            throw new KMIPException(7,
                    KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_CERTIFICATE"));

        }

        for (int i = 0, size = kmipDataTypeObjects.size(); i < size; i++) {

            KMIPDataTypeObject object = kmipDataTypeObjects.get(i);

            // Null entries are skipped with a debug message instead of failing the parse.
            if (object == null) {

                logger.debug(KMIPText.getParsedObjectIsNullText());

            } else {

                int tag = object.getTag();

                switch (tag) {

                case 4325405:

                    // The field is replaced only when Utilities.writeValue allows it for the
                    // current value and this tag, so how a repeated tag is treated depends on that
                    // call.
                    if (Utilities.writeValue(this.certificateType, tag)) {

                        this.certificateType = object.getDataEnum(tag);

                    }

                    break;

                case 4325406:

                    if (Utilities.writeValue(this.certificateValue, tag)) {

                        this.certificateValue = object.getDataOctetString(tag);

                    }

                    break;

                default:

                    // Unknown tags go to the base class handler, which passes them on to
                    // KMIPConfig.ignoreUnknownFields.
                    handleUnrecognized(context, object, KMIPText.getFieldName("KMIPText.FIELD_CERTIFICATE"));

                    break;

                }

            }

        }

    }

    // -------------------------------------------------------------------------
    // Management methods
    // -------------------------------------------------------------------------

    /**
     * Gets the certificateType
     *
     * @return the certificateType
     */
    public Integer getCertificateType() {

        if (this.certificateType == null) {

            return null;

        }

        return this.certificateType.getValue();

    }

    /**
     * Gets the certificateValue
     *
     * @return the certificateValue
     */
    public byte[] getCertificateValue() {

        if (this.certificateValue == null) {

            return null;

        }

        return this.certificateValue.getValue();

    }

    @Override
    public KMIPDataStruct getKMIPDataTypeObject() {

        // Null fields are passed to add as they are. Run checkParsed first if both fields must be
        // present in the output.
        KMIPDataStruct struct = new KMIPDataStruct(4325395);

        struct.add(this.certificateType);
        struct.add(this.certificateValue);

        return struct;

    }

    @Override
    public String toString() {

        StringBuilder s = new StringBuilder();

        String fieldName = Messages.getString("KMIPCertificate.5");

        s.append(fieldName).append(" { ");

        String prefix = "";

        s.append(Utilities.getVariableValueAsString(4325405, this.certificateType, prefix));
        s.append(Utilities.getVariableValueAsString(4325406, this.certificateValue));

        s.append(" } ");

        return s.toString();

    }

    // -------------------------------------------------------------------------
    // Base class method implementation
    // -------------------------------------------------------------------------

	/**
	 * Ensure that all required fields were populated during parsing.
	 *
	 * @throws KMIPException if error occurs
	 */
    @Override
    public void checkParsed() throws KMIPException {

        if (this.certificateType == null) {

            throw new KMIPException(7,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_TYPE"));

        }

        if (this.certificateValue == null) {

            throw new KMIPException(7,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_VALUE"));

        }

    }

}
