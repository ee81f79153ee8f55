/*
 * Wraps a parsed custom-attribute item by handing it to the Primitive superclass, which holds it
 * in value. Equality and hashing depend only on that value, and checkAllFields makes no checks.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

import org.apache.log4j.Logger;

public class CustomAttributeStructure extends Primitive {
	private static Logger logger = Logger.getLogger(CustomAttributeStructure.class.getName());
	
	public CustomAttributeStructure(ParsingContext parsingContext, KMIPDataTypeObject parsedObject) {
		super(parsedObject);
		logger.debug("Creating new CustomAttributeStructure");
	}

	public void checkAllFields() throws KMIPException {
		return;

	}
	
	/**
	 * A null value leaves the hash at the seed 39755437. Otherwise the result is 13 times the seed
	 * plus the value's hash.
	 */
	public int hashCode() {
		int hc = 39755437;
		if  (this.value != null) {
			hc = 13*hc+this.value.hashCode();
		}
		return hc;
	}

	public boolean equals(Object o) {
		boolean eq = true;
		if (o == null) {
			eq = false;
		} else if (o instanceof CustomAttributeStructure) {
			
			eq = value.equals(((CustomAttributeStructure) o).value);
		} else {
			eq = false;
		}
		return eq;
	}
}
