package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;

/**
 * Abstract implementation of a KMIP ManagedObject
 * <p>
 * All non-BaseObject, KMIP structures inherit this class.
 */

public abstract class KMIPManagedObject implements KMIPProtocolObject {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    protected KMIPManagedObject() {

        // The no-argument form leaves objectType at 0, which getTagFromObjectType rejects.
        super();

    }

    /**
     * Each subclass fixes this value: the certificate uses 1 and the opaque object uses 8. KMIPKey
     * takes it from the caller or from the struct tag.
     */
    protected int objectType;
    protected String uniqueIdentifier;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Instantiates a new managed object.
     *
     * @param objectType
     */
    protected KMIPManagedObject(int objectType) {

        super();

        this.objectType = objectType;

    }

    // -------------------------------------------------------------------------
    // Getters/setters
    // -------------------------------------------------------------------------

    /**
     * Gets the <i>objectType</i> of the managed object.
     *
     * @return objectType
     */
    public int getObjectType() {

        return this.objectType;

    }

    /**
     * Gets the <i>uniqueIdentifier</i> of the managed object.
     *
     * @return uniqueIdentifier
     */
    public String getUniqueIdentifier() {

        return this.uniqueIdentifier;

    }

    /**
     * Sets the <i>uniqueIdentifier</i> of the managed object.
     *
     * @param uniqueIdentifier
     */
    public void setUniqueIdentifier(String uniqueIdentifier) {

        this.uniqueIdentifier = uniqueIdentifier;

    }

    // -------------------------------------------------------------------------
    // Method implementation
    // -------------------------------------------------------------------------

    /**
     * Gets the managed object as a <code>KMIPDataStruct</code>.
     *
     * @return KMIPDataStruct
     *
     * @throws KMIPException if error occurs
     */
    abstract public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException;

    /**
     * Gets the structure tag that matches the object type of the managed object.
     *
     * @return the tag
     *
     * @throws KMIPException if the object type is unknown
     */
    public int getTagFromObjectType() throws KMIPException {

        int tag = 0;

        // Maps object types 1 to 8 to structure tags. Entries 1 and 8 must match the tags checked
        // in KMIPCertificate.parse and KMIPOpaqueObject.setOpaqueObject.
        switch (this.objectType) {

        case 1:

            tag = 4325395;

            break;

        case 2:

            tag = 4325519;

            break;

        case 3:

            tag = 4325485;

            break;

        case 4:

            tag = 4325476;

            break;

        case 5:

            tag = 4325513;

            break;

        case 6:

            tag = 4325520;

            break;

        case 7:

            tag = 4325509;

            break;

        case 8:

            tag = 4325467;

            break;

        default:

            // Any other value, including 0, throws with reason 256 and the type shown in hex.
            throw new KMIPException(256,
            		MessageFormat.format
            		(Messages.getString("KMIPManagedObject.0"),
            		Utilities.intToHex(objectType))
                    );

        }

        return tag;

    }

    // -------------------------------------------------------------------------
    // Base class method implementation
    // -------------------------------------------------------------------------

    /**
     * Ensure that all required fields were populated.
     *
     * @throws IllegalArgumentException if managed object is not in KMIP format.
     */
    @Override
    public void checkInput() throws IllegalArgumentException {

        // Only the message carries over to the IllegalArgumentException. The result reason and the
        // original exception are not attached.
        try {

            // Verify the state of the object.

            this.checkParsed();

        } catch (KMIPException e) {

            // But we want to throw an IllegalArgumentException from this class.

            throw new IllegalArgumentException(e.getMessage());

        }

    }

    @Override
    public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject object, String structureName) throws KMIPException {

        // Unknown fields are handed to the shared KMIPConfig instance with this context, and that
        // call decides whether parsing continues.
        KMIPConfig.getInstance().ignoreUnknownFields(context, object, structureName);

    }

}
