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
 * A representation of the Archive Response Payload. The Archive Response
 * returns when a managed object has been archived successfully.
 * 
 */
public class KMIPArchiveResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPArchiveResponse.class
			.getName());

	/**
	 * Protected, so subclasses can set the identifier directly, bypassing both constructors.
	 */
	protected KMIPDataTextString uniqueIdentifier;

	/**
	 * Constructor for Archive Response
	 * 
	 * @param id
	 * the unique identifier of the managed object
	 */
    public KMIPArchiveResponse(String id)
			throws KMIPException {

		// Unlike the Activate response, a null id is not rejected here. The missing identifier is
		// only caught if checkParsed runs.
		if (null != id)
			this.uniqueIdentifier = new KMIPDataTextString(
					TAG_UNIQUE_IDENTIFIER, id);

	}

	/**
	 * Constructor for parsing an Archive Response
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
	 *             if the Archive Response is improperly populated
	 */
	public KMIPArchiveResponse(ParsingContext pc,
			ArrayList<KMIPDataTypeObject> dtolist, int start, int end)
			throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(),
				this.isRequest()));

		// Reads [start, end) only. Null entries are logged and skipped, and unknown tags go to
		// handleUnrecognized with the parsing context.
		while (start < end) {
			KMIPDataTypeObject dto = dtolist.get(start++);
			if (dto == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = dto.getTag();
			switch (tag) {

			case TAG_UNIQUE_IDENTIFIER:
				// writeValue sees the identifier already held, so it decides how a repeated tag is
				// treated.
				if (writeValue(this.uniqueIdentifier, tag))
					this.uniqueIdentifier = dto.getDataTextString(tag);
				break;

			default:
				handleUnrecognized(pc, dto);
				break;
			}
		}
	}

	@Override
	public void checkParsed() throws KMIPException {

		// The identifier is the only required field of this response.
		if (null == uniqueIdentifier)
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

	}

	public String getUniqueIdentifier() {
		if (null == uniqueIdentifier)
			return null;
		else
			return uniqueIdentifier.getValue();

	}

	@Override
	public int getOperation() {
		return OPERATION_ARCHIVE;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {
		ArrayList<KMIPDataTypeObject> payloadlist = new ArrayList<KMIPDataTypeObject>();

		// Omitted when null, so an instance built with a null id encodes to an empty list.
		if (null != uniqueIdentifier)
			payloadlist.add(uniqueIdentifier);

		return payloadlist;
	}

	@Override
	public String toOnelineString() {
		StringBuilder entityvalue = new StringBuilder();

		entityvalue.append("KMIPArchiveResponse");
		entityvalue.append(" { ");

		entityvalue.append(Utilities.getVariableValueAsString(
				TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));

		entityvalue.append(" } ");
		return entityvalue.toString();
	}
}
