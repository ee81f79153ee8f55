/*
 * Represents a certificate subject: a required distinguished name plus any number of ordered
 * alternative names, each a text-string element with its own tag. Both constructors leave the list
 * null when there are no alternative names, so "none" has a single form for equals, hashCode and
 * the getter. Parsing matches children by tag, guards the single name with Utilities.writeValue
 * and appends every alternative name. checkAllFields enforces the distinguished name, and
 * getKMIPData writes the name followed by the list under tag 4325387.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CertificateSubject extends KMIPAttributeValue {
	private static Logger logger = Logger.getLogger(CertificateSubject.class.getName());

	private KMIPDataTextString subjectDN; // is required
	private ArrayList<KMIPDataTextString> subjectANs;

	/**
	 * A null subjectDN leaves the field unset; each varargs string, in order, becomes one
	 * alternative-name element with tag 4325403.
	 */
	public CertificateSubject(String subjectDN, String... subjectAN) throws KMIPException {
		if (subjectDN != null) {
			this.subjectDN = new KMIPDataTextString(4325404, subjectDN);
		}
		if (subjectAN != null && subjectAN.length > 0) {
			this.subjectANs = new ArrayList<KMIPDataTextString>(subjectAN.length);
			for (int i = 0; i < subjectAN.length; i++) {
				this.subjectANs.add(new KMIPDataTextString(4325403, subjectAN[i]));
			}
		}
	}

	/**
	 * Parse a provided CERTIFICATE_SUBJECT structure
	 */
	public CertificateSubject(ParsingContext pCtx, KMIPDataStruct struct) throws KMIPException {
		logger.debug(Messages.getString("CertificateSubject.0")); //$NON-NLS-1$

		ArrayList<KMIPDataTypeObject> values = struct.getValue();

		int size;
		if (values != null && (size = values.size()) > 0) {
			// Incrementing inside get means a skipped null child still advances the loop.
			for (int i = 0; i < size;) {
				KMIPDataTypeObject element = values.get(i++);
				if (element == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				int tag = element.getTag();
				switch (tag) {
				case 4325404:
					if (Utilities.writeValue(this.subjectDN, tag)) {
						this.subjectDN = element.getDataTextString(tag);
					}
					break;
				case 4325403:
					// Created lazily, so a structure without alternative-name children keeps the
					// field null rather than an empty list.
					if (this.subjectANs == null) {
						this.subjectANs = new ArrayList<KMIPDataTextString>();
					}
					KMIPDataTextString textString = element.getDataTextString(tag);
					this.subjectANs.add(textString);
					break;
				default:
					// Unknown child tags go to handleUnrecognized with this structure's tag
					// 4325402.
					handleUnrecognized(pCtx, 4325402, element);
					break;
				}
			}
		}
	}

	@Override
	public void checkAllFields() throws KMIPException {
		if (this.subjectDN == null) {
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_SUBJECT_DN")); //$NON-NLS-1$			
		}
	}

	public String getCertificateSubjectDistinguishedName() {
		if (this.subjectDN != null) {
			return this.subjectDN.getValue();
		}
		return null;
	}

	/**
	 * Copies the values into a new array; returns null when there are none.
	 */
	public String[] getCertificateSubjectAlternativeNames() {
		if (this.subjectANs == null || this.subjectANs.size() == 0) {
			return null;
		}

		String[] subjectASArray = new String[subjectANs.size()];
		for (int i = 0; i < this.subjectANs.size(); i++) {
			subjectASArray[i] = this.subjectANs.get(i).getValue();
		}
		return subjectASArray;
	}

	@Override
	public KMIPDataTypeObject getKMIPData() {
		KMIPDataStruct td = new KMIPDataStruct(4325387);
		td.add(this.subjectDN);
		if (this.subjectANs != null && this.subjectANs.size() > 0) {
			for (int i = 0; i < this.subjectANs.size(); i++) {
				td.add(this.subjectANs.get(i));
			}
		}
		return td;
	}

	@Override
	public int hashCode() {
		// Additive: a DN hash of 100 and a list hash of 7 give 42891 + 100 + 7 = 42998. The list
		// part depends on name order.
		int result = 42891;
		if (this.subjectDN != null) {
			result = result + this.subjectDN.hashCode();
		}
		if (this.subjectANs != null) {
			result = result + this.subjectANs.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj instanceof CertificateSubject) {
			CertificateSubject other = (CertificateSubject) obj;
			if (!Utilities.equals(this.subjectDN, other.subjectDN)) {
				return false;
			}
			return Utilities.equals(this.subjectANs, other.subjectANs);
		}

		return false;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utilities.getVariableValueAsString(4325404, this.subjectDN, ""));
		if (this.subjectANs != null) {
			for (int i = 0; i < this.subjectANs.size(); i++) {
				sb.append(Utilities.getVariableValueAsString(4325403, this.subjectANs.get(i)));
			}
		}

		return sb.toString();
	}

}
