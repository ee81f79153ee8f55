/*
 * Holds key-derivation parameters (cryptographic parameters, IV, derivation data, salt, iteration
 * count) and converts them to and from the tagged TTLV data structures. One constructor wraps raw
 * values in tagged objects. The other walks a parsed KMIPDataStruct and fills fields by tag.
 * getKMIPDataTypeObject rebuilds a struct from the fields. Unknown tags go to handleUnrecognized,
 * which defers to the default KMIPConfig; the same numeric tags must be used in the constructors,
 * the parser switch and the output for a round trip to work.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * KMIPDerivationParameters class. This class contains the derivation parameters.
 */

public class KMIPDerivationParameters implements KMIPProtocolObject {
    private static Logger logger = Logger.getLogger(KMIPDerivationParameters.class.getName());


    /**
     * Each field stays null when it was not supplied or not present in the parsed input.
     */
    private KMIPDataInteger iterationCount;
    private KMIPDataOctetString initializationVector;
    private KMIPDataOctetString derivationData;
    private KMIPDataOctetString salt;
    private CryptographicParameters cryptographicParameters;


	/**
	 * Constructor for derivation parameters. Null arguments leave the matching field unset.
	 */
    public KMIPDerivationParameters(
                        CryptographicParameters cryptoParametersIn,
	                    byte[] initializationVectorIn,
                        byte[] derivationDataIn,
	                    byte[] saltIn,
	                    Integer iterationCountIn) {
        cryptographicParameters = cryptoParametersIn;

	    // Each tag used here must equal the one the parsing switch expects, or the value will not
	    // round-trip.
	    if (initializationVectorIn != null) {
            initializationVector = new KMIPDataOctetString(4325434, initializationVectorIn);
	    }

        if (derivationDataIn != null) {
            derivationData = new KMIPDataOctetString(4325424,derivationDataIn);
        }

        if (saltIn != null) {
            salt = new KMIPDataOctetString(4325508, saltIn);
        }

  	    if (iterationCountIn != null) {
            iterationCount = new KMIPDataInteger(4325436, iterationCountIn);
        }

    }

	/**
	 * A null or empty struct is rejected with reason 7; null elements are skipped with a debug
	 * message.
	 */
	public KMIPDerivationParameters(ParsingContext pc, KMIPDataStruct dataStruct) 
    throws KMIPException {

        if (dataStruct == null) {
            throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_DERIVATION_PARAMETERS")); //$NON-NLS-1$
        }

        ArrayList<KMIPDataTypeObject> attributesArray = dataStruct.getValue();
        if (attributesArray == null || attributesArray.size() == 0) {
            throw new KMIPException(7, KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_DERIVATION_PARAMETERS")); //$NON-NLS-1$
        }
        for (int i = 0; i < attributesArray.size(); i++) {
			KMIPDataTypeObject dataObject = attributesArray.get(i);
			if (dataObject == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = dataObject.getTag();
			switch (tag){

                case 4325419:
                    // Each field is assigned only when Utilities.writeValue, given the current
                    // value and the tag, returns true, so how a repeated tag is handled is decided
                    // there.
                    if (Utilities.writeValue(cryptographicParameters, tag)) {
                        KMIPDataStruct dS = dataObject.getDataStruct(tag);
                        cryptographicParameters = new CryptographicParameters(pc, dS);
                    }
                    break;
				case 4325424:
					if (Utilities.writeValue(derivationData, tag)) {
						derivationData = dataObject.getDataOctetString(tag);
					}
					break;
   				case 4325434:
					if (Utilities.writeValue(initializationVector, tag)) {
						initializationVector = dataObject.getDataOctetString(tag);
					}
					break;
   				case 4325436:
					if (Utilities.writeValue(iterationCount, tag)) {
						iterationCount = dataObject.getDataInteger(tag);
					}
					break;
                case 4325508:
                    if (Utilities.writeValue(salt, tag)) {
                        salt = dataObject.getDataOctetString(tag);
                    }
                    break;
                default:
					// Unknown tags go to the config, which either throws or logs depending on the
					// message version against the local version.
					handleUnrecognized(pc, dataObject, KMIPText.getFieldName("KMIPText.FIELD_DERIVATION_PARAMETERS")); //$NON-NLS-1$
					break;
			}
		}
	}

	public KMIPDataStruct getKMIPDataTypeObject()  {

		// The outer struct uses its own tag, distinct from the field tags added below.
		KMIPDataStruct keyWrappingDataValue = new KMIPDataStruct(4325426);

		if (cryptographicParameters != null) {
			KMIPDataStruct dataObjectValue = cryptographicParameters.getKMIPData();
			//make sure the tag is right
			dataObjectValue.setTag(4325419);
			keyWrappingDataValue.add(dataObjectValue);
		}
		// Fields are added even when null; how a null entry is handled is up to
		// KMIPDataStruct.add.
		keyWrappingDataValue.add(initializationVector);
		keyWrappingDataValue.add(derivationData);
		keyWrappingDataValue.add(salt);
		keyWrappingDataValue.add(iterationCount);

		return keyWrappingDataValue;
	}

	/**
	 * Also the fallback used by toString(int) when formatting fails.
	 */
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDerivationParameters"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
        if (cryptographicParameters != null) {
            sb.append(
                Utilities.getVariableValueAsString(4325419, cryptographicParameters.getKMIPData(),""));
        }
        sb.append(Utilities.getVariableValueAsString(4325434, initializationVector));
        sb.append(Utilities.getVariableValueAsString(4325424, derivationData));
        sb.append(Utilities.getVariableValueAsString(4325508, salt));
        sb.append(Utilities.getVariableValueAsString(4325436, iterationCount));
        sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

	public String toString(int indentLevel) {
		String s;
		try {
			// Formatting errors are logged and replaced by the one-line form, so toString still
			// returns text.
			s = Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), indentLevel);
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPDerivationParameters.0"), e); //$NON-NLS-1$
			s = toOnelineString();
		}
		return s;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return toString(0);
	}

    /* (non-Javadoc)
     * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkInput()
     */
    public void checkInput() throws IllegalArgumentException {
    }

    /* (non-Javadoc)
     * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkParsed()
     */
    public void checkParsed() throws KMIPException {
    }

    /* (non-Javadoc)
     * @see com.ibm.tklm.kmip.KMIPProtocolObject#handleUnrecognized(com.ibm.tklm.kmip.parser.ParsingContext, com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject, java.lang.String)
     */
    public void handleUnrecognized(ParsingContext pc, KMIPDataTypeObject dto,
            String where) throws KMIPException {
        // The default singleton makes the decision, with the versions carried in pc.
        KMIPConfig config = KMIPConfig.getInstance();
        config.ignoreUnknownFields(pc, dto, where);
    }

}
