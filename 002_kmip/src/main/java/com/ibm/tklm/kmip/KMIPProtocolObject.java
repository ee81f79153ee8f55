package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

/**
 * Common contract of the objects of a KMIP message: validation of built and of parsed contents,
 * and the handling of fields the parser does not know.
 */
public interface KMIPProtocolObject
{
	/**
	 * Validates an object built by the caller; a problem is reported unchecked.
	 */
	public void checkInput() throws IllegalArgumentException;

	/**
	 * Validates an object read from a message.
	 */
	public void checkParsed() throws KMIPException;

	/**
	 * Called for a field the parsing constructor does not recognise; fieldName names the place.
	 */
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject object, String fieldName) throws KMIPException;
}
