/*
 * Wraps a single data object as an attribute value with no inner fields. The constructor retags
 * the passed object itself to 4325387, logging an error when it differed. getKMIPData returns that
 * same object, until setValue swaps in another. checkAllFields does nothing, and equals and
 * hashCode delegate to the wrapped object.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class Primitive extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(Primitive.class.getName());
	protected KMIPDataTypeObject value = null;

	public Primitive(KMIPDataTypeObject obj) {
		value = obj;
		int tag = obj.getTag();
		if (tag != 4325387) {
			logger.error(MessageFormat.format(Messages.getString("Primitive.0"), Utilities.getTagAsString(tag))); //$NON-NLS-1$
			obj.setTag(4325387);
		}
	}

	public void checkAllFields() throws KMIPException {
		
	}

	public KMIPDataTypeObject getKMIPData() {
		return value;
	}

	/**
	 * Set the value of this primitive
	 * @param obj
	 */
	public void setValue(KMIPDataTypeObject obj) {
		value = obj;
	}
	
	public String toOnelineString() {				
		return value.getValueAsString();
	}

	public String toString() {
		return this.toString(0);
	}

	/**
	 * If formatting throws, the error is logged and the one-line value string is returned instead.
	 */
	public String toString(int level) {		
		try {
			KMIPDataTypeObject data = this.getKMIPData();
			return Utilities.formatKMIPDataTypeObjectOutput(data, level);
		} catch(Exception e) {
			logger.error(Messages.getString("Primitive.2"), e); //$NON-NLS-1$
			return this.toOnelineString();
		}
	}
	
	public int hashCode() {
		if (value == null) {
			// A null value hashes to a fixed constant, matching equals, where two null values
			// compare equal.
			return 9823475;
		} else {
			return value.hashCode();
		}
	}
	
	public boolean equals(Object object) {
		boolean result = false;

		if (object == null) {
			return false;
		}

		if (object instanceof Primitive) {
			try {
				// Any exception while reading or comparing the other value is logged at debug
				// level and counts as not equal.
				KMIPDataTypeObject thatValue = ((Primitive) object).getKMIPData();
				if (value != null) {
					result = value.equals(thatValue);
				} else {
					result = thatValue == null;
				}
			} catch (Exception e) {
				logger.debug(e);
				result = false;
			}
		}

		return result;		
	}

}
