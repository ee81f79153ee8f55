/*
 * Base type for attribute values: each subclass supplies its validation in checkAllFields, its
 * encoded form in getKMIPData, its equality and a one-line text form. The default checkInput and
 * checkParsed accept anything, and toString formats the result of getKMIPData, falling back to
 * toOnelineString if formatting throws.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import org.apache.log4j.Logger;

public abstract class KMIPAttributeValue implements KMIPProtocolObject
{
	private static Logger logger = Logger.getLogger(KMIPAttributeValue.class.getName());

	protected KMIPAttributeValue()
	{
	}

	public abstract void checkAllFields() throws KMIPException;

	@Override
	public void checkInput() throws IllegalArgumentException
	{
	}

	@Override
	public void checkParsed() throws KMIPException
	{
	}

	@Override
	public void handleUnrecognized(ParsingContext pc, KMIPDataTypeObject unrecognized, String log)
			throws KMIPException
	{
		KMIPConfig.getInstance().ignoreUnknownFields(pc, unrecognized, log);
	}

	/**
	 * Converts the tag into its text name for the log argument, then delegates.
	 */
	protected void handleUnrecognized(ParsingContext pc, int tag, KMIPDataTypeObject unrecognized)
			throws KMIPException
	{
		handleUnrecognized(pc, unrecognized, Utilities.getTagAsString(tag));
	}

	public abstract KMIPDataTypeObject getKMIPData();

	@Override
	public abstract boolean equals(Object obj);

	public String toString()
	{
		return toString(0);
	}

	/**
	 * Errors in formatting are logged and replaced by the one-line form, so this method does not
	 * throw from formatting.
	 */
	public String toString(int indentation)
	{
		String stringValue = null;

		try
		{
			stringValue = Utilities.formatKMIPDataTypeObjectOutput(this.getKMIPData(), indentation);
		}
		catch (Exception e)
		{
			logger.error(Messages.getString("KMIPAttributeValue.0"), e);
			stringValue = this.toOnelineString();
		}

		return stringValue;
	}

	public abstract String toOnelineString();
}
