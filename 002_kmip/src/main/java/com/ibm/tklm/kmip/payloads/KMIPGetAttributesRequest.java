/*
 * Builds or decodes the request payload for operation code 11: an optional unique identifier and
 * zero or more attribute names, all held as text elements. The varargs constructor wraps each
 * name, while the parsing constructor collects repeated name tags from a decoded element slice in
 * arrival order. The protected no-argument constructor and the protected attributeNames field let
 * a subclass fill in the names itself.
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

public class KMIPGetAttributesRequest extends KMIPRequestPayload {
	private static Logger logger = Logger.getLogger(KMIPGetAttributesRequest.class.getName());

	private KMIPDataTextString uniqueIdentifier;
	protected ArrayList<KMIPDataTextString> attributeNames;

	protected KMIPGetAttributesRequest() {
	}


	public KMIPGetAttributesRequest(String uniqueIdentifier, String... attributeNames){
		// optional
		if (uniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		}
		
		// Optional

		if (attributeNames   != null && attributeNames.length > 0) {
			this.attributeNames = new ArrayList<KMIPDataTextString>(attributeNames.length);
			for (int i = 0; i < attributeNames.length; i++) {
				this.attributeNames.add(new KMIPDataTextString(4325386, attributeNames[i]));
			}
		}
	}
	
	public KMIPGetAttributesRequest(ParsingContext ctx, ArrayList<KMIPDataTypeObject> elements, int start, int end)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// Repeated name tags accumulate in arrival order. The identifier is stored only when
		// writeValue allows it, and any other tag goes to handleUnrecognized with the context.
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

	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getValue();
	}

	/**
	 * Builds a new list of plain strings. A null list gives null and an empty one gives an empty
	 * list. Elements whose value is null are left out, so the result can be shorter than
	 * attributeNames.
	 */
	public ArrayList<String> getAttributeNames() {
		if (attributeNames == null)
			return null;
		int size = attributeNames.size();
		ArrayList<String> result = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			String attr = attributeNames.get(i).getValue();
			if (attr != null) {
				result.add(attr);
			}
		}
		return result;
	}

	@Override
	public int getOperation() {
		return 11;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// The identifier comes first, then the names in stored order; an instance with neither
		// yields an empty list rather than null.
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
		sb.append("KMIPGetAttributesRequest"); //$NON-NLS-1$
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
