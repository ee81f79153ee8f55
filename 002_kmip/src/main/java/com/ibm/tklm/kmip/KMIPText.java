/*
 * Turns KMIP field-name keys into readable text, and builds the error and log messages used while
 * parsing KMIP structures. Each FIELD_ constant is a lookup key whose value is "KMIPText."
 * followed by the constant's own name. getFieldName resolves such a key through Messages and falls
 * back to the key itself. The other static methods fill either localized patterns or fixed English
 * patterns with MessageFormat; some look their argument up through Messages first and some insert
 * it as given. The class holds no fields with changing state, so each result depends only on the
 * arguments and on the Messages lookup.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;

/**
 * Field name keys and message texts used while parsing KMIP structures.
 */
public class KMIPText
{
	/**
	 * Every key below follows this pattern, so callers pass one of these constants rather than
	 * display text. If getFieldName finds no text for FIELD_ACTIVATION_DATE, the output shows the
	 * raw key "KMIPText.FIELD_ACTIVATION_DATE".
	 */
	public static final String FIELD_ACTIVATION_DATE="KMIPText.FIELD_ACTIVATION_DATE";
    public static final String FIELD_APPLICATION_IDENTIFIER="KMIPText.FIELD_APPLICATION_IDENTIFIER";
    public static final String FIELD_APPLICATION_NAME="KMIPText.FIELD_APPLICATION_NAME";
    public static final String FIELD_APPLICATION_SPECIFIC_ID="KMIPText.FIELD_APPLICATION_SPECIFIC_ID";
	public static final String FIELD_APPLICATION_SPECIFIC_IDENTIFICATION="KMIPText.FIELD_APPLICATION_SPECIFIC_IDENTIFICATION";
    public static final String FIELD_ARCHIVE_DATE="KMIPText.FIELD_ARCHIVE_DATE";
    public static final String FIELD_ASYNCHRONOUS_CORRELATION_VALUE="KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE";
    public static final String FIELD_ASYNCHRONOUS_INDICATOR="KMIPText.FIELD_ASYNCHRONOUS_INDICATOR";
    public static final String FIELD_ATTRIBUTE="KMIPText.FIELD_ATTRIBUTE";
    public static final String FIELD_ATTRIBUTE_INDEX="KMIPText.FIELD_ATTRIBUTE_INDEX";
	public static final String FIELD_ATTRIBUTE_NAME="KMIPText.FIELD_ATTRIBUTE_NAME";
	public static final String FIELD_ATTRIBUTE_VALUE="KMIPText.FIELD_ATTRIBUTE_VALUE";
	public static final String FIELD_AUTHENTICATION="KMIPText.FIELD_AUTHENTICATION";
    public static final String FIELD_BATCH_COUNT="KMIPText.FIELD_BATCH_COUNT";
    public static final String FIELD_BATCH_ERROR_CONTINUATION_OPTION="KMIPText.FIELD_BATCH_ERROR_CONTINUATION_OPTION";
    public static final String FIELD_BATCH_ITEM="KMIPText.FIELD_BATCH_ITEM";
    public static final String FIELD_BATCH_ORDER_OPTION="KMIPText.FIELD_BATCH_ORDER_OPTION";
    public static final String FIELD_CANCELLATION_RESULT="KMIPText.FIELD_CANCELLATION_RESULT";
    public static final String FIELD_CERTIFICATE="KMIPText.FIELD_CERTIFICATE";
	public static final String FIELD_CERTIFICATE_IDENTIFIER="KMIPText.FIELD_CERTIFICATE_IDENTIFIER";
	public static final String FIELD_CERTIFICATE_ISSUER="KMIPText.FIELD_CERTIFICATE_ISSUER";
	public static final String FIELD_CERTIFICATE_ISSUER_DN="KMIPText.FIELD_CERTIFICATE_ISSUER_DN";
	public static final String FIELD_CERTIFICATE_REQUEST="KMIPText.FIELD_CERTIFICATE_REQUEST";
	public static final String FIELD_CERTIFICATE_REQUEST_TYPE="KMIPText.FIELD_CERTIFICATE_REQUEST_TYPE";
	public static final String FIELD_CERTIFICATE_SUBJECT="KMIPText.FIELD_CERTIFICATE_SUBJECT";
	public static final String FIELD_CERTIFICATE_SUBJECT_DN="KMIPText.FIELD_CERTIFICATE_SUBJECT_DN";
	public static final String FIELD_CERTIFICATE_TYPE="KMIPText.FIELD_CERTIFICATE_TYPE";
	public static final String FIELD_CERTIFICATE_VALUE="KMIPText.FIELD_CERTIFICATE_VALUE";
	public static final String FIELD_COMMON_TEMPLATE_ATTRIBUTE="KMIPText.FIELD_COMMON_TEMPLATE_ATTRIBUTE";
	public static final String FIELD_COMPROMISE_DATE="KMIPText.FIELD_COMPROMISE_DATE";
	public static final String FIELD_COMPROMISE_OCCURRENCE_DATE="KMIPText.FIELD_COMPROMISE_OCCURRENCE_DATE";
    public static final String FIELD_CONTACT_INFORMATION="KMIPText.FIELD_CONTACT_INFORMATION";
	public static final String FIELD_CREDENTIAL="KMIPText.FIELD_CREDENTIAL";
    public static final String FIELD_CREDENTIAL_TYPE="KMIPText.FIELD_CREDENTIAL_TYPE";
    public static final String FIELD_CREDENTIAL_VALUE="KMIPText.FIELD_CREDENTIAL_VALUE";
    public static final String FIELD_CRITICALITY_INDICATOR="KMIPText.FIELD_CRITICALITY_INDICATOR";
    public static final String FIELD_CRYPTOGRAPHIC_ALGORITHM="KMIPText.FIELD_CRYPTOGRAPHIC_ALGORITHM";
	public static final String FIELD_CRYPTOGRAPHIC_LENGTH="KMIPText.FIELD_CRYPTOGRAPHIC_LENGTH";
	public static final String FIELD_CRYPTOGRAPHIC_PARAMETERS="KMIPText.FIELD_CRYPTOGRAPHIC_PARAMETERS";
	public static final String FIELD_CRYPTOGRAPHIC_DOMAIN_PARAMETERS="KMIPText.FIELD_CRYPTOGRAPHIC_DOMAIN_PARAMETERS";
    public static final String FIELD_CRYPTOGRAPHIC_USAGE_MASK="KMIPText.FIELD_CRYPTOGRAPHIC_USAGE_MASK";
    public static final String FIELD_DEACTIVATION_DATE="KMIPText.FIELD_DEACTIVATION_DATE";
    public static final String FIELD_DERIVATION_METHOD="KMIPText.FIELD_DERIVATION_METHOD";
    public static final String FIELD_DERIVATION_PARAMETERS="KMIPText.FIELD_DERIVATION_PARAMETERS";
    public static final String FIELD_DESTROY_DATE="KMIPText.FIELD_DESTROY_DATE";
    public static final String FIELD_DIGEST="KMIPText.FIELD_DIGEST";
    public static final String FIELD_DIGEST_VALUE="KMIPText.FIELD_DIGEST_VALUE";
    public static final String FIELD_HASHING_ALGORITHM="KMIPText.FIELD_HASHING_ALGORITHM";
    public static final String FIELD_HEADER="KMIPText.FIELD_HEADER";
    public static final String FIELD_INITIAL_DATE="KMIPText.FIELD_INITIAL_DATE";
    public static final String FIELD_ORIGINAL_CREATION_DATE="KMIPText.FIELD_ORIGINAL_CREATION_DATE";
    public static final String FIELD_KEY="KMIPText.FIELD_KEY";
    public static final String FIELD_KEY_BLOCK="KMIPText.FIELD_KEY_BLOCK";
    public static final String FIELD_KEY_MATERIAL="KMIPText.FIELD_KEY_MATERIAL";
    public static final String FIELD_KEY_PART_IDENTIFIER="KMIPText.FIELD_KEY_PART_IDENTIFIER";
    public static final String FIELD_KEY_VALUE="KMIPText.FIELD_KEY_VALUE";
	public static final String FIELD_KEY_VALUE_TYPE="KMIPText.FIELD_KEY_VALUE_TYPE";
	public static final String FIELD_KEY_WRAPPING_DATA="KMIPText.FIELD_KEY_WRAPPING_DATA";
	public static final String FIELD_KEY_WRAPPING_SPECIFICATION="KMIPText.FIELD_KEY_WRAPPING_SPECIFICATION";
	public static final String FIELD_LAST_CHANGED_DATE="KMIPText.FIELD_LAST_CHANGED_DATE";
	public static final String FIELD_LEASE_TIME="KMIPText.FIELD_LEASE_TIME";
	public static final String FIELD_LINK="KMIPText.FIELD_LINK";
	public static final String FIELD_LINK_TYPE="KMIPText.FIELD_LINK_TYPE";
	public static final String FIELD_LINKED_OBJECT_IDENTIFIER="KMIPText.FIELD_LINKED_OBJECT_IDENTIFIER";
    public static final String FIELD_MANAGED_OBJECT="KMIPText.FIELD_MANAGED_OBJECT";
    public static final String FIELD_MAXIMUM_ITEMS="KMIPText.FIELD_MAXIMUM_ITEMS";
    public static final String FIELD_MAXIMUM_RESPONSE_SIZE="KMIPText.FIELD_MAXIMUM_RESPONSE_SIZE";
    public static final String FIELD_MESSAGE_EXTENSION="KMIPText.FIELD_MESSAGE_EXTENSION";
    public static final String FIELD_MODULUS="KMIPText.FIELD_MODULUS";
	public static final String FIELD_NAME="KMIPText.FIELD_NAME";
	public static final String FIELD_NAME_TYPE="KMIPText.FIELD_NAME_TYPE";
	public static final String FIELD_NAME_VALUE="KMIPText.FIELD_NAME_VALUE";
    public static final String FIELD_OBJECT_GROUP="KMIPText.FIELD_OBJECT_GROUP";
    public static final String FIELD_OBJECT_TYPE="KMIPText.FIELD_OBJECT_TYPE";
    public static final String FIELD_OFFSET="KMIPText.FIELD_OFFSET";
    public static final String FIELD_OPAQUE_DATA_TYPE="KMIPText.FIELD_OPAQUE_DATA_TYPE";
    public static final String FIELD_OPAQUE_DATA_VALUE="KMIPText.FIELD_OPAQUE_DATA_VALUE";
    public static final String FIELD_OPAQUE_OBJECT="KMIPText.FIELD_OPAQUE_OBJECT";
    public static final String FIELD_OPERATION="KMIPText.FIELD_OPERATION";
    public static final String FIELD_OPERATION_POLICY_NAME="KMIPText.FIELD_OPERATION_POLICY_NAME";
    public static final String FIELD_PRIVATE_KEY_TEMPLATE_ATTRIBUTE="KMIPText.FIELD_PRIVATE_KEY_TEMPLATE_ATTRIBUTE";
    public static final String FIELD_PRIVATE_KEY_UNIQUE_IDENTIFIER="KMIPText.FIELD_PRIVATE_KEY_UNIQUE_IDENTIFIER";
    public static final String FIELD_PROCESS_START_DATE="KMIPText.FIELD_PROCESS_START_DATE";
	public static final String FIELD_PROTECT_STOP_DATE="KMIPText.FIELD_PROTECT_STOP_DATE";
	public static final String FIELD_PROTOCOL_VERSION="KMIPText.FIELD_PROTOCOL_VERSION";
	public static final String FIELD_PROTOCOL_VERSION_MAJOR="KMIPText.FIELD_PROTOCOL_VERSION_MAJOR";
    public static final String FIELD_PROTOCOL_VERSION_MINOR="KMIPText.FIELD_PROTOCOL_VERSION_MINOR";
    public static final String FIELD_PUBLIC_EXPONENT="KMIPText.FIELD_PUBLIC_EXPONENT";
	public static final String FIELD_PUBLIC_KEY_TEMPLATE_ATTRIBUTE="KMIPText.FIELD_PUBLIC_KEY_TEMPLATE_ATTRIBUTE";
	public static final String FIELD_PUBLIC_KEY_UNIQUE_IDENTIFIER="KMIPText.FIELD_PUBLIC_KEY_UNIQUE_IDENTIFIER";
    public static final String FIELD_PUT_FUNCTION="KMIPText.FIELD_PUT_FUNCTION";
	public static final String FIELD_QUERY_FUNCTION="KMIPText.FIELD_QUERY_FUNCTION";
	public static final String FIELD_RECOMMENDED_CURVE="KMIPText.FIELD_RECOMMENDED_CURVE";
	public static final String FIELD_REPLACED_UNIQUE_IDENTIFIER="KMIPText.FIELD_REPLACED_UNIQUE_IDENTIFIER";
	public static final String FIELD_REQUEST_HEADER="KMIPText.FIELD_REQUEST_HEADER";
    public static final String FIELD_REQUEST_MESSAGE="KMIPText.FIELD_REQUEST_MESSAGE";
	public static final String FIELD_REQUEST_PAYLOAD="KMIPText.FIELD_REQUEST_PAYLOAD";
    public static final String FIELD_RESPONSE_HEADER="KMIPText.FIELD_RESPONSE_HEADER";
	public static final String FIELD_RESPONSE_MESSAGE="KMIPText.FIELD_RESPONSE_MESSAGE";
    public static final String FIELD_RESPONSE_PAYLOAD="KMIPText.FIELD_RESPONSE_PAYLOAD";
	public static final String FIELD_RESULT_MESSAGE="KMIPText.FIELD_RESULT_MESSAGE";
    public static final String FIELD_RESULT_REASON="KMIPText.FIELD_RESULT_REASON";
    public static final String FIELD_RESULT_STATUS="KMIPText.FIELD_RESULT_STATUS";
    public static final String FIELD_REVOCATION_REASON="KMIPText.FIELD_REVOCATION_REASON";
	public static final String FIELD_REVOCATION_REASON_CODE="KMIPText.FIELD_REVOCATION_REASON_CODE";
	public static final String FIELD_SECRET_DATA="KMIPText.FIELD_SECRET_DATA";
	public static final String FIELD_SECRET_DATA_TYPE="KMIPText.FIELD_SECRET_DATA_TYPE";
	public static final String FIELD_SERVER_INFORMATION="KMIPText.FIELD_SERVER_INFORMATION";
	public static final String FIELD_SPLIT_KEY="KMIPText.FIELD_SPLIT_KEY";
	public static final String FIELD_SPLIT_KEY_METHOD="KMIPText.FIELD_SPLIT_KEY_METHOD";
	public static final String FIELD_SPLIT_KEY_PARTS="KMIPText.FIELD_SPLIT_KEY_PARTS";
	public static final String FIELD_SPLIT_KEY_THRESHOLD="KMIPText.FIELD_SPLIT_KEY_THRESHOLD";
    public static final String FIELD_STATE="KMIPText.FIELD_STATE";
    public static final String FIELD_STORAGE_STATUS_MASK="KMIPText.FIELD_STORAGE_STATUS_MASK";
    public static final String FIELD_TEMPLATE="KMIPText.FIELD_TEMPLATE";
    public static final String FIELD_TEMPLATE_ATTRIBUTE="KMIPText.FIELD_TEMPLATE_ATTRIBUTE";
	public static final String FIELD_TEMPLATE_NAME="KMIPText.FIELD_TEMPLATE_NAME";
	public static final String FIELD_TIME_STAMP="KMIPText.FIELD_TIME_STAMP";
	public static final String FIELD_UNIQUE_IDENTIFIER="KMIPText.FIELD_UNIQUE_IDENTIFIER";
	public static final String FIELD_UNIQUE_MESSAGE_ID="KMIPText.FIELD_UNIQUE_MESSAGE_ID";
	public static final String FIELD_USAGE_LIMITS="KMIPText.FIELD_USAGE_LIMITS";
	public static final String FIELD_USAGE_LIMITS_COUNT="KMIPText.FIELD_USAGE_LIMITS_COUNT";
	public static final String FIELD_USAGE_LIMITS_COUNT_TYPE="KMIPText.FIELD_USAGE_LIMITS_COUNT_TYPE";
    public static final String FIELD_USERNAME="KMIPText.FIELD_USERNAME";
    public static final String FIELD_VALIDITY_DATE="KMIPText.FIELD_VALIDITY_DATE";
	public static final String FIELD_VALIDITY_INDICATOR="KMIPText.FIELD_VALIDITY_INDICATOR";
	public static final String FIELD_VENDOR_EXTENSION="KMIPText.FIELD_VENDOR_EXTENSION";
	public static final String FIELD_VENDOR_IDENTIFICATION="KMIPText.FIELD_VENDOR_IDENTIFICATION";
    public static final String FIELD_WRAPPING_METHOD="KMIPText.FIELD_WRAPPING_METHOD";
    //kmip 1.1
    public static final String FIELD_FRESH="KMIPText.FIELD_FRESH";
    /**
     * The value repeats the constant's spelling character for character, and the Messages lookup
     * in getFieldName matches on that exact text.
     */
    public static final String FIELD_DIGITIAL_SIGNATURE_ALGORITHM="KMIPText.FIELD_DIGITIAL_SIGNATURE_ALGORITHM";
    public static final String FIELD_CERTIFICATE_LENGTH="KMIPText.FIELD_CERTIFICATE_LENGTH";
    public static final String FIELD_X509_CERTIFICATE_IDENTIFIER="KMIPText.FIELD_X509_CERTIFICATE_IDENTIFIER";
    
    public static final String FIELD_KEY_VALUE_PRESENT="KMIPText.FIELD_KEY_VALUE_PRESENT";
    public static final String FIELD_KEY_VALUE_LOCATION="KMIPText.FIELD_KEY_VALUE_LOCATION";
    public static final String FIELD_KEY_VALUE_LOCATION_TYPE="KMIPText.FIELD_KEY_VALUE_LOCATION_TYPE";

	/**
	 * Resolves a field key to display text by asking Messages for it. When the lookup yields null,
	 * the key is returned unchanged, so a non-null key never produces a null result. For example,
	 * an entry missing for FIELD_NAME reads "KMIPText.FIELD_NAME" instead of failing.
	 */
	public static String getFieldName(String fieldNameKey)
	{
		String fieldName = Messages.getString(fieldNameKey);
		
		if (fieldName == null)
		{
			return fieldNameKey;
		}
		else
		{
			return fieldName;
		}
	}
    
	/**
	 * Builds "Structure is empty: " followed by structureName exactly as passed, with no Messages
	 * lookup, so the argument should already be display text. For "Key Block" the result is
	 * "Structure is empty: Key Block", and a null name is rendered by MessageFormat as "null".
	 */
	public static String getErrorStructureIsEmpty(String structureName)
	{
		return MessageFormat.format("Structure is empty: {0}", structureName);
	}
	
	/**
	 * The name is treated as a key and resolved through Messages before it fills the {0} slot of
	 * the fixed English pattern, so passing a FIELD_ constant gives the translated name.
	 * getFieldName's fallback is not applied here: whatever Messages returns is inserted, and
	 * MessageFormat prints a null result as "null".
	 */
	public static String getErrorStructureIsNull(String structureName)
	{
		return MessageFormat.format("Structure is null: {0}", Messages.getString(structureName));
	}
	
	/**
	 * Builds a log line for parsing an operation payload. The tag is formatted as a value of the
	 * operation enumeration, the flag picks the KMIPText.127 text when true and the KMIPText.128
	 * text when false, and both then fill the KMIPText.129 pattern.
	 */
	public static String getPayloadParsingLogText(int tag, boolean requestPayload)
	{
		// 0x42005C is the KMIP Operation tag; the value is rendered as an operation name
        String element = Utilities.getEnumerationAsString(0x42005C, tag);
		
		// Starts as null, but both branches below assign it, so it is always set before
		// formatting.
		String payloadType = null;
		
		if (requestPayload)
		{
			payloadType = Messages.getString("KMIPText.127");
		}
		else
		{
			payloadType = Messages.getString("KMIPText.128");
		}
		
		// The operation name goes into {0} and the payload label into {1}; the KMIPText.129
		// pattern decides where each one appears in the sentence.
		return MessageFormat.format(Messages.getString("KMIPText.129"), element, payloadType);
	}
	
	/**
	 * Appends the given values after the KMIPText.130 prefix, separated by ", ", inserting each
	 * value as passed without a Messages lookup. For "a", "b", "c" the result is the prefix
	 * followed by "a, b, c", and with no arguments only the prefix is returned. No separator is
	 * added between the prefix and the first value, so any spacing has to be part of the prefix
	 * text.
	 */
	public static String mustAllBeSpecified(String ... valueKey)
	{
		StringBuilder mustAllBeSpecified = new StringBuilder();
		
		mustAllBeSpecified.append(Messages.getString("KMIPText.130"));
		
		for (int i = 0; i < valueKey.length; i++)
		{
			// The comma goes before every value except the first, so the list never starts or ends
			// with a separator. With two values, i=0 appends the first value directly and i=1
			// appends ", " and then the second.
			if (i > 0)
			{
				mustAllBeSpecified.append(", ");
			}
			
			String value = valueKey[i];
			mustAllBeSpecified.append(value);
		}
		
		return mustAllBeSpecified.toString();
	}
	
	/**
	 * Fills the {0} slot of the KMIPText.132 pattern with value as given. No Messages lookup is
	 * done on it, whereas getErrorFieldIsNull resolves its argument as a key.
	 */
	public static String mustBeSpecified(String value)
	{
		return MessageFormat.format(Messages.getString("KMIPText.132"), value);
	}
	
	/**
	 * Returns the KMIPText.133 text directly, with no arguments substituted.
	 */
	public static String getParsedObjectIsNullText()
	{
		return Messages.getString("KMIPText.133");
	}
	
	/**
	 * Resolves valueKey through Messages and places the result before the fixed English suffix "
	 * is not specified". Passing FIELD_USERNAME yields the looked-up field name followed by that
	 * suffix; the pattern itself is not localized.
	 */
	public static String getErrorFieldIsNull(String valueKey)
	{
		return MessageFormat.format("{0} is not specified", Messages.getString(valueKey));
	}
}
