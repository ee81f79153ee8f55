package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Contains the parsed data from a Add Attribute Response. 
 */
public class KMIPAddAttributeResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPAddAttributeResponse.class.getName());

	private KMIPDataTextString uniqueIdentifier;
	private KMIPAttribute attribute;

	/**
	 * Constructor for generating KMIP to send over the wire.
	 * 
	 * @param id The unique identifier of the KMIP object for which the client has added an attribute
	 * @param attribute the added attribute
	 */
	public KMIPAddAttributeResponse(String id,  KMIPAttribute attribute) throws KMIPException {
		// Neither value is checked here, so this can build a response that checkParsed would
		// reject.
		if (null != id)
			this.uniqueIdentifier = new KMIPDataTextString(TAG_UNIQUE_IDENTIFIER, id);
		this.attribute = attribute;
	}

	/**
	 * Constructor for parsing a KMIPAddAttributeResponse
	 * 
	 * @param pc          Context for tracking objects parsed
	 * @param dtolist     the List of structures to parse
	 * @param start       pointer to the first structure to parse
	 * @param end         pointer to 1 object after the last object to parse
	 * 
	 * @throws KMIPException if the KMIPAddAttributeResponse is improperly populated
	 */
	public KMIPAddAttributeResponse(ParsingContext pc,
			ArrayList<KMIPDataTypeObject> dtolist, int start, int end) throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(),
				this.isRequest()));

		// Created on the first Attribute tag and reused for any later one.
		com.ibm.tklm.kmip.parser.KMIPAttributeParser ap = null;

		while (start < end) {
			KMIPDataTypeObject dto = dtolist.get(start++);
			if (dto == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = dto.getTag();
			switch (tag) {

			case TAG_UNIQUE_IDENTIFIER:
				if (writeValue(this.uniqueIdentifier, tag))
					this.uniqueIdentifier = dto.getDataTextString(tag);

				break;

			case TAG_ATTRIBUTE:
				// When writeValue rejects a repeated Attribute tag, its structure is not parsed.
				if (writeValue(attribute, tag)) {
					if (null == ap)
						ap = KMIPConfig.getInstance().getAttributeParser(pc);

					attribute = ap.parseAttribute(pc, dto
							.getDataStruct(tag));
				}
				break;

			default:
				handleUnrecognized(pc, dto);
			}
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Unlike the request, a response requires both the identifier and the attribute.
		if (null == uniqueIdentifier)
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));

		if (null == attribute)
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE"));

		// Runs after the null checks, so checkAttributes always receives a non-null attribute. The
		// operation and the response direction are passed along with it.
		Utilities.checkAttributes(this.getOperation(), this.isRequest(), attribute);
	}

	public String getUniqueIdentifier() {
		if (null == uniqueIdentifier)
			return null;
		else
			return uniqueIdentifier.getValue();
	}

	public KMIPAttribute getAttribute() throws KMIPException {
		return attribute;
	}

	/**
	 * @return ADD_ATTRIBUTE
	 */
	@Override
	public int getOperation() {
		return OPERATION_ADD_ATTRIBUTE;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {
		ArrayList<KMIPDataTypeObject> payloadlist = new ArrayList<KMIPDataTypeObject>();

		// Null fields are left out of the encoding rather than failing, so an unchecked instance
		// still produces a list, possibly an empty one.
		if (null != uniqueIdentifier)
			payloadlist.add(uniqueIdentifier);

		if (null != attribute)
			payloadlist.add(attribute.getAttributeStruct());
		
		return payloadlist;
	}

	@Override
	public String toOnelineString() {

		StringBuilder entityvalue = new StringBuilder();
		entityvalue.append("KMIPAddAttributeResponse");
		entityvalue.append(" { ");

		entityvalue.append(Utilities.getVariableValueAsString(TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));

		// Guarded because getAttributeStruct would otherwise be called on a null attribute. The
		// identifier call needs no guard, since it receives the field itself.
		if (null != attribute) {
			entityvalue.append(Utilities.getVariableValueAsString(
				TAG_ATTRIBUTE, attribute.getAttributeStruct()));
		}

		entityvalue.append(" } ");

		return entityvalue.toString();
	}
}
