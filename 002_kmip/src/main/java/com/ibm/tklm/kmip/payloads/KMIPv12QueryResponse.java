/*
 * Extends the v1.1 query response with a list of attestation type integers, each encoded as its
 * own enumeration under tag 4325575. Values come from the constructor list, which is stored as
 * given, or from parsing through handleUnrecognized. Parsed values are kept only when the
 * context's configured base object parser is the v1.2 one.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPv12BaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.text.MessageFormat;
import java.util.ArrayList;

public class KMIPv12QueryResponse extends KMIPv11QueryResponse {

	/**
	 * Null means no values were given and the tag was never parsed; a parsed tag always leaves a
	 * list, which may be empty.
	 */
	protected ArrayList<Integer> attestationType;
	
	public KMIPv12QueryResponse(int[] operations, int[] objects, String serverInformation, KMIPDataStruct applicationNSs,
									  String[] extensionList, ArrayList<KMIPv11ExtensionInformation> extensionMap,
									  ArrayList<Integer> attestationType) throws KMIPException {
		super(operations, objects, serverInformation, applicationNSs, extensionList, extensionMap);
		this.attestationType = attestationType;
	}

	public KMIPv12QueryResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> st, int start, int end) throws KMIPException {
		super(context, st, start, end);
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller show up in later encoding.
	 */
	public ArrayList<Integer> getAttestationType() {
		return attestationType;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> dtoList = super.getKMIPDataTypeObjects();
		
		// A null or empty list adds nothing. For example, [1, 3] appends two enumerations after
		// the superclass objects.
		if (attestationType != null) {
			// Each list element adds one attestation type enumeration carrying the element value.
			for (int i = 0; i <attestationType.size(); i++) {
				dtoList.add(new KMIPDataEnumeration(4325575, attestationType.get(i)));
			}
		}
		
		return dtoList;
	}
	
	@Override
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject dto) throws KMIPException {
		switch (dto.getTag()) {
			case 4325575:
				// The list is created before the parser check, so a tag seen with an incompatible
				// parser still leaves an empty, non-null list.
				if (attestationType == null) {
					attestationType = new ArrayList<Integer>();
				}
	
				// The entry's value is only recorded when the configured base object parser is the v1.2
				// one. Otherwise the entry is logged and handed to the superclass handler.
				if (KMIPConfig.getInstance().getBaseObjectParser(context) instanceof KMIPv12BaseObjectParser) {
					attestationType.add(dto.getDataEnum(4325575).getValue());
				}
				else {
					logger.error(MessageFormat.format("Base Object parser not compatible with KMIP v{0},{1}", Integer.valueOf(1), Integer.valueOf(2)));			
					super.handleUnrecognized(context, dto);
				}
				break;
			default:
				super.handleUnrecognized(context, dto);
				break;
		}
	}
}
