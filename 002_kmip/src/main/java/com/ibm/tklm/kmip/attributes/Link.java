/*
 * Holds a link attribute as two optional fields, an enumerated link type and a text identifier of
 * the linked object, each wrapped in a data object under its own tag. Values come from one of two
 * constructors. The first wraps whichever arguments are non-null. The parsing constructor matches
 * the children of a parsed struct by tag. checkAllFields rejects an instance lacking either field,
 * getKMIPData packs both into a struct tagged 4325387, and equals and hashCode work on the same
 * two fields.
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

public class Link extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(Link.class.getName());
	
	/**
	 * Both fields stay null until set, whether from a null constructor argument or an absent child
	 * in parsed data, and the getters then return null.
	 */
	private KMIPDataEnumeration linkType = null;	
	private KMIPDataTextString linkedObjectIdentifier = null;
	
	public Link(Integer linkType, String linkedObjectIdentifier) throws KMIPException {
		
		if (linkType != null) {
			this.linkType = new KMIPDataEnumeration(4325451, linkType);
		}
		
		if (linkedObjectIdentifier != null) {
			this.linkedObjectIdentifier = new KMIPDataTextString(4325452, linkedObjectIdentifier);
		}		
	}

	@SuppressWarnings("unchecked")
	public Link(ParsingContext context, KMIPDataStruct data) throws KMIPException {
		
		logger.debug(Messages.getString("Link.0")); //$NON-NLS-1$

		ArrayList<KMIPDataTypeObject> values = data.getValue();
		int size;
		// A null or empty child list leaves both fields null, which only checkAllFields later
		// reports.
		if (values != null && (size = values.size()) > 0) {
			for(int ii = 0; ii < size; ++ii) {
				KMIPDataTypeObject value = values.get(ii);
				
				if(value == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				
				int tag = value.getTag();
				
				switch(tag) {
				case 4325451:
					// There is no guard against repeats, so a second child with the same tag
					// overwrites the first and the last one wins.
					linkType = value.getDataEnum(tag);
					break;
				case 4325452:
					linkedObjectIdentifier = value.getDataTextString(tag);
					break;
				default:
					// Report parsing error for invalid tag value
					this.handleUnrecognized(context, 4325450, value);
					break;					
				}				
			}
		}
	}
	

	@Override
	public void checkAllFields() throws KMIPException {
		if (linkType == null) {
			// Error code 7 is thrown for the first missing field, with link type checked before
			// the identifier.
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_LINK_TYPE"));
		}

		if (linkedObjectIdentifier == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_LINKED_OBJECT_IDENTIFIER"));
		}
	}

	public String getLinkedObjectIdentifier() {
		String result = null;
		if (linkedObjectIdentifier != null) {
			result = linkedObjectIdentifier.getValue();
		}
		return result;
	}
	
	public Integer getLinkType() {
		Integer result = null;
		if (linkType != null) {
			result = linkType.getValue();		
		}
		return result;
	}
	
	@Override
	public KMIPDataTypeObject getKMIPData() {
		
		// Null fields are handed to the struct as they are; after a passing checkAllFields both
		// are known to be set.
		KMIPDataStruct data = new KMIPDataStruct(4325387, linkType, linkedObjectIdentifier);
		
		return data;
	}	

	@Override
	public String toOnelineString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append(" - "); //$NON-NLS-1$
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_LINK"));
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325451, linkType, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325452, linkedObjectIdentifier));		
		sb.append(" } "); //$NON-NLS-1$
		
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		// A fixed seed plus the hash of each present field, so a missing field adds nothing;
		// equals compares the same two fields, keeping the two methods consistent.
		int hash = 234981;

		if (linkedObjectIdentifier != null) {
			hash += linkedObjectIdentifier.hashCode();
		}

		if (linkType != null) {
			hash += linkType.hashCode();
		}
		
		return hash;
	}
	
	@Override
	public boolean equals(Object other) {
		boolean result = false;

		if (other == null) {
			return false;
		}

		if(other instanceof Link) {
			Link thatData = (Link) other;
			
			// The identifier is compared first and a mismatch returns at once; an object that is
			// not a Link leaves result false.
			result = Utilities.equals(this.linkedObjectIdentifier, thatData.linkedObjectIdentifier);
			
			if(!result) {
				return result;
			}

			result = Utilities.equals(this.linkType, thatData.linkType);
		}

		return result;		
	}
}
