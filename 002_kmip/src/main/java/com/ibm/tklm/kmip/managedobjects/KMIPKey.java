package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.security.Key;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Implementation of a KMIP Key managed object.
 * <p>
 * This class can be constructed from a key block
 * or a <code>java.security.Key</code>.
 */

public class KMIPKey extends KMIPManagedObject {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private static Logger logger = Logger.getLogger(KMIPKey.class.getName());

    /**
     * This stays null until set by a constructor, setKeyBlock or parsing. checkParsed requires it,
     * and toString falls back to a plain form when it is missing.
     */
    protected KMIPKeyBlock keyBlock;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Instantiates a new empty key.
     *
     * @param objectType
     */
    public KMIPKey(int objectType) {

        super(objectType);

    }

    /**
     * Instantiates a new managed object with the given key block.
     *
     * @param objectType
     * @param keyBlock for the managed object.
     */
    public KMIPKey(int objectType, KMIPKeyBlock keyBlock) {

        super(objectType);

        // objectType is not checked here. getTagFromObjectType throws later for any value outside
        // 1 to 8.
        this.keyBlock = keyBlock;

    }

    /**
     * Instantiates a new managed object with the given key block.
     *
     * @param objectType
     * @param uniqueIdentifier
     * @param keyBlock for the managed object.
     */
    public KMIPKey(int objectType, String uniqueIdentifier, KMIPKeyBlock keyBlock) {

        super(objectType);

        if (uniqueIdentifier != null) {

            this.uniqueIdentifier = uniqueIdentifier;

        }

        this.keyBlock = keyBlock;

    }

    /**
     * Instantiates a new managed object.
     *
     * @param objectType
     * @param key containing information about the managed object.
     * @param attributes stored on the managed object.
     */
    public KMIPKey(int objectType, Key key, KMIPAttribute ... attributes) {

        super(objectType);

        // A null key throws NullPointerException before the try, so it is not wrapped in
        // IllegalArgumentException like the failures below.
        if (key == null) {

            throw new NullPointerException(Messages.getString("KMIPKey.4"));

        }

        // Any failure while converting the key, including a null encoding from getEncoded, becomes
        // an IllegalArgumentException with the cause attached.
        try {

            int cryptographicAlgorithm = Utilities.getCryptographicAlgorithm(key.getAlgorithm());

            // Get bits of key material.

            String format = key.getFormat();
            int keyFormatType = Utilities.getKeyFormatType(format);
            byte[] keyValue = key.getEncoded();
            // The length is the encoded byte count times 8. For example, 16 bytes give 128.
            int cryptographicLength = (keyValue.length * 8);

            // For algorithm 1, only an 8-byte value (64 bits) is changed, to 56. Every other
            // length is kept.
            if ((cryptographicAlgorithm == 1) && (cryptographicLength == 64)) {

                // Exclude the DES parity bits from the length.

                logger.debug(Messages.getString("KMIPKey.6"));

                cryptographicLength = 56;

            } else if (cryptographicAlgorithm == 2) {

                // Exclude the DES parity bits from the length.
            	// 2-key or 3-key?

                if (cryptographicLength == 128) {

                    // Algorithm 2 keys: 16 bytes (128 bits) are reported as 112 and 24 bytes (192
                    // bits) as 168. Any other length passes through unchanged.
                    logger.debug(Messages.getString("KMIPKey.7"));

                    cryptographicLength = 112;

                } else if (cryptographicLength == 192) {

                    logger.debug(Messages.getString("KMIPKey.8"));

                    cryptographicLength = 168;

                }

            }

            // The supplied attributes go into the key block. The second argument is left null.
            this.keyBlock = new KMIPKeyBlock(
                    keyFormatType,
                    null,
                    keyValue,
                    cryptographicAlgorithm,
                    cryptographicLength,
                    attributes);

        } catch (Exception e) {

            throw new IllegalArgumentException(Messages.getString("KMIPKey.5"), e);

        }

    }

    /**
     * Instantiates a new key with the given parameters.
     *
     * @param context ParsingContext with client capabilities.
     * @param keyStruct KMIPDataStruct returned in request response.
     *
     * @throws KMIPException if error occurs
     */
    public KMIPKey(ParsingContext context, KMIPDataStruct keyStruct) throws KMIPException {

        // Unlike the other constructors, this one takes the object type from the struct's own tag.
        super(Utilities.getObjectTypeFromTag(keyStruct.getTag()));
        this.setKey(context, keyStruct);

    }

    /**
     * Instantiates a new key with the given parameters.
     *
     * @param uniqueIdentifier
     * @param context ParsingContext with client capabilities.
     * @param keyStruct KMIPDataStruct returned in request response.
     *
     * @throws KMIPException if error occurs
     */
    public KMIPKey(String uniqueIdentifier, ParsingContext context, KMIPDataStruct keyStruct) throws KMIPException {

        super(Utilities.getObjectTypeFromTag(keyStruct.getTag()));
        this.uniqueIdentifier = uniqueIdentifier;
        this.setKey(context, keyStruct);

    }

    /**
     * Set all fields within the KMIPDataStruct.
     *
     * @param context ParsingContext with client capabilities.
     * @param keyStruct KMIPDataStruct returned in request response.
     *
     * @throws KMIPException if error occurs
     */
    private void setKey(ParsingContext context, KMIPDataStruct keyStruct) throws KMIPException {

        if (keyStruct == null) {

            return;

        }

        ArrayList<KMIPDataTypeObject> kmipDataTypeObjects = keyStruct.getValue();

        // A null value list is treated as empty. The tag is not checked and empty input is not
        // rejected, so keyBlock can stay null until checkParsed.
        for (int i = 0, size = ((kmipDataTypeObjects == null) ? 0 : kmipDataTypeObjects.size()); i < size; i++) {

            KMIPDataTypeObject object = kmipDataTypeObjects.get(i);

            if (object == null) {

                logger.debug(KMIPText.getParsedObjectIsNullText());

            } else {

                int tag = object.getTag();

                switch (tag) {

                case 4325440:

                    if (Utilities.writeValue(this.keyBlock, tag)) {

                        // The key block is parsed by the base object parser that KMIPConfig
                        // supplies for this context.
                        this.keyBlock = KMIPConfig.getInstance().getBaseObjectParser(context).parseKeyBlock(context, object.getDataStruct(tag));

                    }

                    break;

                default:

                    handleUnrecognized(context, object, KMIPText.getFieldName("KMIPText.FIELD_KEY"));

                    break;

                }

            }

        }

    }

    // -------------------------------------------------------------------------
    // Managed object methods.
    // -------------------------------------------------------------------------

    public KMIPKeyBlock getKeyBlock() {

        return this.keyBlock;

    }

    public void setKeyBlock(KMIPKeyBlock keyBlock) {

        this.keyBlock = keyBlock;

    }

    @Override
    public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException {

        // This throws KMIPException when objectType has no matching tag. A null key block yields a
        // struct with no children.
        KMIPDataStruct struct = new KMIPDataStruct(this.getTagFromObjectType());

        if (this.keyBlock != null) {

        	struct.add(this.keyBlock.getKMIPDataTypeObject());

        }

        return struct;

    }

    @Override
    public String toString() {

    	StringBuilder s = new StringBuilder();

    	try {

            s.append(Messages.getString("KMIPKey.0")).append(" (").append(
                    Utilities.getEnumerationAsString(4325463, this.getObjectType())).append(")");

            // A null key block or any formatting failure is caught here. The fallback prints the
            // key block with String.valueOf, so a null block still prints.
            s.append(Utilities.formatKMIPDataTypeObjectOutput(this.keyBlock.getKMIPDataTypeObject(), 1));

    	} catch (Exception e) {

            s = new StringBuilder();

            s.append(Messages.getString("KMIPKey.3"));

            s.append(" (").append(Utilities.getEnumerationAsString(4325463, this.getObjectType())).append(")");

            s.append(" { ");

            s.append(String.valueOf(this.keyBlock));

            s.append(" } ");

    	}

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

        if (this.keyBlock == null) {

            throw new KMIPException(7,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_BLOCK"));

        }

    }

}
