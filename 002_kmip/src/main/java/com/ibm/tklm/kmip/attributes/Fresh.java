/*
 * Represents a single boolean attribute value. It is either given directly or read from a parsed
 * KMIPDataStruct by tag, and is encoded back as one KMIPDataBoolean. The value stays null until a
 * matching item is parsed; checkAllFields reports that as an error, while equals and hashCode
 * accept null as a valid state.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Fresh extends KMIPAttributeValue
{
	private static Logger logger = Logger.getLogger(Fresh.class.getName());

	/**
	 * A Boolean rather than a primitive, so the parsing constructor can leave it null when no
	 * matching item is present.
	 */
	private Boolean value;
	
	public Fresh(boolean freshValue) {
		super();
		this.value = freshValue;
	}

	public Fresh(ParsingContext parsingContext, KMIPDataStruct kmipDataTypeObject) throws KMIPException {
		super();
		logger.debug("Entering Fresh() constructor");
		KMIPDataTypeObject parsedObject;
		ArrayList itemsList = kmipDataTypeObject.getValue();
		int l = 0;
		if (itemsList != null && (l = itemsList.size()) > 0) {
			int itemTag = 0;
			for (int j = 0; j < l; ) {
				parsedObject = (KMIPDataTypeObject) itemsList.get(j++);
				if (parsedObject == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				itemTag = parsedObject.getTag();
				switch (itemTag) {			
				case 4325387:
					if (Utilities.writeValue(this.value, itemTag))
						this.value = parsedObject.getDataBoolean(itemTag).getValue();
					break;
				default:
					this.handleUnrecognized(parsingContext, 4325544, parsedObject);
				}
			}
		}
	}

	
	public void checkAllFields() throws KMIPException {
		if (this.value == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_FRESH"));
		
	}

	public boolean equals(Object o) {
		boolean eq = false;
		if (o != null && o instanceof Fresh) {
			Fresh f = (Fresh) o;
			if (this.value == f.value)
				eq = true;
		}
		return eq;
	}

	public int hashCode() {
		// An unset value hashes to 0; otherwise the result is the Boolean hash of the value.
		return (value == null) ? 0 : value.hashCode();
	}
	
	public KMIPDataTypeObject getKMIPData() {

		return new KMIPDataBoolean(
				4325387, value);
	}
	
	public String toOnelineString()
	{
		StringBuilder sBuf = new StringBuilder();

		sBuf.append(" - "); //$NON-NLS-1$
		sBuf.append(KMIPText.getFieldName("KMIPText.FIELD_FRESH"));
		sBuf.append(" { "); //$NON-NLS-1$
		sBuf.append(Utilities.getVariableValueAsString(4325544, new KMIPDataBoolean(4325387, this.value.booleanValue())
				, ""));
		sBuf.append(" } "); //$NON-NLS-1$

		return sBuf.toString();
	}

}
