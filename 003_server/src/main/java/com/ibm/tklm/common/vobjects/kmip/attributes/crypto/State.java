/*
 * Holds a KMIP State enumeration value as the single value of a STATE attribute.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The KMIP State attribute, held as its KMIP enumeration value.
 */
public class State extends Attribute {

	/**
	 * The state is kept as a raw int, and nothing here checks its range.
	 */
	public static class StateValue {
		private final int state;

		public StateValue(int state) {
			this.state = state;
		}

		public int getIntValue() {
			return state;
		}

		public String toString() {
			return String.valueOf(state);
		}
	}

	/**
	 * The int is boxed into a StateValue, so getValue can cast to that class.
	 */
	public State(int state) {
		super(Types.STATE, new StateValue(state));
	}

	public StateValue getValue() {
		return (StateValue) getFirstValue();
	}
}
