/*
 * Carries the response to operation code 11: an optional unique identifier and a list of
 * structured attribute objects. The encoding constructor copies the caller's list into a new one.
 * The parsing constructor turns each attribute-tagged structure into a KMIPAttribute through the
 * attribute parser that KMIPConfig supplies for the parsing context. checkParsed then requires the
 * identifier and delegates to each attribute's own checkParsed, while getKMIPDataTypeObjects and
 * toOnelineString serialize each attribute back through getAttributeStruct.
 */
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

public class KMIPGetAttributesResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPGetAttributesResponse.class.getName());

	private KMIPDataTextString uniqueIdentifier;
	private ArrayList<KMIPAttribute> attributes;

	public KMIPGetAttributesResponse(String uniqueIdentifier, ArrayList<KMIPAttribute> attributes) throws KMIPException {
		// optional
		if (uniqueIdentifier != null) {
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		}

		// Optional
		if (attributes != null && attributes.size() > 0) {
			int c = attributes.size();
			this.attributes = new ArrayList<KMIPAttribute>(c);
			for (int i = 0; i < c; i++) {
				this.attributes.add(attributes.get(i));
			}
		}

	}

	public KMIPGetAttributesResponse(ParsingContext ctx, ArrayList<KMIPDataTypeObject> elements, int start, int end)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		KMIPAttributeParser p = null;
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
			case 4325384:
				// optional
				if (attributes == null) {
					attributes = new ArrayList<KMIPAttribute>();
					if (p == null) {
						p = KMIPConfig.getInstance().getAttributeParser(ctx);
					}
				}
				attributes.add(p.parseAttribute(ctx, e.getDataStruct(tag)));
				break;
			default:
				handleUnrecognized(ctx, e);
				break;
			}
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (uniqueIdentifier == null) {
			throw new KMIPException(7, KMIPText
					.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER")); //$NON-NLS-1$
		}

		// Attributes are optional here, but each one that is present and non-null must pass its
		// own check.
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				KMIPAttribute attr = attributes.get(i);
				if (attr != null) {
					attr.checkParsed();
				}
			}

		}

	}

	public String getUniqueIdentifier() {
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getValue();
	}

	/**
	 * Returns the internal list itself, so changes a caller makes alter this payload;
	 * getAttributesArray gives a separate array instead.
	 */
	public ArrayList<KMIPAttribute> getAttributes() throws KMIPException {
		return attributes;
	}
	
	public KMIPAttribute[] getAttributesArray() throws KMIPException {
		if (attributes == null)
			return null;
		KMIPAttribute[] result = new KMIPAttribute[attributes.size()];

		for (int i = 0; i < attributes.size(); i++) {
			result[i] = attributes.get(i);
		}

		return result;
	}

	
	@Override
	public int getOperation() {
		return 11;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> elements = new ArrayList<KMIPDataTypeObject>();
		if (uniqueIdentifier != null) {
			elements.add(uniqueIdentifier);
		}

		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				elements.add(attributes.get(i).getAttributeStruct());
			}
		}
		return elements;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPGetAttributesResponse"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier, "")); //$NON-NLS-1$
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				sb.append(Utilities.getVariableValueAsString(4325384, attributes.get(i).getAttributeStruct())); 
			}
		}
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

}
