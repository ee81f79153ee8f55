package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.ApplicationSpecificID;
import com.ibm.tklm.kmip.attributes.CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.CertificateIssuer;
import com.ibm.tklm.kmip.attributes.CertificateSubject;
import com.ibm.tklm.kmip.attributes.CryptographicDomainParameters;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.CustomAttributeStructure;
import com.ibm.tklm.kmip.attributes.Digest;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Link;
import com.ibm.tklm.kmip.attributes.Messages;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.attributes.Primitive;
import com.ibm.tklm.kmip.attributes.RevocationReason;
import com.ibm.tklm.kmip.attributes.UsageLimits;
import com.ibm.tklm.kmip.attributes.X509CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.X509CertificateIssuer;
import com.ibm.tklm.kmip.attributes.X509CertificateSubject;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Parser class for the KMIP Attribute object
 * 
 * @see com.ibm.tklm.kmip.attributes.KMIPAttribute
 * 
 */
public class KMIPAttributeParser {
	/**
	 * Parses a KMIP Attribute structure into its name, optional index and optional value.
	 * Subclasses can change how values and attributes are built through the protected hooks.
	 */
	private static Logger logger = Logger.getLogger(KMIPAttributeParser.class.getName());

	/**
	 * Parses a KMIPAttribute
	 * 
	 * @param context
	 *            the parsing context
	 * @param struct
	 *            the structure to parse
	 * @return a {@link KMIPAttribute} object
	 * @throws KMIPException
	 *             if any parsing error occurs
	 */
	public KMIPAttribute parseAttribute(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		// A null structure raises NullPointerException rather than KMIPException. An empty one,
		// below, raises KMIPException with code 7.
		if (struct == null)
			throw new NullPointerException(KMIPText.getErrorStructureIsNull("KMIPText.FIELD_ATTRIBUTE")); //$NON-NLS-1$

		KMIPAttribute result = null;
		ArrayList internal = struct.getValue();

		if (internal == null || internal.size() == 0)
			throw new KMIPException(7,
					KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_ATTRIBUTE")); //$NON-NLS-1$

		KMIPDataTextString sname = null;
		KMIPDataInteger index = null;
		KMIPDataTypeObject value = null;
		KMIPAttributeValue attribute_value = null;

		// Null entries are logged and skipped, so the remaining fields are still read. Unknown
		// tags go to KMIPConfig.ignoreUnknownFields.
		for (int i = 0; i < internal.size(); i++) {
			KMIPDataTypeObject d = (KMIPDataTypeObject) internal.get(i);
			if (d == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = d.getTag();

			switch (tag) {
			// Attribute Index
			case 4325385:
				// Utilities.writeValue decides whether a repeated field is accepted, based on the
				// value already held.
				if (Utilities.writeValue(index, tag))
					index = d.getDataInteger(tag);
				break;
			// Attribute Name
			case 4325386:
				if (Utilities.writeValue(sname, tag))
					sname = d.getDataTextString(tag);
				break;
			// Attribute Value
			case 4325387:
				// The label names the attribute only if Attribute Name came before Attribute Value
				// in the structure. Otherwise it is the generic field name.
				String fieldName = KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_VALUE"); //$NON-NLS-1$
				if (sname != null)
					fieldName = Messages.getString("KMIPAttribute.2") + fieldName + sname.getValue(); //$NON-NLS-1$
				// The raw object is kept and decoded after the loop. This way Name may appear
				// after Value and still select the right value type.
				if (Utilities.writeValue(value, fieldName))
					value = d;
				break;
			default:
				KMIPConfig.getInstance().ignoreUnknownFields(context, d, KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE")); //$NON-NLS-1$
				break;
			}
		}

		// Attribute Name is mandatory. Index and Value are optional.
		if (sname == null)
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_NAME")); //$NON-NLS-1$

		// A missing value is allowed: the attribute is built with a null value and only a debug
		// message is logged.
		if (value != null)
			attribute_value = parseAttributeValue(context, sname.getValue(), value);

		// the attribute value can be empty
		if (attribute_value == null)
			logger.debug(MessageFormat.format(Messages.getString("KMIPAttribute.18"), KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE"))); //$NON-NLS-1$ //$NON-NLS-2$

		// The index stays null when absent rather than defaulting to 0.
		Integer attributeIndex = null;
		if (index != null)
			attributeIndex = index.getValue();

		result = parseAttribute(context, sname.getValue(), attributeIndex, attribute_value);
		return result;
	}

	/**
	 * Parses a KMIPAttributeValue
	 * 
	 * @param context
	 *            the parsing context
	 * @param name
	 *            the attribute name
	 * @param value
	 *            the data to parse
	 * @return a {@link KMIPAttributeValue} object
	 * @throws KMIPException
	 *             if any parsing error occurs
	 */
	public KMIPAttributeValue parseAttributeValue(ParsingContext context, String name, KMIPDataTypeObject value) throws KMIPException {
		// Returns null for a null value so that callers can build a value-less attribute.
		if (value == null) {
			logger.debug(MessageFormat.format(Messages.getString("KMIPAttribute.19"), KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE"))); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}

		// A value that is not a structure is handled as a primitive
		if (value.getType() != 1)
			return new Primitive(value);

		// Only structure values reach this point. They are read under the Attribute Value tag, and
		// their class is chosen by exact, case-sensitive name.
		KMIPDataStruct attributeValue = value.getDataStruct(4325387);
		if ("Application Specific Information".equals(name))
			return new ApplicationSpecificID(context, attributeValue);
		else if ("Cryptographic Parameters".equals(name))
			return new CryptographicParameters(context, attributeValue);
		else if ("Cryptographic Domain Parameters".equals(name))
			return new CryptographicDomainParameters(context, attributeValue);
		if ("Digest".equals(name))
			return new Digest(context, attributeValue);
		else if ("Name".equals(name))
			return new Name(context, attributeValue);
		else if ("Revocation Reason".equals(name))
			return new RevocationReason(context, attributeValue);
		else if ("Usage Limits".equals(name))
			return new UsageLimits(context, attributeValue);
		else if ("Link".equals(name))
			return new Link(context, attributeValue);
		else if ("X.509 Certificate Identifier".equals(name))
			return new X509CertificateIdentifier(context, attributeValue);
		else if ("X.509 Certificate Subject".equals(name))
			return new X509CertificateSubject(context, attributeValue);
		else if ("X.509 Certificate Issuer".equals(name))
			return new X509CertificateIssuer(context, attributeValue);
		else if ("Certificate Identifier".equals(name))
			return new CertificateIdentifier(context, attributeValue);
		else if ("Certificate Subject".equals(name))
			return new CertificateSubject(context, attributeValue);
		else if ("Certificate Issuer".equals(name))
			return new CertificateIssuer(context, attributeValue);
		// custom attributes
		else if (name.startsWith("x-") || name.startsWith("y-"))
			return new CustomAttributeStructure(context, attributeValue);

		// Only structured values reach this point. Non-structure values of any name were already
		// returned as Primitive.
		return handleUnrecognized(context, name, value);
	}

	/**
	 * Parses a KMIPAttribute
	 * 
	 * @param context
	 *            the parsing context
	 * @param attributeName
	 *            the Attribute name
	 * @param attributeIndex
	 *            the Attribute Index
	 * @param attributeValue
	 *            the Attribute Value
	 * @return a {@link KMIPAttribute} object
	 * @throws KMIPException
	 *             if any parsing error occurs
	 */
	protected KMIPAttribute parseAttribute(ParsingContext context, String attributeName, Integer attributeIndex, KMIPAttributeValue attributeValue) throws KMIPException {
		// Hook for subclasses. The base version wraps the three parts unchanged.
		return new KMIPAttribute(attributeName, attributeIndex, attributeValue);
	}

	/**
	 * Handles unrecognized attribute.
	 * 
	 * @param context
	 *            the parsing context
	 * @param name
	 *            the attribute name
	 * @param value
	 *            the data to parse
	 * @return KMIPAttributeValue the parsed attribute value
	 * @throws KMIPException if any parsing error occurs
	 */
	protected KMIPAttributeValue handleUnrecognized(ParsingContext context, String name, KMIPDataTypeObject value) throws KMIPException {
		// The default rejects the attribute with code 7. Subclasses may override this to accept
		// other structured attributes.
		throw new KMIPException(7, MessageFormat.format(Messages.getString("KMIPAttribute.0"), name));
	}
}
