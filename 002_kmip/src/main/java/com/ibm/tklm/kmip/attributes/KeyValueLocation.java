/*
 * Attribute value holding a text location and an enumerated location type, built either from plain
 * values or by parsing a struct. Parsing keeps the incoming struct's tag in structureTag so
 * getKMIPData re-encodes under the same tag, and setTag lets a caller change it. checkAllFields
 * requires both fields, while equals and hashCode look only at those two fields and ignore the
 * tag.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KeyValueLocation extends KMIPAttributeValue
{
	private static Logger logger = Logger.getLogger(KeyValueLocation.class.getName());

	protected KMIPDataTextString keyValueLocationValue;
	protected KMIPDataEnumeration keyValueLocationType;
	/**
	 * Default tag when the object is built from plain values; the parsing constructor and setTag
	 * replace it.
	 */
	protected int structureTag = 4325387;

	/**
	 * Either argument may be null, which leaves that field unset until checkAllFields rejects it.
	 */
	public KeyValueLocation(String value, Integer type)
	{
		if (value != null)
			keyValueLocationValue = new KMIPDataTextString(4325561, value);

		if (type != null)
			keyValueLocationType = new KMIPDataEnumeration(4325562, type);
	}

	/**
	 * Each child's tag picks the field it fills, and a repeated tag overwrites the earlier value.
	 * Null children are logged and skipped, and other tags go to handleUnrecognized.
	 */
	public KeyValueLocation(ParsingContext pc, KMIPDataStruct ds) throws KMIPException
	{
		logger.debug("Parsing Key Value Location attribute");

		structureTag = ds.getTag();
		ArrayList<KMIPDataTypeObject> objs = ds.getValue();

		if (objs != null)
		{
			int len = objs.size();
			if (len > 0)
			{
				for (int i = 0; i < len;)
				{
					KMIPDataTypeObject obj = objs.get(i++);
					if (obj == null)
					{
						logger.debug(KMIPText.getParsedObjectIsNullText());
					}
					else
					{
						int tag = obj.getTag();
						switch (tag)
						{
							case 4325561:
								keyValueLocationValue = obj.getDataTextString(tag);
								break;
							case 4325562:
								keyValueLocationType = obj.getDataEnum(tag);
								break;
							default:
								handleUnrecognized(pc, 4325560, obj);
						}
					}
				}
			}
		}
	}

	@Override
	public void checkAllFields() throws KMIPException
	{
		if (keyValueLocationValue == null)
		{
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_VALUE_LOCATION"));
		}
		if (keyValueLocationType == null)
		{
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_VALUE_LOCATION_TYPE"));
		}
	}

	/**
	 * Tags other than the two expected ones still take effect; they only cause a warning.
	 */
	public void setTag(int tag)
	{
		if (tag != 4325387 && tag != 4325560)
		{
			logger.warn(MessageFormat.format("Setting Key Value Location tag to: {0} ({1})", Utilities.getTagAsString(tag), Utilities.intToHex(tag)));
		}
		structureTag = tag;
	}

	public String getKeyValueLocationValue()
	{
		if (keyValueLocationValue != null)
			return (keyValueLocationValue.getValue());
		else
			return (null);
	}

	public Integer getKeyValueLocationType()
	{
		if (keyValueLocationType != null)
			return (keyValueLocationType.getValue());
		else
			return (null);
	}

	@Override
	public KMIPDataStruct getKMIPData()
	{
		// Puts the value first and the type second in the struct.
		return new KMIPDataStruct(structureTag, keyValueLocationValue, keyValueLocationType);
	}

	@Override
	public String toOnelineString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(" - ");
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_KEY_VALUE_LOCATION"));
		sb.append(" { ");

		// Prints the value, then the type, each labelled through Utilities.
		sb.append(Utilities.getVariableValueAsString(4325561, keyValueLocationValue, ""));
		sb.append(Utilities.getVariableValueAsString(4325562, keyValueLocationType));

		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		int hash = 1543831;
		if (keyValueLocationValue != null)
		{
			hash += keyValueLocationValue.hashCode();
		}
		if (keyValueLocationType != null)
		{
			hash += keyValueLocationType.hashCode();
		}
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}

		// Compares both fields with Utilities.equals; because the check uses instanceof, a
		// subclass instance can equal a base instance.
		if (obj instanceof KeyValueLocation)
		{
			KeyValueLocation value = (KeyValueLocation) obj;
			if (!Utilities.equals(keyValueLocationValue, value.keyValueLocationValue))
			{
				return false;
			}
			return Utilities.equals(keyValueLocationType, value.keyValueLocationType);
		}
		return false;
	}

}
