/*
 * Holds a lease time in seconds as a single-valued LEASE_TIME attribute, whose value has its own
 * subclass type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.AttributeValue;

/**
 * The KMIP Lease Time attribute, in seconds.
 */
public class LeaseTime extends Attribute {

	/**
	 * A named subclass of AttributeValue<Integer> lets getValue cast to a concrete type without an
	 * unchecked warning.
	 */
	public static class LeaseTimeValue extends AttributeValue<Integer> {
		public LeaseTimeValue(Integer seconds) {
			super(seconds);
		}
	}

	public LeaseTime(Integer seconds) {
		super(Types.LEASE_TIME, new LeaseTimeValue(seconds));
	}

	/**
	 * The cast holds because the constructor stored a LeaseTimeValue first.
	 */
	public LeaseTimeValue getValue() {
		return (LeaseTimeValue) getFirstValue();
	}
}
