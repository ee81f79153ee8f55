/*
 * Holds one link, a link type code plus a target UUID, as the value of the KMIP Link attribute.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The KMIP Link attribute.
 */
public class Link extends Attribute {

	/**
	 * Immutable: both parts are final.
	 */
	public static class LinkValue {
		private final Integer linkType;
		private final String uuid;

		/** @param linkType the KMIP link type (LinkType pseudo-ordinal) */
		public LinkValue(Integer linkType, String uuid) {
			this.linkType = linkType;
			this.uuid = uuid;
		}

		public String getUuidString() {
			return uuid;
		}

		/**
		 * Returns the link type code, not the target UUID; the UUID comes from getUuidString.
		 */
		public Integer getLinkValue() {
			return linkType;
		}

		public String toString() {
			// A link of type 1 to UUID "u1" prints as "1 u1".
			return linkType + " " + uuid;
		}
	}

	public Link(LinkValue value) {
		super(Types.LINK, value);
	}
}
