/*
 * Describes one extension as a name with an optional tag number and type number, each held as a
 * tagged data value. It can be built from plain values or parsed from a structure whose own tag
 * must match. Parsing requires a non-empty child list, and a name once all children have been
 * read. getKMIPDataTypeObject rebuilds the structure under that same tag, and unknown child tags
 * go through handleUnrecognized to the shared KMIPConfig instance.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv11ExtensionInformation {
	private static Logger logger = Logger.getLogger(KMIPv11ExtensionInformation.class.getName());

	protected KMIPDataTextString extensionName;
	protected KMIPDataInteger extensionTag;
	protected KMIPDataInteger extensionType;

	/**
	 * The name is wrapped whatever its value, while tag and type are wrapped only when non-null,
	 * so only those two can be absent.
	 */
	public KMIPv11ExtensionInformation(String name, Integer tag, Integer type) throws KMIPException {
		this.extensionName = new KMIPDataTextString(4325541, name);

		if (tag != null) {
			// Extract the integer value.
			this.extensionTag = new KMIPDataInteger(4325542, tag);
		}
		if (type != null) {
			// Extract the integer value.
			this.extensionType = new KMIPDataInteger(4325543, type);
		}
	}

	public KMIPv11ExtensionInformation(ParsingContext ctx, KMIPDataStruct struct) throws KMIPException {
		if (struct == null) {
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_KEY_WRAPPING_DATA"));
		}

		// The outer tag is checked before any child is read, so a structure of any other kind is
		// rejected, with its tag shown in hex.
		if (struct.getTag() != 4325540) {
			throw new KMIPException(7, MessageFormat.format(
					"The Extension Information tag is incorrect: {0}", Utilities.intToHex(struct.getTag())));
		}

		KMIPDataTypeObject parsedValue;
		ArrayList<KMIPDataTypeObject> parsedValues = struct.getValue();
		int parsedCount = 0;
		int parsedLen = 0;
		int type;

		// A missing or empty child list fails here, before the loop runs.
		if ((parsedValues != null) && (parsedValues.size() != 0)) {
			parsedLen = parsedValues.size();
		} else {
			throw new KMIPException(7,
					KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_WRAPPING_DATA"));
		}

		logger.debug("Parsing a KMIPExtensionInformation structure");

		// Null children are logged and skipped, and each known tag is stored only when writeValue
		// approves given the field's current value.
		while (parsedCount < parsedLen) {
			// Extract the next parsed object.
			parsedValue = parsedValues.get(parsedCount++);

			if (parsedValue == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			// Extract the tag type and check for duplicates.
			type = parsedValue.getTag();

			switch (type) {
			case 4325541:
				if (Utilities.writeValue(this.extensionName, type)) {
					this.extensionName = parsedValue.getDataTextString(type);
				}
				break;
			case 4325542:
				if (Utilities.writeValue(this.extensionTag, type)) {
					// Extract the integer value.
					this.extensionTag = parsedValue.getDataInteger(type);
				}
				break;
			case 4325543:
				if (Utilities.writeValue(this.extensionType, type)) {
					// Extract the integer value.
					this.extensionType = parsedValue.getDataInteger(type);
				}
				break;
			default:
				handleUnrecognized(ctx, parsedValue);
				break;
			}
		}

		// This check runs after the loop, so the name may appear at any position among the
		// children, while tag and type may still be null.
		if (extensionName == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("Extension Name"));
		}
	}

	public KMIPDataTextString getExtensionName() {
		return extensionName;
	}

	/**
	 * The setters replace the wrapped objects directly and do not re-check the name rule that the
	 * parsing constructor enforces.
	 */
	public void setExtensionName(KMIPDataTextString extensionName) {
		this.extensionName = extensionName;
	}

	public KMIPDataInteger getExtensionTag() {
		return extensionTag;
	}

	public void setExtensionTag(KMIPDataInteger extensionTag) {
		this.extensionTag = extensionTag;
	}

	public KMIPDataInteger getExtensionType() {
		return extensionType;
	}

	public void setExtensionType(KMIPDataInteger extensionType) {
		this.extensionType = extensionType;
	}

	/**
	 * Fields go out in the order name, tag, type, with unset ones passed to add as null.
	 */
	public KMIPDataStruct getKMIPDataTypeObject() {
		KMIPDataStruct struct = new KMIPDataStruct(4325540);
		
		struct.add(extensionName);
		struct.add(extensionTag);
		struct.add(extensionType);

		return struct;
	}

	/**
	 * Handle non-supported fields.
	 * 
	 * @param data
	 *            - The parsed unsupported object.
	 */
	protected void handleUnrecognized(ParsingContext ctx, KMIPDataTypeObject data) throws KMIPException {
		// Unknown tags are passed, with this structure's label, to the process-wide KMIPConfig
		// instance, which decides how unrecognised fields are treated.
		KMIPConfig.getInstance().ignoreUnknownFields(ctx, data, "Extension Information");
	}
}
