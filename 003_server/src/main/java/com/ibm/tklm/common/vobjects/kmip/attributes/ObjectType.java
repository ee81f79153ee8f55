package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The KMIP Object Type attribute. Its text is the name of its ObjectTypes constant, the same
 * text as ObjectTypes.toString().
 */
public class ObjectType extends Attribute {

	/** KMIP object types; the ordinal is the KMIP enumeration value. */
	public enum ObjectTypes {
		UNUSED, CERTIFICATE, SYMMETRIC_KEY, PUBLIC_KEY, PRIVATE_KEY, SPLIT_KEY, TEMPLATE, SECRET_DATA, OPAQUE_OBJECT
	}

	public static class ObjectTypeValue {
		private final ObjectTypes type;

		public ObjectTypeValue(ObjectTypes type) {
			this.type = type;
		}

		/** Takes the name of an ObjectTypes constant. */
		public ObjectTypeValue(String type) {
			this(ObjectTypes.valueOf(type));
		}

		public ObjectTypes getType() {
			return type;
		}

		public String toString() {
			return String.valueOf(type);
		}
	}

	public ObjectType(ObjectTypeValue value) {
		super(Types.OBJECT_TYPE, value);
	}

	public ObjectTypeValue getValue() {
		return (ObjectTypeValue) getFirstValue();
	}

	public ObjectTypes getObjectType() {
		return getValue().getType();
	}
}
