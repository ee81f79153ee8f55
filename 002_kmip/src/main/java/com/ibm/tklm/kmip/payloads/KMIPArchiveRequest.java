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
 * Contains the fields of an Archive Request as described in the KMIP Spec.
 * 
 */
public class KMIPArchiveRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPArchiveRequest.class
			.getName());

	private KMIPDataTextString uniqueIdentifier;

	/**
	 * A null id leaves the identifier unset. This class adds no check that requires one.
	 */
	public KMIPArchiveRequest(String id) {
		if (null != id)
			this.uniqueIdentifier = new KMIPDataTextString(
					TAG_UNIQUE_IDENTIFIER, id);

	}

	/**
	 * Constructor for parsing an Archive Request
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
	 *             if the Archive Request is improperly populated
	 */
	public KMIPArchiveRequest(ParsingContext pc,
			ArrayList<KMIPDataTypeObject> dtolist, int start, int end)
			throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(),
				this.isRequest()));

		// Half-open range [start, end). start is advanced only locally, and an empty range parses
		// nothing.
		while (start < end) {
			KMIPDataTypeObject dto = dtolist.get(start++);
			if (dto == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = dto.getTag();
			switch (tag) {

			case TAG_UNIQUE_IDENTIFIER:
				// A repeated identifier reaches writeValue with the earlier one held, so
				// writeValue decides whether it is replaced.
				if (writeValue(this.uniqueIdentifier, tag))
					this.uniqueIdentifier = dto.getDataTextString(tag);
				break;

			default:
				handleUnrecognized(pc, dto);
				break;
			}
		}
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
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// Returns an empty list when no identifier was given. The list is sized for the single
		// field.
		ArrayList<KMIPDataTypeObject> payloadlist = new ArrayList<KMIPDataTypeObject>(
				1);

		if (null != uniqueIdentifier)
			payloadlist.add(uniqueIdentifier);

		return payloadlist;
	}

	@Override
	public String toOnelineString() {
		StringBuilder entityvalue = new StringBuilder();

		entityvalue.append("KMIPArchiveRequest");
		entityvalue.append(" { ");

		entityvalue.append(Utilities.getVariableValueAsString(
				TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));

		entityvalue.append(" } ");
		return entityvalue.toString();
	}

}
