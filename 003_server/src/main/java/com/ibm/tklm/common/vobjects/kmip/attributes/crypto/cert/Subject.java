/*
 * Pairs a certificate subject's distinguished name with its alternative names in one
 * CERTIFICATE_SUBJECT attribute value.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.List;

/**
 * The KMIP Certificate Subject attribute: distinguished name and alternative names.
 */
public class Subject extends Attribute {

	public static class SubjectValue {
		private final String subjectDN;
		/**
		 * This field may be null or empty, and both cases are handled alike by toString.
		 */
		private final List<String> subjectANs;

		public SubjectValue(String subjectDN, List<String> subjectANs) {
			this.subjectDN = subjectDN;
			this.subjectANs = subjectANs;
		}

		public String getSubjectDN() {
			return subjectDN;
		}

		public List<String> getSubjectANs() {
			return subjectANs;
		}

		public String toString() {
			// With the DN "CN=a" and no alternative names the text is just "CN=a". Otherwise the
			// list's own text follows after a space.
			return subjectDN + (subjectANs == null || subjectANs.isEmpty() ? "" : " " + subjectANs);
		}
	}

	public Subject(SubjectValue value) {
		super(Types.CERTIFICATE_SUBJECT, value);
	}

	public SubjectValue getValue() {
		return (SubjectValue) getFirstValue();
	}
}
