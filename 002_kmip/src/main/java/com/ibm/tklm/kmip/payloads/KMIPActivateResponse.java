package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 
 * A representation of the Activate Response Payload. The Activate Response
 * returns after a managed object has been activated.
 * 
 */
public class KMIPActivateResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPActivateResponse.class
			.getName());

	private KMIPDataTextString uniqueIdentifier;

	/**
	 * Constructor for Activate Response
	 * 
	 * @param id
	 *            the identifier of the managed object
	 * 
	 * @throws KMIPException
	 *             if the identifier is not specified
	 */
	public KMIPActivateResponse(String id) throws KMIPException {
		// The identifier is mandatory in a response. A parsed response has the same rule applied
		// later by checkParsed.
		if (null == id)
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

		this.uniqueIdentifier = new KMIPDataTextString(TAG_UNIQUE_IDENTIFIER,
				id);
	}

	/**
	 * Constructor for parsing an Activate Response
	 * 
	 * @param pc
	 *            Context for tracking objects parsed
	 * @param dtolist
	 *            the List of structures to parse
	 * @param start
	 *            pointer to the first structure to parse
	 * @param end
	 *            pointer to 1 object after the last object to parse
	 * 
	 * @throws KMIPException
	 *             if the Activate Response is improperly populated
	 */
	public KMIPActivateResponse(ParsingContext pc,
			ArrayList<KMIPDataTypeObject> dtolist, int start, int end)
			throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(),
				this.isRequest()));

		// Reads the half-open range [start, end). Null entries are logged and skipped, and unknown
		// tags go to handleUnrecognized.
		while (start < end) {
			KMIPDataTypeObject dto = dtolist.get(start++);

			if (dto == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = dto.getTag();
			switch (tag) {

			case TAG_UNIQUE_IDENTIFIER:
				// A repeated tag is passed to writeValue along with the current value, and
				// writeValue decides whether the later one is kept.
				if (writeValue(this.uniqueIdentifier, tag))
					this.uniqueIdentifier = dto.getDataTextString(tag);
				break;

			default:
				handleUnrecognized(pc, dto);
			}
		}
	}

	/**
	 * 
	 * @return the identifier of the managed object
	 */
	public String getUniqueIdentifier() {
		if (null == uniqueIdentifier)
			return null;
		else
			return this.uniqueIdentifier.getValue();

	}

	@Override
	public void checkParsed() throws KMIPException {

		// Parsing leaves the identifier null when the tag is absent, and this check rejects that
		// case.
		if (null == uniqueIdentifier)
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

	}

	/**
	 * @return Activate tag
	 */
	@Override
	public int getOperation() {
		return OPERATION_ACTIVATE;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {
		ArrayList<KMIPDataTypeObject> payloadlist = new ArrayList<KMIPDataTypeObject>();
		// Added without a null check. The String constructor never leaves the identifier null, and
		// a parsed instance is known to hold one only once checkParsed has passed.
		payloadlist.add(uniqueIdentifier);
		return payloadlist;
	}

	@Override
	public String toOnelineString() {
		StringBuilder entityvalue = new StringBuilder();

		entityvalue.append("KMIPActivateResponse");
		entityvalue.append(" { ");

		entityvalue.append(Utilities.getVariableValueAsString(
				TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));


		entityvalue.append(" } ");

		return entityvalue.toString();
	}
}
