/*
 * Attribute value that wraps a single Boolean flag. The parsing constructor reads the flag from
 * one tagged boolean child of a struct, while getKMIPData emits only the tagged boolean and no
 * struct. checkAllFields fails when no flag was found, and equality and hashing follow the
 * Boolean, with null equal to null.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KeyValuePresent extends KMIPAttributeValue
{
	private static Logger logger = Logger.getLogger(KeyValuePresent.class.getName());

	/**
	 * Null only after parsing a struct that had no matching child.
	 */
	private Boolean value;

	public KeyValuePresent(boolean keyValuePresent)
	{
		value = keyValuePresent;
	}

	/**
	 * Null children are logged and skipped, and unknown tags go to handleUnrecognized; a matching
	 * child is read only when Utilities.writeValue allows it for the current value.
	 */
	public KeyValuePresent(ParsingContext pc, KMIPDataStruct ds) throws KMIPException
	{
		logger.debug("Entering KeyValuePresent() constructor");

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
							case 4325387:
								if (Utilities.writeValue(value, tag))
								{
									KMIPDataBoolean db = obj.getDataBoolean(tag);
									value = db.getValue();
								}
								break;
							default:
								handleUnrecognized(pc, 4325563, obj);
						}
					}
				}
			}
		}
	}

	@Override
	public void checkAllFields() throws KMIPException
	{
		if (value == null)
		{
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_VALUE_PRESENT"));
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean equal = false;
		if ((obj != null) && (obj instanceof KeyValuePresent))
		{
			KeyValuePresent keyValuePresent = (KeyValuePresent) obj;
			if ((value == null) ? (keyValuePresent.value == null) : value.equals(keyValuePresent.value))
			{
				equal = true;
			}
		}
		return equal;
	}

	@Override
	public int hashCode()
	{
		// A missing flag hashes to 0.
		return (value == null) ? 0 : value.hashCode();
	}

	@Override
	public KMIPDataTypeObject getKMIPData()
	{
		return new KMIPDataBoolean(4325387, value);
	}

	/**
	 * Rewraps the flag under the same tag that getKMIPData uses, for display; a flag must be set
	 * before this is called.
	 */
	@Override
	public String toOnelineString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(" - ");
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_KEY_VALUE_PRESENT"));
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325563, new KMIPDataBoolean(
				4325387, value.booleanValue()), ""));
		sb.append(" } ");

		return sb.toString();
	}
}
