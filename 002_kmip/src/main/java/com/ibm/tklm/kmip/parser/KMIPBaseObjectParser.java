package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialUsernamePassword;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.baseobjects.KMIPv10CredentialDevice;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Parser class for the KMIP Base Object
 * 
 */
public class KMIPBaseObjectParser {
	/**
	 * Thin entry points that hand each base-object structure to its class constructor. Being
	 * public and non-final, each can be overridden individually.
	 */
	private static Logger logger = Logger.getLogger(KMIPBaseObjectParser.class.getName());

	/**
	 * Parses the KMIP Authentication Object
	 * 
	 * @param context
	 *            the parsing context
	 * @param struct
	 *            the KMIPDataStruct to parse
	 * @return a KMIPCredential the parsed object
	 * @throws KMIPException
	 *             if any error occurs while parsing
	 * @see KMIPCredential
	 */
	public KMIPCredential parseAuthentication(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		// Unlike the attribute parser, a null structure here raises KMIPException with code 7.
		if (struct == null)
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_AUTHENTICATION")); //$NON-NLS-1$ 

		int i = 0;
		// A null field list counts as empty. The loop then never runs and the missing-Credential
		// exception below is thrown.
		ArrayList internal = struct.getValue();
		int size = 0;

		if (internal != null)
			size = internal.size();

		KMIPDataTypeObject data;
		KMIPDataStruct credential = null;

		while (i < size) {
			data = (KMIPDataTypeObject) internal.get(i++);
			if (data != null) {
				int tag = data.getTag();
				switch (tag) {
				// Credential
				case 4325411:
					// No duplicate check: a later Credential entry replaces an earlier one.
					credential = data.getDataStruct(tag);
					break;
				default:
					KMIPConfig.getInstance().ignoreUnknownFields(context, data, KMIPText.getFieldName("KMIPText.FIELD_AUTHENTICATION")); //$NON-NLS-1$
					break;
				}
			} else {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				// A null entry ends the scan, so fields after it are not read. A Credential found
				// before it is still used.
				break;
			}
		} // end while

		if (credential != null)
			return parseCredential(context, credential);
		else
			throw new KMIPException(7, "No Credential structure found inside Authentication structure");
	}

	/**
	 * Parses the Credential object
	 * 
	 * @param context
	 *            the parsing context
	 * @param struct
	 *            the KMIPDataStruct to parse
	 * @return a KMIPCredential the parsed object
	 * @throws KMIPException
	 *             if any error occurs while parsing
	 * @see KMIPCredential
	 */
	public KMIPCredential parseCredential(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		return new KMIPCredential(context, struct);
	}

	/**
	 * Parses the Credential Value object
	 * 
	 * @param context
	 *            the parsing context
	 * @param value
	 *            the KMIPDataTypeObject to parse
	 * @param type
	 *            the credential type
	 * @return a KMIPCredentialValue the parsed object
	 * @throws KMIPException
	 *             if any error occurs while parsing
	 * @see KMIPCredential
	 */
	public KMIPCredentialValue parseCredentialValue(ParsingContext context, KMIPDataTypeObject value, int type) throws KMIPException {
		
		// Type 1 selects username/password. The three other listed values share the device
		// credential form. Any other type fails with code 7 and the type in hex.
		if (1 == type) {
			return new KMIPCredentialUsernamePassword(context, value);
		} else if (5505025 == type || 
				-2147483647 == type ||
				0 == type) {
			return new KMIPv10CredentialDevice(context, value);
		} else	
			throw new KMIPException(7, MessageFormat.format("Credential Type not supported: {0}", Utilities.intToHex(type)));
	}

	/**
	 * Parses the KMIP Key Block Object
	 * 
	 * @param context
	 *            the parsing context
	 * @param struct
	 *            the KMIPDataStruct to parse
	 * @return a KMIPKeyBlock with the parsed object
	 * @throws KMIPException
	 *             if any error occurs while parsing
	 * @see KMIPKeyBlock
	 */
	public KMIPKeyBlock parseKeyBlock(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		return new KMIPKeyBlock(context, struct);
	}

	/**
	 * Parses the KMIP Key Wrapping Specification Object
	 * 
	 * @param context
	 *            the parsing context
	 * @param struct
	 *            the KMIPDataStruct to parse
	 * @return a KMIPKeyWrappingSpecification with the parsed object
	 * @throws KMIPException
	 *             if any error occurs while parsing
	 * @see KMIPKeyWrappingSpecification
	 */
	public KMIPKeyWrappingSpecification parseKeyWrappingSpecification(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		return new KMIPKeyWrappingSpecification(context, struct);
	}

	/**
	 * Parses the KMIP Key Wrapping Data Object
	 * 
	 * @param context
	 *            the parsing context
	 * @param struct
	 *            the KMIPDataStruct to parse
	 * @return a KMIPKeyWrappingData with the parsed object
	 * @throws KMIPException
	 *             if any error occurs while parsing
	 * @see KMIPKeyWrappingData
	 */
	public KMIPKeyWrappingData parseKeyWrappingData(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		return new KMIPKeyWrappingData(context, struct);
	}

	/**
	 * Parses the KMIP Message Extension Object
	 * 
	 * @param context
	 *            the parsing context
	 * @param struct
	 *            the KMIPDataStruct to parse
	 * @return a KMIPMessageExtension with the parsed object
	 * @throws KMIPException
	 *             if any error occurs while parsing
	 * @see KMIPMessageExtension
	 */
	public KMIPMessageExtension parseMessageExtension(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		return new KMIPMessageExtension(context, struct);
	}
}
