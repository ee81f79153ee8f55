package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

/**
 * Message Extension structure (0x420051) of a batch item: Vendor Identification, Criticality
 * Indicator and the vendor's own Vendor Extension structure, kept as read.
 */
public class KMIPMessageExtension {

	private KMIPDataTextString vendorIdentification;
	private KMIPDataBoolean criticalityIndicator;
	private KMIPDataStruct vendorExtension;

	/**
	 * Reads the fields in any order; null entries are skipped, a repeated field follows
	 * Utilities.writeValue and an unknown one goes to KMIPConfig.ignoreUnknownFields.
	 */
	public KMIPMessageExtension(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		if (struct == null) {
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_MESSAGE_EXTENSION"));
		}
		ArrayList<KMIPDataTypeObject> fields = struct.getValue();
		int size = (fields == null) ? 0 : fields.size();
		for (int i = 0; i < size; i++) {
			KMIPDataTypeObject field = fields.get(i);
			if (field == null) {
				continue;
			}
			int tag = field.getTag();
			switch (tag) {
				case 0x42009D: // vendor identification
					if (Utilities.writeValue(vendorIdentification, tag))
						vendorIdentification = field.getDataTextString(tag);
					break;
				case 0x420026: // criticality indicator
					if (Utilities.writeValue(criticalityIndicator, tag))
						criticalityIndicator = field.getDataBoolean(tag);
					break;
				case 0x42009C: // vendor extension
					if (Utilities.writeValue(vendorExtension, tag))
						vendorExtension = field.getDataStruct(tag);
					break;
				default:
					KMIPConfig.getInstance().ignoreUnknownFields(context, field,
							KMIPText.getFieldName("KMIPText.FIELD_MESSAGE_EXTENSION"));
					break;
			}
		}
	}

	public KMIPDataTypeObject getKMIPDataTypeObject() {
		return new KMIPDataStruct(0x420051, vendorIdentification, criticalityIndicator, vendorExtension);
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" - KMIPMessageExtension { ");
		sb.append(Utilities.getVariableValueAsString(0x42009D, vendorIdentification, ""));
		sb.append(Utilities.getVariableValueAsString(0x420026, criticalityIndicator));
		sb.append(Utilities.getVariableValueAsString(0x42009C, vendorExtension));
		sb.append(" } ");
		return sb.toString();
	}
}
