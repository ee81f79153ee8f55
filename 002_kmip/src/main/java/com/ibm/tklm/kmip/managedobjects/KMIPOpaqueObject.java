package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Concrete implementation of a KMIP <i>Opaque Object</i>.
 * <p>
 * This class can be constructed from managed object parameters
 * or with {@link KMIPDataStruct}.
 */

public class KMIPOpaqueObject extends KMIPManagedObject {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private static Logger logger = Logger.getLogger(KMIPOpaqueObject.class.getName());

    /**
     * dataType can stay null after the parameter constructors. checkParsed requires both fields.
     */
    private KMIPDataEnumeration dataType;
    private KMIPDataOctetString dataValue;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Instantiates a new managed object.
     *
     * @param opaqueDataType of the managed object to create.
     * @param opaqueDataValue of the managed object to create.
     *
     * @throws KMIPException if error occurs
     */
    public KMIPOpaqueObject(Integer opaqueDataType, byte[] opaqueDataValue) throws KMIPException {

        // Object type 8 maps to tag 4325467, the same tag that setOpaqueObject checks and
        // getKMIPDataTypeObject writes.
        super(8);

        // Validate parameters.
        // For required fields, log a warning.

        if (opaqueDataType != null) {

            // A null type is allowed here and leaves the field unset.
            this.dataType = new KMIPDataEnumeration(4325465, opaqueDataType);

        }

        // A null or empty value only logs a warning and is not rejected here.
        if ((opaqueDataValue == null) || (opaqueDataValue.length == 0)) {

            // Log warning.

            logger.warn(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OPAQUE_DATA_VALUE"));

        }

        // dataValue is non-null after this line even for a null array, so the value check in
        // checkParsed does not catch a null passed to this constructor.
        this.dataValue = new KMIPDataOctetString(4325466, opaqueDataValue);

    }

    /**
     * Instantiates a new managed object.
     *
     * @param uniqueIdentifier of the managed object.
     * @param opaqueDataType of the managed object to create.
     * @param opaqueDataValue of the managed object to create.
     *
     * @throws KMIPException if error occurs
     */
    public KMIPOpaqueObject(String uniqueIdentifier, Integer opaqueDataType, byte[] opaqueDataValue) throws KMIPException {

        super(8);
        // Apart from the identifier, this follows the same rules as the two-argument constructor.
        this.uniqueIdentifier = uniqueIdentifier;

        // Validate parameters.
        // For required fields, log a warning.

        if (opaqueDataType != null) {

            this.dataType = new KMIPDataEnumeration(4325465, opaqueDataType);

        }

        if ((opaqueDataValue == null) || (opaqueDataValue.length == 0)) {

            // Log warning.

            logger.warn(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OPAQUE_DATA_VALUE"));

        }

        this.dataValue = new KMIPDataOctetString(4325466, opaqueDataValue);

    }

    /**
     * Instantiates a new managed object.
     *
     * @param context to use during parsing.
     * @param opaqueObjectStruct in KMIP format.
     *
     * @throws KMIPException if error occurs
     */
    public KMIPOpaqueObject(ParsingContext context, KMIPDataStruct opaqueObjectStruct) throws KMIPException {

        super(8);
        this.setOpaqueObject(context, opaqueObjectStruct);

    }

    /**
     * Instantiates a new managed object.
     *
     * @param uniqueIdentifier of the managed object.
     * @param context to use during parsing.
     * @param opaqueObjectStruct in KMIP format.
     *
     * @throws KMIPException if error occurs
     */
    public KMIPOpaqueObject(String uniqueIdentifier, ParsingContext context, KMIPDataStruct opaqueObjectStruct) throws KMIPException {

        super(8);
        this.uniqueIdentifier = uniqueIdentifier;

        this.setOpaqueObject(context, opaqueObjectStruct);

    }

	/**
	 * Populates the managed object.  Data types and values are derived from parsing the <i>KMIPDataStruct</i>.
	 *
     * @param context to use during parsing.
	 * @param opaqueDataObjectStruct KMIPDataStruct holding KMIP parsed data
	 *
	 * @throws KMIPException if error occurs
	 */
    protected void setOpaqueObject(ParsingContext context, KMIPDataStruct opaqueDataObjectStruct) throws KMIPException {

        // A null struct leaves both fields unset. No error appears until checkParsed runs.
        if (opaqueDataObjectStruct == null) {

            return;

        }

        // Verify the type tag is correct.

        if (opaqueDataObjectStruct.getTag() != 4325467) {

            // A struct with the wrong tag is rejected before any field is read.
            throw new KMIPException(7,
                    Messages.getString("KMIPOpaqueObject.0"));

        }

        // Populate fields.

        ArrayList<KMIPDataTypeObject> kmipDataTypeObjects = opaqueDataObjectStruct.getValue();

        // A null value list is treated as empty, and an empty struct is not rejected here, unlike
        // in KMIPCertificate.parse.
        for (int i = 0, size = ((kmipDataTypeObjects == null) ? 0 : kmipDataTypeObjects.size()); i < size; i++) {

            KMIPDataTypeObject object = kmipDataTypeObjects.get(i);

            if (object == null) {

                logger.debug(KMIPText.getParsedObjectIsNullText());

            } else {

                int tag = object.getTag();

                switch (tag) {

                case 4325465:

                    // The field is replaced only when Utilities.writeValue allows it for the
                    // current value and this tag.
                    if (Utilities.writeValue(this.dataType, tag)) {

                        this.dataType = object.getDataEnum(tag);

                    }

                    break;

                case 4325466:

                    if (Utilities.writeValue(this.dataValue, tag)) {

                        this.dataValue = object.getDataOctetString(tag);

                    }

                    break;

                default:

                    this.handleUnrecognized(context, object, KMIPText.getFieldName("KMIPText.FIELD_OPAQUE_OBJECT"));

                    break;

                }

            }

        }

    }

    // -------------------------------------------------------------------------
    // Management methods
    // -------------------------------------------------------------------------

    /**
     * Gets the OpaqueDataType
     *
     * @return the dataType
     */
    public Integer getOpaqueDataType() {

        if (this.dataType == null) {

            return null;

        }

        return this.dataType.getValue();

    }

    /**
     * Gets the OpaqueDataValue
     *
     * @return the dataValue
     */
    public byte[] getOpaqueDataValue() {

        if (this.dataValue == null) {

            return null;

        }

        return this.dataValue.getValue();

    }

    @Override
    public KMIPDataStruct getKMIPDataTypeObject() {

        // Both fields are passed as they are, including a null dataType.
        return new KMIPDataStruct(4325467, dataType, dataValue);

    }

    @Override
    public String toString() {

        StringBuilder s = new StringBuilder();

        String fieldName = Messages.getString("KMIPOpaqueObject.1");

        s.append(fieldName).append(" { ");

        String prefix = "";

        s.append(Utilities.getVariableValueAsString(4325465, this.dataType, prefix));

        s.append(Utilities.getVariableValueAsString(4325466, this.dataValue));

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

        if (this.dataType == null) {

            throw new KMIPException(7,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OPAQUE_DATA_TYPE"));

        }

        if (this.dataValue == null) {

            throw new KMIPException(7,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OPAQUE_DATA_VALUE"));

        }

    }

}
