/*
 * Holds a Cryptographic Usage Mask bit set as the single value of a CRYPTOGRAPHIC_USAGE_MASK
 * attribute.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The KMIP Cryptographic Usage Mask attribute, a bit mask.
 */
public class UsageMask extends Attribute {

	public static class UsageMaskValue {
		private final int mask;

		public UsageMaskValue(int mask) {
			this.mask = mask;
		}

		public int getIntValue() {
			return mask;
		}

		/**
		 * Prints the combined mask in decimal, so bits 4 and 8 together give "12" rather than
		 * separate flag names.
		 */
		public String toString() {
			return String.valueOf(mask);
		}
	}

	/**
	 * The caller combines the bits beforehand, and no bit is validated here.
	 */
	public UsageMask(int mask) {
		super(Types.CRYPTOGRAPHIC_USAGE_MASK, new UsageMaskValue(mask));
	}

	public UsageMaskValue getValue() {
		return (UsageMaskValue) getFirstValue();
	}
}
