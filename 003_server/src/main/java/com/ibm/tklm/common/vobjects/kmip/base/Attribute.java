/*
 * Base of every attribute class here. A subclass passes its Types constant and one value to the
 * constructor, which stores that value at index 0. Typed getters in the subclasses cast what
 * getFirstValue returns. The static helpers render single attributes, arrays of attributes and
 * collections of arrays with the same separator.
 */
package com.ibm.tklm.common.vobjects.kmip.base;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPAttributeSyntax;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A KMIP attribute: its type and its values, each held with its attribute index.
 */
public abstract class Attribute {

	/** The attribute types, each with its KMIP attribute name. */
	public enum Types {
		OBJECT_TYPE("Object Type"),
		UNIQUE_IDENTIFIER("Unique Identifier"),
		NAME("Name"),
		ACTIVATION_DATE("Activation Date"),
		APPLICATION_SPECIFIC_INFORMATION("Application Specific Information"),
		ARCHIVE_DATE("Archive Date"),
		CERTIFICATE_ISSUER("Certificate Issuer"),
		CERTIFICATE_SUBJECT("Certificate Subject"),
		CERTIFICATE_TYPE("Certificate Type"),
		COMPROMISE_DATE("Compromise Date"),
		COMPROMISE_OCCURRENCE_DATE("Compromise Occurrence Date"),
		CONTACT_INFORMATION("Contact Information"),
		CRYPTOGRAPHIC_ALGORITHM("Cryptographic Algorithm"),
		CRYPTOGRAPHIC_LENGTH("Cryptographic Length"),
		DIGITAL_SIGNATURE_ALGORITHM("Digital Signature Algorithm"),
		CERTIFICATE_LENGTH("Certificate Length"),
		X509_CERTIFICATE_IDENTIFIER("X.509 Certificate Identifier"),
		CRYPTOGRAPHIC_PARAMETERS("Cryptographic Parameters"),
		CRYPTOGRAPHIC_USAGE_MASK("Cryptographic Usage Mask"),
		/**
		 * CUSTOMCLIENT and CUSTOMSERVER hold a name prefix rather than a full name, so custom
		 * attribute names are matched by their start.
		 */
		CUSTOMCLIENT("x-"),
		CUSTOMSERVER("y-"),
		DEACTIVATION_DATE("Deactivation Date"),
		DESTROY_DATE("Destroy Date"),
		DIGEST("Digest"),
		INITIAL_DATE("Initial Date"),
		ORIGINAL_CREATION_DATE("Original Creation Date"),
		LAST_CHANGED_DATE("Last Change Date"),
		LEASE_TIME("Lease Time"),
		LINK("Link"),
		OBJECT_GROUP("Object Group"),
		OPERATION_POLICY_NAME("Operation Policy Name"),
		PROCESS_START_DATE("Process Start Date"),
		PROTECT_STOP_DATE("Protect Stop Date"),
		REVOCATION_REASON("Revocation Reason"),
		STATE("State"),
		USAGE_LIMITS("Usage Limits");

		private final String attributeName;

		private Types(String attributeName) {
			this.attributeName = attributeName;
		}

		/** The KMIP attribute name; for the custom types, the name prefix. */
		public String getAttributeName() {
			return attributeName;
		}
	}

	private final Types type;
	/**
	 * The initial capacity is 1 because the constructor adds exactly one value, and nothing in
	 * this class adds more.
	 */
	private final List<IndexedAttributeValue> values = new ArrayList<IndexedAttributeValue>(1);

	protected Attribute(Types type, Object value) {
		this.type = type;
		// Index 0 is the position getFirstValue reads, so every subclass getter depends on this
		// order.
		values.add(new IndexedAttributeValue(0, value));
	}

	public Types getType() {
		return type;
	}

	public String getAttributeName() {
		return type.getAttributeName();
	}

	/**
	 * The iterator is the list's own, so its remove changes this attribute's values.
	 */
	public Iterator<IndexedAttributeValue> getIterator() {
		return values.iterator();
	}

	/** The value at index 0. */
	protected Object getFirstValue() {
		return values.get(0).getAVI();
	}

	/** The values, separated by a comma and a space. */
	public String toString() {
		return join(values);
	}

	/**
	 * A null array gives "null", and an empty array gives "[]".
	 */
	public static String toString(Attribute[] attributes) {
		if (attributes == null)
			return "null";
		return "[" + join(java.util.Arrays.asList(attributes)) + "]";
	}

	/**
	 * For ranges {A, B} and {C} the result is "[" + "[A, B]" + separator + "[C]" + "]". A null
	 * array inside shows as "null", and an empty collection gives "[]".
	 */
	public static String rangeToString(Collection<Attribute[]> ranges) {
		if (ranges == null)
			return "null";
		StringBuilder sb = new StringBuilder("[");
		for (Iterator<Attribute[]> it = ranges.iterator(); it.hasNext();) {
			sb.append(toString(it.next()));
			if (it.hasNext())
				sb.append(KMIPAttributeSyntax.COMMA.value()).append(KMIPAttributeSyntax.SPACE.value());
		}
		return sb.append(']').toString();
	}

	/**
	 * The separator is written only between items, never after the last one. A null item is
	 * appended as "null".
	 */
	private static String join(Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = items.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext())
				sb.append(KMIPAttributeSyntax.COMMA.value()).append(KMIPAttributeSyntax.SPACE.value());
		}
		return sb.toString();
	}
}
