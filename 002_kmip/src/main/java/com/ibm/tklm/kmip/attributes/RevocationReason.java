/*
 * Holds a revocation reason attribute: an enumerated reason code, a text message, and the tag for
 * the enclosing struct. The two-argument constructor uses tag 4325387, the three-argument one
 * takes any tag, and the parsing constructor copies the tag of the parsed struct. checkAllFields
 * requires only the reason code. getKMIPData writes code then message under the stored tag. equals
 * and hashCode use the code and message but not the tag.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RevocationReason extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(RevocationReason.class.getName());

	/**
	 * Struct tag for getKMIPData, set by each constructor; equals and hashCode ignore it.
	 */
	private int tag;
	
	private KMIPDataTextString message = null;
	private KMIPDataEnumeration reasonCode = null;
	
	public RevocationReason(Integer reasonCode, String message) throws KMIPException {
		this(4325387, reasonCode, message);
	}
	
	public RevocationReason(int tag, Integer reasonCode, String message) throws KMIPException {
		if (reasonCode != null) {
			// A null argument leaves its field null; the message may stay so, but the code must be
			// set before checkAllFields passes.
			this.reasonCode = new KMIPDataEnumeration(4325506, reasonCode);
		}
		
		if(message != null) {
			this.message = new KMIPDataTextString(4325504, message);
		}
		
		this.tag = tag;
	}

	@SuppressWarnings("unchecked")
	public RevocationReason(ParsingContext context, KMIPDataStruct data) throws KMIPException {
		
		logger.debug(Messages.getString("RevocationReason.0")); //$NON-NLS-1$

		tag = data.getTag();
		
		ArrayList<KMIPDataTypeObject> values = data.getValue();
		int size;
		if (values != null && (size = values.size()) > 0) {
			for(int ii = 0; ii < size; ++ii) {
				KMIPDataTypeObject value = values.get(ii);
				if(value == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				
				int tagValue = value.getTag();
				
				// Children are matched by their own tag, and a repeated tag overwrites the earlier
				// value.
				switch(tagValue) {
				case 4325504:
					this.message = value.getDataTextString(tagValue);
					break;
					
				case 4325506:
					this.reasonCode = value.getDataEnum(tagValue);
					break;
					
				default:
					// Report parsing error for invalid tag value
					this.handleUnrecognized(context, 4325505, value);
					break;					
				}				
			}
		}
	}
	

	@Override
	public void checkAllFields() throws KMIPException {
		// Only the code is mandatory, so an attribute with no message passes.
		if (reasonCode == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_REVOCATION_REASON_CODE"));
		}
	}

	public String getMessage() {
		String result = null;
		
		if(message != null) {
			result = message.getValue();
		}
		
		return result;
	}
	
	public Integer getReasonCode() {
		Integer result = null;
		
		if(reasonCode != null) {
			result = reasonCode.getValue();
		}
		
		return result;
	}
	
	@Override
	public KMIPDataTypeObject getKMIPData() {
		
		// A null message is passed to the struct as it is, in second place after the code.
		KMIPDataStruct data = new KMIPDataStruct(tag, reasonCode, message);
		
		return data;
	}	

	@Override
	public String toOnelineString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append(" - "); //$NON-NLS-1$
		sb.append(Messages.getString("RevocationReason.2")); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325506, reasonCode, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325504, message));
		sb.append(" } "); //$NON-NLS-1$
		
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		// A missing field adds nothing to the sum, so the hash depends only on the fields that
		// equals compares.
		int hash = 328791;

		if (reasonCode != null) {
			hash += reasonCode.hashCode();
		}

		if (message != null) {
			hash += message.hashCode();
		}
		
		return hash;
	}
	
	@Override
	public boolean equals(Object other) {
		boolean result = false;

		if (other == null) {
			return false;
		}

		if(other instanceof RevocationReason) {
			RevocationReason otherReason = (RevocationReason) other;
			
			// The reason code is compared first and a mismatch returns at once; any other type
			// gives false.
			result = Utilities.equals(this.reasonCode, otherReason.reasonCode);
			
			if(!result) {
				return result;
			}

			result = Utilities.equals(this.message, otherReason.message);
		}

		return result;		
	}
}
