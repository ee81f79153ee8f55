/*
 * Represents the request payload for operation code 12, which carries one optional text field, the
 * unique identifier. It is built either from a Java string for sending or by walking a slice of
 * already-decoded elements. getKMIPDataTypeObjects turns the field back into an element list, and
 * toOnelineString renders it for logs.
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

public class KMIPGetAttributeListRequest extends KMIPRequestPayload {
	private static Logger logger = Logger.getLogger(KMIPGetAttributeListRequest.class.getName());

	private KMIPDataTextString uniqueIdentifier;

	/**
	 * A null identifier leaves the field null, so getKMIPDataTypeObjects returns an empty list and
	 * getUniqueIdentifier returns null.
	 */
	public KMIPGetAttributeListRequest(String uniqueIdentifier) {
		// optional
		if (uniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		}
	}

	public KMIPGetAttributeListRequest(ParsingContext ctx, ArrayList<KMIPDataTypeObject> elements, int start, int end)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// Reads elements from start (inclusive) to end (exclusive); i is advanced inside the body
		// so that the continue for a null entry still moves on. With start 2 and end 4, only
		// indices 2 and 3 are read.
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

	@Override
	public int getOperation() {
		return 12;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> elements = new ArrayList<KMIPDataTypeObject>(1);
		if (uniqueIdentifier != null) {
			elements.add(uniqueIdentifier);
		}
		return elements;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPGetAttributeListRequest"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier, "")); //$NON-NLS-1$
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

}
