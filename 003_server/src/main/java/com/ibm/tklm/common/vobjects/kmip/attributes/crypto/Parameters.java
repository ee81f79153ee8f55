/*
 * Groups the hash, mode, padding and role of the Cryptographic Parameters attribute into one
 * ParametersValue stored as the attribute's value. Each part is a small Field subtype, so the four
 * integers cannot be passed in the wrong constructor slot.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The KMIP Cryptographic Parameters attribute. Each field holds its KMIP enumeration value, or -1
 * when it is not set.
 */
public class Parameters extends Attribute {

	/**
	 * Package-private base shared by the four field types; it prints the bare integer, so an unset
	 * field shows as -1.
	 */
	static class Field {
		private final int value;

		Field(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public String toString() {
			return String.valueOf(value);
		}
	}

	public static class Hash extends Field {
		public Hash(int value) {
			super(value);
		}
	}

	public static class Mode extends Field {
		public Mode(int value) {
			super(value);
		}
	}

	public static class Padding extends Field {
		public Padding(int value) {
			super(value);
		}
	}

	public static class Role extends Field {
		public Role(int value) {
			super(value);
		}
	}

	public static class ParametersValue {
		private final Hash hash;
		private final Mode mode;
		private final Padding padding;
		private final Role role;

		public ParametersValue(Hash hash, Mode mode, Padding padding, Role role) {
			this.hash = hash;
			this.mode = mode;
			this.padding = padding;
			this.role = role;
		}

		public Hash getHash() {
			return hash;
		}

		public Mode getMode() {
			return mode;
		}

		public Padding getPadding() {
			return padding;
		}

		public Role getRole() {
			return role;
		}

		/**
		 * For a hash of 6 with the other fields unset, the text is "hash=6 mode=-1 padding=-1
		 * role=-1". A null field prints as "null".
		 */
		public String toString() {
			return "hash=" + hash + " mode=" + mode + " padding=" + padding + " role=" + role;
		}
	}

	/**
	 * This class has no typed getter, so callers read the value through the inherited members.
	 */
	public Parameters(ParametersValue value) {
		super(Types.CRYPTOGRAPHIC_PARAMETERS, value);
	}
}
