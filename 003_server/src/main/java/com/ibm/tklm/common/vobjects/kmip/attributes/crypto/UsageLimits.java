package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The KMIP Usage Limits attribute: total, current count and unit.
 */
public class UsageLimits extends Attribute {

	/** KMIP usage limits units; the ordinal is the KMIP enumeration value. */
	public enum UsageLimitsUnit {
		UNUSED, BYTE, OBJECT
	}

	public static class UsageLimitsValue {
		private final Long total;
		private final Long current;
		private final UsageLimitsUnit type;

		public UsageLimitsValue(Long total, Long current, UsageLimitsUnit type) {
			this.total = total;
			this.current = current;
			this.type = type;
		}

		public Long getTotal() {
			return total;
		}

		public Long getCurrent() {
			return current;
		}

		public UsageLimitsUnit getType() {
			return type;
		}

		public String toString() {
			return current + "/" + total + " " + type;
		}
	}

	public UsageLimits(UsageLimitsValue value) {
		super(Types.USAGE_LIMITS, value);
	}

	public UsageLimitsValue getValue() {
		return (UsageLimitsValue) getFirstValue();
	}
}
