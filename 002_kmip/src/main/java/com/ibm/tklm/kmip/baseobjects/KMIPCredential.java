package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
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
 * A credential type plus its value. On the wire the credential structure is nested inside an outer
 * structure, as built by getKMIPDataTypeObject.
 */
public class KMIPCredential implements KMIPProtocolObject {
	private static Logger logger = Logger.getLogger(KMIPCredential.class
			.getName());

	protected KMIPDataEnumeration type;
	protected KMIPCredentialValue value;

	/**
	 * Leaves type and value null; checkParsed rejects such an object until both are set.
	 */
	protected KMIPCredential() {

	}

	/**
	 * Creates a Credential object with the provided credential type and
	 * credential value.
	 * 
	 * @param credentialType
	 *            The type of the credential.
	 * @param credentialValue
	 *            The credential itself.
	 * @throws KMIPException
	 *             This exception is thrown if the credential value is null.
	 */
	public KMIPCredential(int credentialType, byte[] credentialValue)
			throws KMIPException {
		// The type is built before the value is checked, so a failure creating the enumeration
		// surfaces first.
		this.type = new KMIPDataEnumeration(
				4325412, credentialType);

		if (credentialValue == null) {
			throw new KMIPException(4,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		}

		// The byte array is always wrapped as KMIPv10CredentialDevice, whatever credentialType
		// says.
		this.value = new KMIPv10CredentialDevice(
				4325413, new KMIPDataOctetString(
						4325413, credentialValue));
	}

	/**
	 * Creates a Credential object with the provided credential type and
	 * credential value. Null arguments leave the corresponding field unset.
	 * 
	 * @param credentialType
	 *            The type of the credential.
	 * @param credentialValue
	 *            The credential itself.
	 * @throws KMIPException
	 *             This exception is thrown if the credential type field cannot
	 *             be created.
	 */
	public KMIPCredential(Integer credentialType,
			KMIPCredentialValue credentialValue) throws KMIPException {
		if (credentialType != null) {
			this.type = new KMIPDataEnumeration(
					4325412, credentialType);
		}

		if (credentialValue != null) {
			this.value = credentialValue;
		}
	}

	/**
	 * Parses a Credential structure.
	 * 
	 * @param context
	 *            The context for parsing.
	 * @param struct
	 *            The structure to parse. This must not be null.
	 * @throws KMIPException
	 *             This exception is thrown if the structure is null or the
	 *             credential value cannot be parsed.
	 */
	public KMIPCredential(ParsingContext context, KMIPDataStruct struct)
			throws KMIPException {
		if (struct == null) {
			throw new KMIPException(
					7,
					KMIPText.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL"));
		}

		ArrayList<KMIPDataTypeObject> structVal = struct.getValue();

		int i = 0;
		int length = 0;

		if (structVal != null) {
			length = structVal.size();
		}

		KMIPDataTypeObject credVal = null;

		// Null entries are skipped; later entries are still read.
		while (i < length) {

			KMIPDataTypeObject obj = structVal.get(i++);

			if (obj == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int objTag = obj.getTag();

			switch (objTag) {
			case 4325412:

				if (Utilities.writeValue(this.type, objTag)) {
					this.type = obj.getDataEnum(objTag);
				}
				break;
			case 4325413:

				if (Utilities.writeValue(this.value, objTag)) {
					// Only the raw field is kept here, since the type may appear after the value
					// in the structure.
					credVal = obj;
				}
				break;
			default:
				handleUnrecognized(context, obj);
			}
		}

		// The value can only be parsed once its type is known
		if (this.type != null && credVal != null) {
			// The parser comes from KMIPConfig for this context. When type or value was absent
			// this step is skipped, value stays null, and checkParsed reports it.
			this.value = KMIPConfig
					.getInstance()
					.getBaseObjectParser(context)
					.parseCredentialValue(context, credVal, type.getValue());
		}
	}

	/*
	 * Handles an unrecognized field of the Credential structure.
	 */
	protected void handleUnrecognized(ParsingContext context,
			KMIPDataTypeObject obj) throws KMIPException {
		// Supplies the Credential field name so unknown-field handling can name where the field
		// was found.
		this.handleUnrecognized(
				context,
				obj,
				KMIPText.getFieldName("KMIPText.FIELD_CREDENTIAL"));
	}

	/**
	 * Gets the KMIPDataStruct holding the credential value from the passed
	 * authentication structure.
	 * 
	 * @param context
	 *            The context to use while parsing.
	 * @param structVal
	 *            The authentication structure containing the credential.
	 * @return The credential data structure.
	 * @throws KMIPException
	 *             This exception is thrown if no credential structure is found
	 *             for the passed authentication structure.
	 */
	protected KMIPDataStruct getCredentialStructure(ParsingContext context,
			KMIPDataStruct structVal) throws KMIPException {
		// Returns the first credential structure found. Earlier fields go to handleUnrecognized. A
		// null entry stops the scan and ends in the exception below.
		if (structVal == null) {
			throw new KMIPException(
					7,
					KMIPText.getErrorStructureIsNull("KMIPText.FIELD_AUTHENTICATION"));
		}

		ArrayList<KMIPDataTypeObject> authElements = structVal.getValue();

		int i = 0;
		int length = 0;

		if (authElements != null) {
			length = authElements.size();
		}

		while (i < length) {
			KMIPDataTypeObject obj = authElements.get(i++);

			if (obj == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				break;
			}

			int objTag = obj.getTag();

			switch (objTag) {
			case 4325411:
				return obj.getDataStruct(objTag);
			default:
				handleUnrecognized(context, obj);
			}
		}

		throw new KMIPException(
				7,
				Messages.getString("KMIPCredential.7"));
	}

	/**
	 * Returns the credential type.
	 * 
	 * @return The credential Type.
	 */
	public int getType() {
		// Unboxes the type without a null check, so it throws NullPointerException when the type
		// is unset.
		return type.getValue();
	}

	/**
	 * Returns the credential value.
	 * 
	 * @return The credential value. This value may be null.
	 */
	public KMIPCredentialValue getValue() {
		return this.value;
	}

	public KMIPDataTypeObject getKMIPDataTypeObject() {
		// The type precedes the value; either is left out when null.
		KMIPDataStruct credStruct = new KMIPDataStruct(4325411);

		if (this.type != null) {
			credStruct.add(this.type);
		}

		if (this.value != null) {
			credStruct.add(this.value.getKMIPDataTypeObject());
		}

		// Wraps the credential in the outer structure that getCredentialStructure searches.
		KMIPDataStruct ret = new KMIPDataStruct(
				4325388, new KMIPDataTypeObject[] { credStruct });
		return ret;
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPAuthentication");
		sb.append(" { ");
		sb.append("KMIPCredential");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(
				4325412, this.type, ""));
		sb.append(Utilities.getVariableValueAsString(
				4325413, this.value == null ? null : this.value.getKMIPDataTypeObject()));
		sb.append(" } ");
		sb.append(" } ");
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return toString(0);
	}

	public String toString(int numTabs) {
		try {
			// Any exception while formatting is logged, and the one-line form is returned instead.
			String output = Utilities
					.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(),
							numTabs);
			return output;
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPCredential.15"), e); //$NON-NLS-1$
			return toOnelineString();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.tklm.kmip.KMIPProtocolObject#checkInput()
	 */
	@Override
	public void checkInput() throws IllegalArgumentException {
		// Only the message of the KMIPException is kept; its error code and cause are dropped.
		try {
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.tklm.kmip.KMIPProtocolObject#checkParsed()
	 */
	@Override
	public void checkParsed() throws KMIPException {
		// Both type and value are required.
		if (this.type == null) {
			throw new KMIPException(4,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CREDENTIAL_TYPE"));
		}

		if (this.value == null) {
			throw new KMIPException(4,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		}
	}

	@Override
	public void handleUnrecognized(ParsingContext context,
			KMIPDataTypeObject obj, String protocolField) throws KMIPException {
		// Whether an unknown field is ignored or rejected is decided by KMIPConfig.
		KMIPConfig.getInstance().ignoreUnknownFields(context, obj, protocolField);
	}

}
