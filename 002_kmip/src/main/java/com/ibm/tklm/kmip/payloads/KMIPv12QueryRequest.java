/*
 * Extends the v1.1 query request with one more boolean query function, attestation type. It is
 * sent as an extra enumeration with value 7 under tag 4325492, and on parsing it is picked up
 * through handleUnrecognized.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.util.ArrayList;

public class KMIPv12QueryRequest extends KMIPv11QueryRequest {
	
	protected boolean attestationType;
	
	public KMIPv12QueryRequest(boolean qualOps, boolean qualObjs, boolean serverInfo,
			boolean qualAppNamespaces, boolean extList, boolean extMap, boolean attestationType) {
		// Throws only when all seven flags are false; any single true flag is enough.
		if (!qualOps && !qualObjs && !serverInfo && !qualAppNamespaces && !extList && !extMap && !attestationType) {
			throw new IllegalArgumentException("At least one Query function must be specified");
		}

		this.queryOperations = qualOps;
		this.queryObjects = qualObjs;
		this.queryServerInformation = serverInfo;
		this.queryApplicationNamespaces = qualAppNamespaces;
		this.extensionList = extList;
		this.extensionMap = extMap;
		this.attestationType = attestationType;
	}
	
	
	/**
	 * attestationType starts false and is set only by handleUnrecognized below.
	 */
	public KMIPv12QueryRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> st, int start, int end) throws KMIPException {
		super(context, st, start, end);
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (queryOperations == null && queryObjects == null && queryServerInformation == null && queryApplicationNamespaces == null
				&& !extensionList && !extensionMap && !attestationType) {
			throw new KMIPException(4, "No Query functions specified");
		}
	}
	
	public boolean queryAttestationType() {
		return attestationType;
	}
	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
	
		ArrayList<KMIPDataTypeObject> dtoList = super.getKMIPDataTypeObjects();
		if (attestationType) {
			dtoList.add(new KMIPDataEnumeration(4325492, 7));
		}
	
		return dtoList;
	}
	
	@Override
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject dto) throws KMIPException {
		switch (dto.getTag()) {
			case 4325492:
				// Only value 7 is handled here; other values under this tag, and all other tags,
				// go to the superclass handler.
				switch (dto.getDataEnum(dto.getTag()).getValue()) {
					case 7:
						// The flag is passed to writeValue as Boolean.TRUE if it is already set
						// and null if not, so the same check used for object fields decides
						// whether a repeat is accepted.
						if (writeValue(attestationType?Boolean.TRUE:null, dto.getTag())) {
							attestationType = true;
						}
						break;
					default:
    			   		super.handleUnrecognized(context, dto);	   
    			   		break;
				}
				break;	
			default:
   		   		super.handleUnrecognized(context, dto);	   
		}	
	}
}
