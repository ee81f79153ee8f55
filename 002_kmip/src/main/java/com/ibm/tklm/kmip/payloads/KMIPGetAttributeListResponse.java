/*
 * Models the response to operation code 12: an optional unique identifier plus a list of
 * attribute-name strings, each wrapped as a text element. The first constructor converts Java
 * values for encoding, and the second rebuilds the fields from a decoded element slice. After
 * parsing, checkParsed requires both the identifier and at least one name. getKMIPDataTypeObjects
 * emits the identifier first and then the names in stored order, which is also the order
 * toOnelineString prints them.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPGetAttributeListResponse extends KMIPResponsePayload {
	private static Logger logger = Logger.getLogger(KMIPGetAttributeListResponse.class.getName());

	private KMIPDataTextString uniqueIdentifier;
	private ArrayList<KMIPDataTextString> attributeNames;

	public KMIPGetAttributeListResponse(String uniqueIdentifier, ArrayList<String> attributeNames)
			throws KMIPException {
		// optional
		if (uniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		}

		// Optional
		if (attributeNames != null && attributeNames.size() > 0) {
			int c = attributeNames.size();
			this.attributeNames = new ArrayList<KMIPDataTextString>(c);
			for (int i = 0; i < c; i++) {
				String name = attributeNames.get(i);
				if (name != null) {
					this.attributeNames.add(new KMIPDataTextString(4325386, name));
				}
			}
		}

	}

	public KMIPGetAttributeListResponse(ParsingContext ctx, ArrayList<KMIPDataTypeObject> elements, int start, int end)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		for (int i = start; i < end;) {
			KMIPDataTypeObject e = elements.get(i++);
			if (e == null) {
				// Skip it
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = e.getTag();
			switch (tag) {
			case 4325524:
				// optional
				if (writeValue(uniqueIdentifier, tag)) {
					uniqueIdentifier = e.getDataTextString(tag);
				}
				break;
			case 4325386:
				// optional
				if (attributeNames == null) {
					attributeNames = new ArrayList<KMIPDataTextString>();
				}
				attributeNames.add(e.getDataTextString(tag));
				break;
			default:
				handleUnrecognized(ctx, e);
				break;
			}
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Both fields are required in a parsed response even though the constructors treat them as
		// optional. A missing identifier or a null or empty name list throws a KMIPException.
		if (uniqueIdentifier == null) {
			throw new KMIPException(7, KMIPText
					.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER")); //$NON-NLS-1$
		}

		if (attributeNames == null
				|| attributeNames.size() == 0) {
			throw new KMIPException(7,
					Messages.getString("KMIPGetAttributeListResponse.0")); //$NON-NLS-1$
		}
	}

	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getValue();
	}

	public String[] getAttributeNames() {
		// Null and empty both map to null here, so a caller cannot tell an empty list from an
		// absent one.
		if (attributeNames == null || attributeNames.size() == 0) {
			return null;
		}
		String[] result = new String[attributeNames.size()];
		for (int i = 0; i < attributeNames.size(); i++) {
			// A slot whose list entry is null stays null; the array length always equals the list
			// size.
			if (attributeNames.get(i) != null) {
				result[i] = attributeNames.get(i).getValue();
			}
		}
		return result;
	}

	@Override
	public int getOperation() {
		return 12;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> elements = new ArrayList<KMIPDataTypeObject>();
		if (uniqueIdentifier != null) {
			elements.add(uniqueIdentifier);
		}
		if (attributeNames != null) {
			for (int i = 0; i < attributeNames.size(); i++) {
				elements.add(attributeNames.get(i));
			}
		}
		return elements;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPGetAttributeListResponse"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier, "")); //$NON-NLS-1$
		if (attributeNames != null) {
			for (int i = 0; i < attributeNames.size(); i++) {
				sb.append(Utilities.getVariableValueAsString(4325386, attributeNames.get(i))); 
			}
		}
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

}
