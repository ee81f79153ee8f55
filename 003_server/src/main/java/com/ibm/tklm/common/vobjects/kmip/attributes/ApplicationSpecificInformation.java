/*
 * Wraps a namespace and identifier pair as the value of the KMIP Application Specific Information
 * attribute.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The KMIP Application Specific Information attribute.
 */
public class ApplicationSpecificInformation extends Attribute {

	/**
	 * Immutable: both parts are final and set only in the constructor.
	 */
	public static class ApplicationSpecificInformationValue {
		private final String namespace;
		private final String identifier;

		public ApplicationSpecificInformationValue(String namespace, String identifier) {
			this.namespace = namespace;
			this.identifier = identifier;
		}

		public String getNamespace() {
			return namespace;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String toString() {
			// For namespace "ns" and identifier "id" this gives "ns:id"; a null part shows as
			// "null".
			return namespace + ":" + identifier;
		}
	}

	public ApplicationSpecificInformation(ApplicationSpecificInformationValue value) {
		// The attribute type is fixed here; callers pass only the value.
		super(Types.APPLICATION_SPECIFIC_INFORMATION, value);
	}
}
