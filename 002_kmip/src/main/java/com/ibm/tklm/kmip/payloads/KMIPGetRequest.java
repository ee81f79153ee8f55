/*
 * Represents the request payload for operation code 10: an optional unique identifier, optional
 * key format and key compression enumerations, and an optional key wrapping specification. The
 * encoding constructor wraps whichever values are non-null. The parsing constructor fills the same
 * four fields from a decoded element slice and hands the wrapping structure to the base-object
 * parser from KMIPConfig. getKMIPDataTypeObjects emits the fields that are present in a fixed
 * order (identifier, format, compression, wrapping), and toOnelineString logs them in that same
 * order.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPGetRequest extends KMIPRequestPayload {
	private static Logger logger = Logger.getLogger(KMIPGetRequest.class.getName());

	
	private KMIPDataTextString uniqueIdentifier;
	private KMIPDataEnumeration keyFormatType;
	private KMIPDataEnumeration keyCompressionType;
	/**
	 * Protected, unlike the other fields, so subclasses can set or read the wrapping specification
	 * directly.
	 */
	protected KMIPKeyWrappingSpecification keyWrappingSpecification;

	public KMIPGetRequest(String uniqueIdentifier, Integer keyFormatType, Integer keyCompressionType,
			KMIPKeyWrappingSpecification keyWrappingSpecification){

		// Optional
		if (uniqueIdentifier == null) {
			logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER")); //$NON-NLS-1$
		}else{
			this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		}

		if (keyFormatType != null) {
			this.keyFormatType = new KMIPDataEnumeration(4325442, keyFormatType);
		}

		if (keyCompressionType != null) {
			this.keyCompressionType = new KMIPDataEnumeration(4325441, keyCompressionType);
		}

		// The specification object is kept by reference, not copied.
		if (keyWrappingSpecification != null) {
			this.keyWrappingSpecification = keyWrappingSpecification;
		}

	}

	public KMIPGetRequest(ParsingContext ctx, ArrayList<KMIPDataTypeObject> elements, int start, int end)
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
			case 4325442:
				// optional
				if (writeValue(keyFormatType, tag)) {
					keyFormatType = e.getDataEnum(tag);
				}
				break;
			case 4325441:
				// optional
				if (writeValue(keyCompressionType, tag)) {
					keyCompressionType = e.getDataEnum(tag);
				}
				break;
			// The wrapping structure is turned into a KMIPKeyWrappingSpecification by the
			// base-object parser that KMIPConfig provides for this context, and the result is
			// stored only when writeValue allows it.
			case 4325447:
				// optional
				if (writeValue(keyWrappingSpecification, tag)) {
					keyWrappingSpecification = KMIPConfig.getInstance().getBaseObjectParser(ctx)
							.parseKeyWrappingSpecification(ctx, e.getDataStruct(tag));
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

	/**
	 * Each getter unwraps its element and returns null when the field was never set, so a null
	 * result means the field is absent, not that its code is zero.
	 */
	public Integer getKeyFormatType() {
		if (keyFormatType == null)
			return null;
		return keyFormatType.getValue();
	}

	public Integer getKeyCompressionType() {
		if (keyCompressionType == null)
			return null;
		return keyCompressionType.getValue();
	}

	public KMIPKeyWrappingSpecification getKeyWrappingSpecification()
			throws KMIPException {
		return keyWrappingSpecification;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		// The initial capacity of 1 is only a hint; the list grows to hold all four fields when
		// they are present.
		ArrayList<KMIPDataTypeObject> elements = new ArrayList<KMIPDataTypeObject>(1);
		if (uniqueIdentifier != null) {
			elements.add(uniqueIdentifier);
		}
		if (keyFormatType != null) {
			elements.add(keyFormatType);
		}

		if (keyCompressionType != null) {
			elements.add(keyCompressionType);
		}

		if (keyWrappingSpecification != null) {
			elements.add(keyWrappingSpecification.getKMIPDataTypeObject());
		}
		return elements;
	}

	@Override
	public int getOperation() {
		return 10;

	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPGetRequest"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325442, keyFormatType));
		sb.append(Utilities.getVariableValueAsString(4325441, keyCompressionType));
		// The identifier, format and compression go through getVariableValueAsString even when
		// null. The wrapping specification is printed only when present, because its element must
		// first be fetched from the object.
		if (keyWrappingSpecification != null) {
			sb.append(Utilities.getVariableValueAsString(4325447,
					keyWrappingSpecification.getKMIPDataTypeObject()));
		}
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

}
