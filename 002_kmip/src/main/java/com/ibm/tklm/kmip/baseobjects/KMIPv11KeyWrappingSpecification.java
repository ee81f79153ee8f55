/*
 * Extends the key wrapping specification with one optional encoding option, held as an enumeration
 * item under its own tag and left null when absent. The first constructor takes the option as a
 * nullable Integer. The parsing constructor only delegates to the superclass, and
 * parseUnrecognized reads the option from a parsed item whose tag matches. getKMIPDataTypeObject
 * appends the option after the items the superclass builds, and toString prints it after the
 * attribute names.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class KMIPv11KeyWrappingSpecification extends KMIPKeyWrappingSpecification{
    private static Logger logger = Logger.getLogger(KMIPv11KeyWrappingSpecification.class.getName());

    // Optional elements
    // Encoding to apply to the object before wrapping; null when not given.
    protected KMIPDataEnumeration encodingOption;

    /**
     * The first five values and the attribute names go to the superclass unchanged. A null
     * encodingOption leaves the field null, so no item for it is added when encoding.
     */
    public KMIPv11KeyWrappingSpecification(int wrappingMethod, String encryptionKeyUniqueIdentifier, CryptographicParameters encryptionKeyParameters, 
            String macSignKeyUniqueIdentifier, CryptographicParameters macSignKeyParameters, Integer encodingOption, String ... attributeNames) {
        super(wrappingMethod,
                encryptionKeyUniqueIdentifier,
                encryptionKeyParameters,
                macSignKeyUniqueIdentifier, 
                macSignKeyParameters,
                attributeNames);

        if (encodingOption != null) {
            this.encodingOption = new KMIPDataEnumeration(4325539, encodingOption);
        }
    }
    
    /**
     * Does no parsing of its own and leaves encodingOption as the superclass construction left it.
     */
    public KMIPv11KeyWrappingSpecification (ParsingContext context, KMIPDataStruct struct) throws KMIPException{
        super(context, struct);
    }
    
    /**
     * Handles only the encoding option tag, and the field is replaced only when
     * Utilities.writeValue returns true for the current value and that tag. Any other tag is
     * logged at debug level and dropped, so an unknown child does not end the parse with an
     * exception.
     */
    @Override
    protected void parseUnrecognized(ParsingContext context, KMIPDataTypeObject structure) throws KMIPException {
        int tag = structure.getTag();
        
        switch (tag) {
            case 4325539:
                if (Utilities.writeValue(encodingOption, tag)) encodingOption = structure.getDataEnum(tag);
                break;
            default:
                logger.debug(MessageFormat.format(Messages.getString("KMIPKeyWrappingSpecification.4"), structure.toString()));
                break;
        }
    }
    
    /**
     * Unwraps the enumeration item; null means the option was never given or parsed.
     */
    public Integer getEncodingOption() {
        if (encodingOption == null) {
            return null;
        }
        return encodingOption.getValue();
    }
    
    /**
     * Adds the option as the last child of the structure built by the superclass. When the option
     * is null, that structure is returned as built.
     */
    @Override
    public KMIPDataStruct getKMIPDataTypeObject() {
        KMIPDataStruct result = super.getKMIPDataTypeObject();

        if (encodingOption != null) result.add(encodingOption);

        return result;
    }

    /**
     * Builds a one-line summary. The two CryptographicParameters objects are not printed, and
     * every attribute name is printed under the same tag.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        
        result.append("KMIPv11KeyWrappingSpecification");
        result.append(" { ");
        result.append(Utilities.getVariableValueAsString(4325534, wrappingMethod, ""));
        result.append(Utilities.getVariableValueAsString(4325430, this.encryptionKeyUniqueIdentifier));
        result.append(Utilities.getVariableValueAsString(4325454, this.macSignKeyUniqueIdentifier));
        
        if (attributeNames != null) {
            for (int i = 0; i < attributeNames.size(); i++ ){
                result.append(Utilities.getVariableValueAsString(4325386, this.attributeNames.get(i)));
            }
        }
        if (encodingOption != null) result.append(Utilities.getVariableValueAsString(4325539, this.encodingOption));
        result.append(" } ");

        return result.toString();
    }

}
