/*
 * Holds a name attribute made of a text name value and an enumerated name type, plus the tag under
 * which the whole struct is written. The plain constructor keeps the default struct tag 4325387.
 * The parsing constructor copies the tag of the parsed struct, so the same tag is written back
 * out, and setTag can replace it later. Parsed children are matched by tag into the two fields,
 * and checkAllFields demands both. equals and hashCode ignore the struct tag.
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

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Name extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(Name.class.getName());
	
	/**
	 * Default struct tag used by getKMIPData unless the parsing constructor or setTag replaces it.
	 */
	private int structureTag = 4325387;
	
	private KMIPDataTextString nameValue = null;	
	private KMIPDataEnumeration nameType = null;
	
	public Name(String name, Integer type) {
		if (name != null) {
			nameValue = new KMIPDataTextString(4325461, name);
		}
		
		if (type != null) {
			nameType = new KMIPDataEnumeration(4325460, type);
		}		
	}

	@SuppressWarnings("unchecked")
	public Name(ParsingContext context, KMIPDataStruct data) throws KMIPException {
		
		logger.debug(Messages.getString("Name.0")); //$NON-NLS-1$

		// Copying the incoming tag means a struct parsed under, say, 4325459 is written back under
		// 4325459 rather than 4325387.
		structureTag = data.getTag();
		
		ArrayList<KMIPDataTypeObject> values = data.getValue();
		int size;
		if (values != null && (size = values.size()) > 0) {
			for(int ii = 0; ii < size; ++ii) {
				KMIPDataTypeObject value = values.get(ii);
				
				if(value == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				
				int tag = value.getTag();
				
				switch(tag) {
				case 4325460:
					// A repeated child tag overwrites the earlier value, since nothing guards the
					// assignment.
					nameType = value.getDataEnum(tag);
					break;
					
				case 4325461:
					nameValue = value.getDataTextString(tag);
					break;

				default:
					// Unknown children go to the inherited handler together with 4325459 as the
					// enclosing tag.
					this.handleUnrecognized(context, 4325459, value);
					break;
				}				
			}
		}
	}
	
	@Override
	public void checkAllFields() throws KMIPException {
		// The name value is checked before the type, so a struct lacking both reports only the
		// missing value.
		if (nameValue == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_NAME_VALUE"));
		}
		
		if (nameType == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_NAME_TYPE"));
		}		
	}

	/*
	 * Tags other than the attribute value tag or the Name tag are logged as a warning,
	 * but are still applied.
	 */
	public void setTag(int tag) {
		// The warning gives the tag both as a name and in hex.
		if (tag != 4325387 && tag != 4325459) {
			logger.warn(MessageFormat.format(Messages.getString("Name.1"), 
					Utilities.getTagAsString(tag),
					Utilities.intToHex(tag)));
		}

		this.structureTag = tag;
	}
	
	public String getName() {
		String result = null; 
		
		if (nameValue != null) {
			result = nameValue.getValue();
		}
		
		return result;
	}
	
	public Integer getNameType() {
		Integer result = null;
		
		if (nameType != null) {
			result = nameType.getValue();
		}
		
		return result;
	}
	
	@Override
	public KMIPDataStruct getKMIPData() {
		
		// The argument order fixes the output order of children: name value first, then type.
		KMIPDataStruct data = new KMIPDataStruct(structureTag, nameValue, nameType);
		
		return data;
	}	

	@Override
	public String toOnelineString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append(" - "); //$NON-NLS-1$
		sb.append(KMIPText.getFieldName("KMIPText.FIELD_NAME"));
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325461, nameValue, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325460, nameType));
		sb.append(" } "); //$NON-NLS-1$
		
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		// The struct tag is left out here as in equals, so two names differing only in tag hash
		// the same and compare equal.
		int hash = 234981;

		if (nameValue != null) {
			hash += nameValue.hashCode();
		}

		if (nameType != null) {
			hash += nameType.hashCode();
		}
		
		return hash;
	}
	
	@Override
	public boolean equals(Object other) {
		boolean result = false;

		if (other == null) {
			return false;
		}

		if(other instanceof Name) {
			Name thatData = (Name) other;
			
			result = Utilities.equals(this.nameValue, thatData.nameValue);
			
			if(!result) {
				return result;
			}

			result = Utilities.equals(this.nameType, thatData.nameType);
		}

		return result;		
	}
		
}
