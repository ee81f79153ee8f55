package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Holds one Distinguished Name and zero or more Alternative Names. The name list is either null or
 * non-empty: no constructor here leaves it empty.
 */
public class X509CertificateSubject extends KMIPAttributeValue {
	private static Logger logger = Logger.getLogger(X509CertificateSubject.class
			.getName());

	protected KMIPDataOctetString subjectDN;
	/**
	 * Null means no Alternative Names. hashCode counts null as 0 but an empty ArrayList as 1, so
	 * the list is only created together with its first element.
	 */
	protected ArrayList<KMIPDataOctetString> subjectAltNames;

	/**
	 * Initializes an X.509 Certificate Subject attribute structure with the
	 * given parameters. This constructor allows construction of the structure
	 * with one or no Alternative Names.
	 * 
	 * @param subjectDNValue
	 *            The DistinguishedName. This value may be null here, but it is
	 *            required by checkAllFields.
	 * @param subjectAltNameValue
	 *            The AlternativeName. This value may be null. In this case it
	 *            is not inputted into the list of AlternativeNames.
	 * @throws KMIPException
	 *             This exception is thrown if a field cannot be created.
	 */
	public X509CertificateSubject(byte[] subjectDNValue,
			byte[] subjectAltNameValue) throws KMIPException {
		// A null DN leaves the field unset instead of failing; checkAllFields reports it later.
		if (subjectDNValue != null) {
			this.subjectDN = new KMIPDataOctetString(4325556,
					subjectDNValue);
		}

		if (subjectAltNameValue != null) {
			// Created only when there is a name to add, so getSubjectAlternativeNames returns null
			// rather than an empty array.
			this.subjectAltNames = new ArrayList<KMIPDataOctetString>(1);
			this.subjectAltNames.add(new KMIPDataOctetString(
					4325555, subjectAltNameValue));
		}
	}

	/**
	 * Initializes an X.509 Certificate Subject attribute structure with the
	 * given parameters. This constructor accepts an array of Alternative Names
	 * for constructing the structure.
	 * 
	 * @param subjectDNValue
	 *            The DistinguishedName. This value may be null here, but it is
	 *            required by checkAllFields.
	 * @param subjectAltNameValue
	 *            The AlternativeNames. This may be null or empty in which case
	 *            no list of AlternativeNames is created.
	 * @throws KMIPException
	 *             This exception is thrown if a field cannot be created.
	 */
	public X509CertificateSubject(byte[] subjectDNValue,
			byte[][] subjectAltNameValue) throws KMIPException {
		if (subjectDNValue != null) {
			this.subjectDN = new KMIPDataOctetString(4325556,
					subjectDNValue);
		}

		// A null or zero-length array leaves the list null. Elements are passed on as given, so a
		// null element reaches KMIPDataOctetString unchecked.
		if (subjectAltNameValue != null && subjectAltNameValue.length > 0) {
			this.subjectAltNames = new ArrayList<KMIPDataOctetString>(
					subjectAltNameValue.length);

			for (int i = 0; i < subjectAltNameValue.length; ++i) {
				this.subjectAltNames.add(new KMIPDataOctetString(
						4325555, subjectAltNameValue[i]));
			}
		}
	}

	/**
	 * Parses an X.509 Certificate Subject attribute structure.
	 * 
	 * @param context
	 *            The context to use for parsing.
	 * @param struct
	 *            A KMIPDataStruct carrying a pre-parsed X.509 Certificate
	 *            Subject attribute structure.
	 * @throws KMIPException
	 *             This exception is thrown if any exceptions occur while the
	 *             structure is being parsed.
	 */
	public X509CertificateSubject(ParsingContext context, KMIPDataStruct struct)
			throws KMIPException {

		logger.debug("Parsing X.509 Certificate Subject attribute");

		ArrayList<KMIPDataTypeObject> structVal = struct.getValue();

		int numberOfFields = 0;

		if (structVal != null) {
			numberOfFields = structVal.size();
		}

		if (numberOfFields > 0) {
			KMIPDataTypeObject fieldObj = null;
			int i = 0;
			// do-while is entered only because numberOfFields > 0 was checked. The index is
			// advanced before any continue, so a null entry is skipped, not retried.
			do {
				fieldObj = structVal.get(i++);

				if (fieldObj == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}

				int type = fieldObj.getTag();

				switch (type) {

				case 4325556:
					// A DN field is stored only when Utilities.writeValue allows it for the
					// current value.
					if (Utilities.writeValue(this.subjectDN, type)) {
						this.subjectDN = fieldObj.getDataOctetString(type);
					}
					break;
				case 4325555:
					// Alternative Names have no such check: every occurrence is appended, in wire
					// order.
					if (this.subjectAltNames == null) {
						this.subjectAltNames = new ArrayList<KMIPDataOctetString>();
					}

					KMIPDataOctetString altName = fieldObj
							.getDataOctetString(type);
					this.subjectAltNames.add(altName);
					break;
				default:
					// Unknown tags go to handleUnrecognized instead of aborting the parse.
					handleUnrecognized(context, 4325559,
							fieldObj);
				}

			} while (i < numberOfFields);
		}
	}

	/*
	 * Checks to make sure all required fields are non-null.
	 */
	@Override
	public void checkAllFields() throws KMIPException {
		// Only the DN is required; no Alternative Names is a valid state.
		if (this.subjectDN == null) {
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("Subject Distinguished Name"));
		}
	}

	/**
	 * Gets the Distinguished Name value stored in this structure.
	 * 
	 * @return The Distinguished Name value, or null if it is not set.
	 */
	public byte[] getSubjectDistringuishedName() {
		if (this.subjectDN != null)
			return this.subjectDN.getValue();
		else
			return null;
	}

	/**
	 * Gets the array of Alternative Names stored in this structure.
	 * 
	 * @return The array of Alternative Names stored in this structure. This
	 *         will be null to signify that AlternativeNames are not set for
	 *         this structure.
	 */
	public byte[][] getSubjectAlternativeNames() {
		byte[][] value = null;
		
		// Both a null and an empty list give null, never a zero-length array.
		if (this.subjectAltNames != null && this.subjectAltNames.size() != 0) {
			value = new byte[this.subjectAltNames.size()][];
			
			for (int i = 0; i < this.subjectAltNames.size(); ++i) {
				value[i] = this.subjectAltNames.get(i).getValue();
			}
		}
		
		return value;
	}

	/*
	 * Gets the data structure for the X.509 Certificate Subject attribute
	 * structure.
	 */
	@Override
	public KMIPDataTypeObject getKMIPData() {
		KMIPDataStruct struct = new KMIPDataStruct(
				4325387);
		// The DN always goes first, followed by the Alternative Names in list order.
		struct.add(this.subjectDN);

		if (this.subjectAltNames != null && this.subjectAltNames.size() > 0) {
			for (int i = 0; i < this.subjectAltNames.size(); ++i) {
				struct.add(this.subjectAltNames.get(i));
			}
		}

		return struct;
	}

	/*
	 * Gets the HashCode for this object. Adds the hashCode of each non-null
	 * field to a fixed base value.
	 */
	@Override
	public int hashCode() {
		// Sums the field hashes onto a fixed base. ArrayList.hashCode depends on element order, so
		// the same names in another order give a different hash.
		int hash = 0x2701B9F1;
		hash += this.subjectDN != null ? this.subjectDN.hashCode() : 0;
		hash += this.subjectAltNames != null ? this.subjectAltNames.hashCode()
				: 0;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj instanceof X509CertificateSubject) {
			X509CertificateSubject other = (X509CertificateSubject) obj;

			if (!Utilities.equals(this.subjectDN, other.subjectDN))
				return false;

			if (!Utilities.equals(this.subjectAltNames, other.subjectAltNames))
				return false;

			return true;
		} else
			return false;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();

		// DN first, then each Alternative Name in list order.
		sb.append(Utilities.getVariableValueAsString(
				4325556, this.subjectDN, ""));

		if (this.subjectAltNames != null) {
			for (int i = 0; i < this.subjectAltNames.size(); ++i) {
				sb
						.append(Utilities.getVariableValueAsString(
								4325555, this.subjectAltNames
										.get(i)));
			}
		}

		return sb.toString();
	}
}
