package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Parser class for the KMIP Batch Item object
 * 
 * @see com.ibm.tklm.kmip.payloads.KMIPBatchItem
 * 
 */
public class KMIPBatchItemParser {
	/**
	 * Creates KMIPBatchItem objects, passing the asynchronous flag through unchanged.
	 */
	private static Logger logger = Logger.getLogger(KMIPBatchItemParser.class.getName());

	protected KMIPPayloadParserInterface payloadParser;

	/**
	 * parses the KMIPBatchItem object
	 * 
	 * @param context
	 *            the parsing context
	 * @param asynchronous
	 *            if the batch item is asynchronously handled
	 * @param object
	 *            the object to parse
	 * @return a {@link KMIPBatchItem} object
	 * @throws KMIPException
	 *             if an error occurs while parsing
	 */
	public KMIPBatchItem parseBatchItem(ParsingContext context, boolean asynchronous, KMIPDataTypeObject object) throws KMIPException {
		logger.debug("Parsing new KMIPBatchItem");
		// All field parsing happens in the KMIPBatchItem constructor.
		return new KMIPBatchItem(context, asynchronous, object);
	}

	/**
	 * initializes values in the parser
	 * 
	 * @param props
	 *            properties to be set
	 */
	public void init(Properties props) {
	}
}
