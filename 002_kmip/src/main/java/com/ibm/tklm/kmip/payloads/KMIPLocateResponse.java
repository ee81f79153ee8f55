/*
 * Holds a Locate response: zero or more unique identifiers of matching objects. The identifiers
 * come either from a string array or from every identifier entry in a parsed range. They are
 * stored as an array that is null rather than empty when there are none. The getter, serialization
 * and the summary all read that array in the same order.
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

public class KMIPLocateResponse extends KMIPResponsePayload {

	private static Logger logger = Logger
			.getLogger(KMIPLocateResponse.class
					.getName());

	protected KMIPDataTextString[] uniqueIdentifiers;

	public KMIPLocateResponse(String[] uniqueIdentifiers) {
		// A null or empty array leaves the field null; otherwise each element, null or not, is
		// wrapped in its own identifier object at the same index.
		if (uniqueIdentifiers != null && uniqueIdentifiers.length > 0) {
			this.uniqueIdentifiers = new KMIPDataTextString[uniqueIdentifiers.length];
			for (int i = 0; i < uniqueIdentifiers.length; i++) {
				// 4325524 = Unique Identifier tag
				this.uniqueIdentifiers[i] = new KMIPDataTextString(4325524, uniqueIdentifiers[i]);
			}
		}
	}

	public KMIPLocateResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> ptos, int start, int end) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		ArrayList<KMIPDataTextString> textStrings = null;
		
		for (int i = start; i < end; i++) {
			KMIPDataTypeObject ptoi = ptos.get(i);

			if (ptoi == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			
			int tag = ptoi.getTag();
			switch (tag) {
			// Repeated identifier tags are all kept in arrival order, since no writeValue check
			// applies here.
			case 4325524:
				if(textStrings == null){
					textStrings = new ArrayList<KMIPDataTextString>();
				}
				textStrings.add(ptoi.getDataTextString(tag));
				break;
			default:
				handleUnrecognized(context, ptoi);
			}
		}
		// textStrings exists only after an add, so with no identifiers uniqueIdentifiers stays
		// null.
		if(textStrings != null && textStrings.size() > 0){
			uniqueIdentifiers = new KMIPDataTextString[textStrings.size()];
			for(int i=0;i<uniqueIdentifiers.length;i++){
				uniqueIdentifiers[i] = textStrings.get(i);
			}
		}
	}

	/**
	 * Returns null rather than an empty array when there are no identifiers; a null wrapper leaves
	 * a null string at that index.
	 */
	public String[] getUniqueIdentifiers() {
		if (uniqueIdentifiers == null || uniqueIdentifiers.length == 0) {
			return null;
		}
		String uids[] = new String[uniqueIdentifiers.length];
		for(int i=0;i<uniqueIdentifiers.length;i++){
			if(uniqueIdentifiers[i] != null){
				uids[i] = uniqueIdentifiers[i].getValue();
			}
		}
		return uids;
	}

	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// With no identifiers an empty list is returned instead of null.
		if(uniqueIdentifiers == null){
			return new ArrayList<KMIPDataTypeObject>(0);
		}
		ArrayList<KMIPDataTypeObject> ret = new ArrayList<KMIPDataTypeObject>(uniqueIdentifiers.length);
		for(int i=0;i<uniqueIdentifiers.length;i++){
			ret.add(uniqueIdentifiers[i]);
		}
		return ret;
	}
	
	@Override
	public int getOperation() {
		return 8;
	}
	
	@Override
	public String toOnelineString(){
		StringBuilder ws = new StringBuilder();
		ws.append(KMIPLocateResponse.class.getSimpleName());
		ws.append(" { ");
		// Reading index 0 cannot fail, because both constructors leave the array null instead of
		// empty. For three identifiers, the first takes the three-argument form and the other two
		// the two-argument form.
		if(uniqueIdentifiers == null){
			ws.append(Utilities.getVariableValueAsString(4325524,
					null , ""));			
		}else{
			ws.append(Utilities.getVariableValueAsString(4325524,
					uniqueIdentifiers[0] , ""));
			for(int i=1;i<uniqueIdentifiers.length;i++){
				ws.append(Utilities.getVariableValueAsString(4325524,
						uniqueIdentifiers[i]));
			}
		}
		ws.append(" } ");
		return ws.toString();
	}
}
