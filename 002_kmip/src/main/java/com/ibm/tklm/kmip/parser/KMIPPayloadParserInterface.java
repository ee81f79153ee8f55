package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPPayload;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Builds the payload object of a batch item from the items of its payload structure, chosen by the
 * operation code and the direction in the context.
 */
public interface KMIPPayloadParserInterface {

	public void init(Properties properties);

	/**
	 * Parses items[start..end) as the payload of operation.
	 */
	public KMIPPayload parsePayload(ParsingContext context, int operation, ArrayList<KMIPDataTypeObject> items,
			int start, int end) throws KMIPException;

	/**
	 * Called for an operation parsePayload does not handle itself.
	 */
	public KMIPPayload parseUnrecognized(ParsingContext context, int operation, ArrayList<KMIPDataTypeObject> items,
			int start, int end) throws KMIPException;
}
