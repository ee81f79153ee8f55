/*
 * Holds a Locate request: an optional maximum item count, an optional storage status mask and any
 * number of attribute filters. Parsing walks a range of data type objects, keeping the two
 * integers through writeValue and turning each attribute structure into an attribute through the
 * configured attribute parser. Attributes are gathered in a list during parsing and copied into an
 * array at the end, so the array keeps their input order. checkParsed only delegates to each
 * attribute's own check, since both integers are optional.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPLocateRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPLocateRequest.class
			.getName());

	protected KMIPDataInteger maximumItems;
	protected KMIPDataInteger storageStatusMask;
	protected KMIPAttribute[] attributes;

	/**
	 * Every argument may be null; each null leaves the matching field null, and that field is then
	 * left out of serialization and of the summary.
	 */
	public KMIPLocateRequest(Integer maximumItems, Integer storageStatusMask,
			KMIPAttribute[] attributes) {
		if (attributes != null) {
			this.attributes = attributes;
		}
		if (storageStatusMask != null) {
			// 4325518 = Storage Status Mask tag
			this.storageStatusMask = new KMIPDataInteger(
					4325518,
					storageStatusMask);
		}
		if (maximumItems != null){
			// 4325455 = Maximum Items tag
			this.maximumItems = new KMIPDataInteger(
					4325455, maximumItems);
		}
	}

	@SuppressWarnings("boxing")
	public KMIPLocateRequest(ParsingContext context,
			ArrayList<KMIPDataTypeObject> ptos, int start, int end)
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

		ArrayList<KMIPAttribute> attributeList = null;
		KMIPAttributeParser kap = null;

		for (int i = start; i < end; i++) {
			KMIPDataTypeObject ptoi = ptos.get(i);

			if (ptoi == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			
			int tag = ptoi.getTag();

			switch (tag) {
			// 4325384 = Attribute tag
			case 4325384:
				// The list and the parser are created on the first attribute and reused for the
				// rest. Unlike the integer fields, attributes never pass through writeValue, so
				// every attribute entry is kept.
				if (attributeList == null) {
					attributeList = new ArrayList<KMIPAttribute>();
					kap = KMIPConfig.getInstance()
							.getAttributeParser(context);
				}
				KMIPAttribute attr = kap.parseAttribute(context,
						ptoi.getDataStruct(tag));
				attributeList.add(attr);
				break;
			case 4325455:
				if (writeValue(maximumItems, tag)) {
					maximumItems = ptoi.getDataInteger(tag);
				}
				break;
			case 4325518:
				if (writeValue(storageStatusMask, tag)) {
					storageStatusMask = ptoi.getDataInteger(tag);
				}
				break;
			default:
				handleUnrecognized(context, ptoi);
			}
		}

		// attributeList exists only once an attribute has been added, so with no attributes the
		// array stays null rather than empty.
		if (attributeList != null && attributeList.size() > 0) {
			attributes = new KMIPAttribute[attributeList.size()];
			for (int i = 0; i < attributes.length; i++) {
				attributes[i] = attributeList.get(i);
			}
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Null entries, which an array given to the public constructor may hold, are skipped.
		if (attributes != null && attributes.length > 0) {
			for (int i = 0; i < attributes.length; i++) {
				if (attributes[i] == null) {
					continue;
				}
				attributes[i].checkParsed();
			}
		}
	}

	public Integer getMaximumItems() {
		if (maximumItems == null) {
			return null;
		}
		return maximumItems.getValue();
	}

	public Integer getStorageStatusMask() {
		if (storageStatusMask == null) {
			return null;
		}
		return storageStatusMask.getValue();
	}

	public KMIPAttribute[] getAttributes() {
		return attributes;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException {
		// Order is maximum items, storage status mask, then one attribute structure per attribute
		// in array order.
		ArrayList<KMIPDataTypeObject> ret = new ArrayList<KMIPDataTypeObject>();
		if (maximumItems != null) {
			ret.add(maximumItems);
		}
		if (storageStatusMask != null) {
			ret.add(storageStatusMask);
		}
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				ret.add(attributes[i].getAttributeStruct());
			}
		}
		return ret;
	}

	@Override
	public int getOperation() {
		return 8;
	}	

	@SuppressWarnings("boxing") //Supress warning for the use of autoboxing
	@Override
	public String toOnelineString(){
		StringBuilder ws = new StringBuilder();
		ws.append(KMIPLocateRequest.class.getSimpleName());
		ws.append(" { ");
		// The three-argument form is used for whichever item is printed first and the two-argument
		// form for the rest. For example, with no maximum items, a mask and two attributes, the
		// mask takes the three-argument form and both attributes the two-argument form.
		if(maximumItems != null){
			ws.append(Utilities.getVariableValueAsString(4325455,
					maximumItems, ""));			
		}

		if(storageStatusMask != null){
			if(maximumItems == null){
				ws.append(Utilities.getVariableValueAsString(4325518,
						storageStatusMask, ""));
			}else{
				ws.append(Utilities.getVariableValueAsString(4325518,
						storageStatusMask));				
			}
		}
		if (attributes == null) {
			// With no attributes, a fixed message takes their place in the summary.
			ws.append(" ");
			ws.append(Messages
					.getString("KMIPLocateRequest.6")); //$NON-NLS-1$
		} else {
		
			for(int i = 0; i < attributes.length; i++){
				try {
					if((i == 0 && maximumItems == null && storageStatusMask == null)){
						ws.append(Utilities.getVariableValueAsString(4325384,
								attributes[i].getAttributeStruct(),""));						
					}else{
						ws.append(Utilities.getVariableValueAsString(4325384,
								attributes[i].getAttributeStruct()));
					}
				} catch (Exception e) {
					// Any exception while reading this attribute's structure makes it print as
					// null, and the loop moves on to the next attribute.
					ws.append(Utilities.getVariableValueAsString(4325384,
							null));
				}
			}
		}
		ws.append(" } ");
		return ws.toString();		
	}
}
