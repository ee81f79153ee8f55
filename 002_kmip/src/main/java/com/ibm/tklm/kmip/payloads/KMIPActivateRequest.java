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
 * Contains the fields of an Activate Request as described in the KMIP Spec.
 * 
 */
public class KMIPActivateRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPActivateRequest.class
			.getName());

	private KMIPDataTextString uniqueIdentifier;

	/**
	 * A null id leaves the identifier unset, so getUniqueIdentifier returns null and the encoded
	 * payload is empty.
	 */
	public KMIPActivateRequest(String id) {
		if (null != id)
			this.uniqueIdentifier = new KMIPDataTextString(
					TAG_UNIQUE_IDENTIFIER, id);

	}

	/**
	 * Constructor for parsing an Activate Request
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
	 *             if the Activate Request is improperly populated
	 */
	public KMIPActivateRequest(ParsingContext pc,
			ArrayList<KMIPDataTypeObject> dtolist, int start, int end)
			throws KMIPException {

		// getOperation returns a constant, so it can be used here before any field has been
		// parsed.
		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(),
				this.isRequest()));

		// Only entries from start up to but not including end are read. start is a local copy, so
		// advancing it does not move the caller's index. With start >= end no field is set.
		while (start < end) {
			KMIPDataTypeObject dto = dtolist.get(start++);
			if (dto == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = dto.getTag();
			switch (tag) {

			case TAG_UNIQUE_IDENTIFIER:
				// A repeated Unique Identifier reaches writeValue with the first one already held,
				// so writeValue decides whether it replaces it.
				if (writeValue(this.uniqueIdentifier, tag))
					this.uniqueIdentifier = dto.getDataTextString(tag);
				break;

			default:
				handleUnrecognized(pc, dto);
			}
		}
	}

	/**
	 * @return the identifier of the managed object
	 */
	public String getUniqueIdentifier() {
		if (null != uniqueIdentifier)
			return this.uniqueIdentifier.getValue();
		else
			return null;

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
		// Sized for one entry, the only field this payload has.
		ArrayList<KMIPDataTypeObject> payloadlist = new ArrayList<KMIPDataTypeObject>(
				1);

		if (null != uniqueIdentifier)
			payloadlist.add(uniqueIdentifier);

		return payloadlist;
	}

	@Override
	public String toOnelineString() {
		StringBuilder entityvalue = new StringBuilder();

		entityvalue.append("KMIPActivateRequest");
		entityvalue.append(" { ");

		entityvalue.append(Utilities.getVariableValueAsString(
				TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));

		entityvalue.append(" } ");

		return entityvalue.toString();
	}
}
