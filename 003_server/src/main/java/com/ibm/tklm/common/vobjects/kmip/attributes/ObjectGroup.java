/*
 * Stores a group name as the KMIP Object Group attribute value.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.AttributeValue;

/**
 * The KMIP Object Group attribute.
 */
public class ObjectGroup extends Attribute {

	/**
	 * Builds on the generic AttributeValue with a String, rather than keeping its own field.
	 */
	public static class ObjectGroupValue extends AttributeValue<String> {
		public ObjectGroupValue(String group) {
			super(group);
		}
	}

	public ObjectGroup(String group) {
		super(Types.OBJECT_GROUP, new ObjectGroupValue(group));
	}
}
