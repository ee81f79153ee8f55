/*
 * Models one attribute as a name, an optional index and an optional value, and converts it to and
 * from the tagged structure form. The typed getters unwrap a Primitive value and check its data
 * type, throwing KMIPException on a mismatch, so callers must know which type the attribute holds.
 * equals and compareTo both match or order by the name string first, then by index, with a missing
 * index counted as 0; equals then goes on to compare values. Validation runs through checkParsed,
 * which checkInput reuses for objects a caller builds, and printing uses the formatted struct with
 * a one-line fallback.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class KMIPAttribute implements Comparable<KMIPAttribute>, KMIPProtocolObject
{
	private static Logger logger = Logger.getLogger(KMIPAttribute.class.getName());
	/**
	 * Null only if a constructor got a null name; checkParsed rejects that state, and getName,
	 * hashCode and compareTo expect it to be set.
	 */
	protected KMIPDataTextString attributeName;
	/**
	 * A missing index is read as 0 by equals and compareTo.
	 */
	protected KMIPDataInteger attributeIndex;
	/**
	 * May stay null: the constructors only log this at debug level, and checkParsed then skips the
	 * value checks.
	 */
	protected KMIPAttributeValue attributeValue;

	@Override
	public void checkParsed() throws KMIPException
	{
		// The name is required; a missing value passes, while a value that is present must pass
		// its own checkAllFields.
		if (attributeName == null)
		{
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_NAME"));
		}

		if (attributeValue != null)
		{
			attributeValue.checkAllFields();
		}
	}

	/**
	 * Stores the given value as is, even when null; the name and index are wrapped in tagged data
	 * objects only when non-null, so their fields otherwise stay null.
	 */
	public KMIPAttribute(String name, Integer index, KMIPAttributeValue value) throws KMIPException
	{
		if (name != null)
		{
			attributeName = new KMIPDataTextString(4325386, name);
		}

		if (index != null)
		{
			attributeIndex = new KMIPDataInteger(4325385, index);
		}

		if (value == null)
		{
			logger.debug(MessageFormat.format("Warning, {0} - only allowed in Notify request",
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE")));
		}
		this.attributeValue = value;
	}

	/**
	 * Works like the other constructor, but wraps a raw data object in a Primitive so the typed
	 * getters can unwrap it later.
	 */
	public KMIPAttribute(String name, Integer index, KMIPDataTypeObject value)
	{
		if (name != null)
		{
			attributeName = new KMIPDataTextString(4325386, name);
		}

		if (index != null)
		{
			attributeIndex = new KMIPDataInteger(4325385, index);
		}

		if (value == null)
		{
			logger.debug(MessageFormat.format("Warning, {0} - only allowed in Notify request", KMIPText
					.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE")));
		}
		else
		{
			attributeValue = new Primitive(value);
		}
	}

	/**
	 * Null clears the index, which equals and compareTo then treat like index 0.
	 */
	public void setIndex(Integer index)
	{
		if (index == null)
		{
			attributeIndex = null;
		}
		else
		{
			attributeIndex = new KMIPDataInteger(4325385, index);
		}
	}

	public Integer getIndex()
	{
		if (attributeIndex == null)
		{
			return null;
		}
		return attributeIndex.getValue();
	}

	public String getName()
	{
		return attributeName.getValue();
	}

	public KMIPAttributeValue getValue()
	{
		return attributeValue;
	}

	/**
	 * Builds the wire struct in the order name, index, value; the value is encoded through its own
	 * getKMIPData and is left out when absent.
	 */
	public KMIPDataStruct getAttributeStruct()
	{
		KMIPDataStruct attrib = new KMIPDataStruct(4325384);
		attrib.add(attributeName);
		attrib.add(attributeIndex);
		if (attributeValue != null)
			attrib.add(attributeValue.getKMIPData());

		return attrib;
	}

	/**
	 * Plain-text form, also used by toString when formatted output fails.
	 */
	public String toOnelineString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE"));
		sb.append(" { ");

		sb.append(KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_NAME"));
		sb.append(": ");
		sb.append(attributeName);

		if (attributeIndex != null)
		{
			sb.append(" - ");
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_INDEX"));
			sb.append(": ");
			sb.append(attributeIndex);
		}

		if (attributeValue != null)
		{
			sb.append(" - ");
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_VALUE"));
			sb.append(": ");
			sb.append(attributeValue.toString());

			// For the usage mask attribute the raw integer is also shown in hex, plus a readable
			// decoding when Utilities.getUsage returns one; the cast requires the value to be a
			// Primitive holding a KMIPDataInteger.
			if ("Cryptographic Usage Mask".equals(attributeName.getValue()))
			{
				// add the readable usage mask
				int value = ((KMIPDataInteger) ((Primitive) attributeValue).getKMIPData()).getValue();
				sb.append(Utilities.intToHex(value));
				String usage = Utilities.getUsage(value);
				if (usage != null)
				{
					sb.append(" (");
					sb.append(usage);
					sb.append(")");
				}
			}

		}

		sb.append(" } ");
		return sb.toString();
	}

	public String toString()
	{
		return toString(0);
	}

	/**
	 * Formats the struct from getAttributeStruct at the given indentation; any exception is logged
	 * and the one-line form is returned in its place, so formatting errors never leave this
	 * method.
	 */
	public String toString(int indentation)
	{
		String stringValue = null;

		try
		{
			stringValue = Utilities.formatKMIPDataTypeObjectOutput(this.getAttributeStruct(), indentation);
		}
		catch (Exception e)
		{
			logger.error(Messages.getString("KMIPAttribute.12"), e);
			stringValue = this.toOnelineString();
		}

		return stringValue;
	}

	@Override
	public int hashCode()
	{
		// Adds the hashes of the fields that are present to a fixed seed; KMIPv11Attribute repeats
		// this with a different seed.
		int hash = 82123;
		hash += attributeName.hashCode();
		if (attributeIndex != null)
			hash += attributeIndex.hashCode();
		if (attributeValue != null)
			hash += attributeValue.hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}

		// test no-match conditions
		if (o instanceof KMIPAttribute)
		{
			KMIPAttribute attribute = (KMIPAttribute) o;
			// if attribute name does not match then return false.
			// if both have the same name, but different index, then return
			// false.
			// if both have the same name and index, but different attribute
			// value, then return false
			if (this.attributeName == null)
			{
				if (attribute.attributeName != null)
				{
					return false;
				}
			}
			else if (attribute.attributeName == null
					|| !this.attributeName.getValue().equals(attribute.attributeName.getValue()))
			{
				return false;
			}

			/*
			 * check attribute index
			 */
			int index1 = 0, index2 = 0;
			if (this.attributeIndex != null)
			{
				index1 = this.attributeIndex.getValue();
			}
			if (attribute.attributeIndex != null)
			{
				index2 = attribute.attributeIndex.getValue();
			}
			if (index1 != index2)
			{
				return false;
			}

			/*
			 * check attribute value
			 */
			if (this.attributeValue == null)
			{
				return (attribute.getValue() == null);
			}

			return attributeValue.equals(attribute.getValue());
		}
		else
		{
			return false;
		}
	}

	/**
	 * Only a Primitive holds a single data object; a structured value such as KeyValueLocation
	 * makes every typed getter fail here with a KMIPException.
	 */
	private KMIPDataTypeObject getPrimitiveKMIPDataTypeObject() throws KMIPException
	{
		if (attributeValue instanceof Primitive)
		{
			return ((Primitive) attributeValue).getKMIPData();
		}
		else
		{
			throw new KMIPException(7, MessageFormat.format(Messages
					.getString("KMIPAttribute.1"), KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_VALUE")));
		}
	}

	/**
	 * Builds the type-mismatch message; it names the attribute when a name is set and always names
	 * the expected type from the given code.
	 */
	private String getErrorString(byte expectedType)
	{
		String error;
		String fieldName = KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_VALUE");

		if (attributeName == null)
		{
			error = MessageFormat.format(Messages.getString("KMIPAttribute.13"), fieldName, Utilities
					.getTypeAsString(expectedType));
		}
		else
		{
			error = MessageFormat.format(Messages.getString("KMIPAttribute.14"), fieldName, attributeName
					.getValue(), Utilities.getTypeAsString(expectedType));
		}

		return error;
	}

	/**
	 * Return the value of this attribute. In doing so this attribute can be checked to make sure it is a boolean
	 * attribute. Returns null if no value.
	 * 
	 * @return The KMIPDataBoolean value.
	 * @throws KMIPException
	 *             if the attribute is not a boolean attribute.
	 */
	public KMIPDataBoolean getValueDataBoolean() throws KMIPException
	{
		KMIPDataBoolean bool = null;

		if (this.attributeValue == null)
			return null;

		KMIPDataTypeObject obj = getPrimitiveKMIPDataTypeObject();
		if (obj instanceof KMIPDataBoolean)
		{
			bool = (KMIPDataBoolean) obj;
		}
		else
		{
			throw new KMIPException(7, getErrorString((byte) 6));
		}

		return bool;
	}

	/**
	 * Returns the date-time value, or null when there is no value; throws KMIPException if the
	 * value is not a Primitive or holds another data type.
	 */
	public KMIPDataDateTime getValueDataDateTime() throws KMIPException
	{
		if (this.attributeValue == null)
			return null;

		KMIPDataDateTime date = null;
		KMIPDataTypeObject obj = getPrimitiveKMIPDataTypeObject();
		if (obj instanceof KMIPDataDateTime)
		{
			date = (KMIPDataDateTime) obj;
		}
		else
		{
			throw new KMIPException(7, getErrorString((byte) 9));
		}

		return date;
	}

	/**
	 * Return the value of this attribute. In doing so this attribute can be checked to make sure it is an integer
	 * attribute. Returns null if no value.
	 * 
	 * @return The KMIPDataInteger value.
	 * @throws KMIPException
	 *             if the attribute is not an integer attribute.
	 */
	public KMIPDataInteger getValueDataInteger() throws KMIPException
	{
		KMIPDataInteger integer = null;

		if (this.attributeValue == null)
			return null;

		KMIPDataTypeObject obj = getPrimitiveKMIPDataTypeObject();
		if (obj instanceof KMIPDataInteger)
		{
			integer = (KMIPDataInteger) obj;
		}
		else
		{
			throw new KMIPException(7, getErrorString((byte) 2));
		}

		return integer;
	}

	/**
	 * Uses the same pattern as the date-time getter, for an interval value.
	 */
	public KMIPDataInterval getValueDataInterval() throws KMIPException
	{
		KMIPDataInterval interval = null;

		if (this.attributeValue == null)
			return null;

		KMIPDataTypeObject obj = getPrimitiveKMIPDataTypeObject();
		if (obj instanceof KMIPDataInterval)
		{
			interval = (KMIPDataInterval) obj;
		}
		else
		{
			throw new KMIPException(7, getErrorString((byte) 10));
		}

		return interval;
	}

	/**
	 * Uses the same pattern as the date-time getter, for an enumeration value.
	 */
	public KMIPDataEnumeration getValueDataEnumeration() throws KMIPException
	{
		KMIPDataEnumeration kmipenum = null;

		if (this.attributeValue == null)
			return null;

		KMIPDataTypeObject obj = getPrimitiveKMIPDataTypeObject();
		if (obj instanceof KMIPDataEnumeration)
		{
			kmipenum = (KMIPDataEnumeration) obj;
		}
		else
		{
			throw new KMIPException(7, getErrorString((byte) 5));
		}
		return kmipenum;
	}

	/**
	 * Return the value of this attribute. In doing so this attribute can be checked to make sure it is a text string
	 * attribute. Returns null if no value.
	 * 
	 * @return The KMIPDataTextString value.
	 * @throws KMIPException
	 *             if the attribute is not a text string attribute.
	 */
	public KMIPDataTextString getValueDataTextString() throws KMIPException
	{
		KMIPDataTextString textString = null;

		if (this.attributeValue == null)
			return null;

		KMIPDataTypeObject obj = getPrimitiveKMIPDataTypeObject();
		if (obj instanceof KMIPDataTextString)
		{
			textString = (KMIPDataTextString) obj;
		}
		else
		{
			throw new KMIPException(7, getErrorString((byte) 7));
		}
		return textString;
	}

	/**
	 * Orders by name string first, then by index with a missing index taken as 0; for example
	 * ("Name", no index) against ("Name", 2) compares 0 with 2 and gives a negative result. Values
	 * are not compared, so two attributes can compare as 0 and still not be equal.
	 */
	@Override
	public int compareTo(KMIPAttribute attribute)
	{
		if (attribute == null)
		{
			// A null argument throws NullPointerException with a message, as the Comparable
			// contract expects.
			throw new NullPointerException(Messages.getString("KMIPAttribute.15"));
		}

		int result = attributeName.getValue().compareTo(attribute.attributeName.getValue());
		if (result != 0)
		{
			return result;
		}

		Integer index = attributeIndex == null ? null : attributeIndex.getValue();
		Integer otherIndex = attribute.attributeIndex == null ? null : attribute.attributeIndex.getValue();

		if (index == null)
		{
			index = 0;
		}

		if (otherIndex == null)
		{
			otherIndex = 0;
		}

		return index.compareTo(otherIndex);
	}

	/**
	 * Runs the parse-time checks on an object a caller built and rethrows any failure as
	 * IllegalArgumentException, keeping only the message.
	 */
	@Override
	public void checkInput() throws IllegalArgumentException
	{
		try
		{
			checkParsed();
		}
		catch (KMIPException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Unknown fields found while parsing go to the shared KMIPConfig instance, which decides how
	 * to handle them.
	 */
	@Override
	public void handleUnrecognized(ParsingContext pc, KMIPDataTypeObject unrecognized, String log)
			throws KMIPException
	{
		KMIPConfig.getInstance().ignoreUnknownFields(pc, unrecognized, log);
	}
}
