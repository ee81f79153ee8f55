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
public class X509CertificateIssuer extends KMIPAttributeValue {
	private static Logger logger = Logger.getLogger(X509CertificateIssuer.class
			.getName());

	protected KMIPDataOctetString issuerDN;
	/**
	 * Null means no Alternative Names. hashCode counts null as 0 but an empty ArrayList as 1, so
	 * the list is only ever created together with its first element.
	 */
	protected ArrayList<KMIPDataOctetString> issuerAltNames;

	/**
	 * Initializes an X.509 Certificate Issuer attribute structure with the
	 * given parameters. This constructor allows construction of the structure
	 * with one or no Alternative Names.
	 * 
	 * @param issuerDNValue
	 *            The DistinguishedName. This value may be null here, but it is
	 *            required by checkAllFields.
	 * @param issuerAltNameValue
	 *            The AlternativeName. This value may be null. In this case it
	 *            is not inputted into the list of AlternativeNames.
	 * @throws KMIPException
	 *             This exception is thrown if a field cannot be created.
	 */
	public X509CertificateIssuer(byte[] issuerDNValue, byte[] issuerAltNameValue)
			throws KMIPException {
		// A null DN leaves the field unset instead of failing; checkAllFields reports it later.
		if (issuerDNValue != null) {
			this.issuerDN = new KMIPDataOctetString(4325554,
					issuerDNValue);
		}
		if (issuerAltNameValue != null) {
			// Created only when there is a name to add, so getIssuerAlternativeNames returns null
			// rather than an empty array.
			this.issuerAltNames = new ArrayList<KMIPDataOctetString>(1);
			this.issuerAltNames.add(new KMIPDataOctetString(
					4325553, issuerAltNameValue));
		}
	}

	/**
	 * Initializes an X.509 Certificate Issuer attribute structure with the
	 * given parameters. This constructor accepts an array of Alternative Names
	 * for constructing the structure.
	 * 
	 * @param issuerDNValue
	 *            The DistinguishedName. This value may be null here, but it is
	 *            required by checkAllFields.
	 * @param issuerAltNameValue
	 *            The AlternativeNames. This may be null or empty in which case
	 *            no list of AlternativeNames is created.
	 * @throws KMIPException
	 *             This exception is thrown if a field cannot be created.
	 */
	public X509CertificateIssuer(byte[] issuerDNValue,
			byte[][] issuerAltNameValue) throws KMIPException {
		if (issuerDNValue != null) {
			this.issuerDN = new KMIPDataOctetString(4325554,
					issuerDNValue);
		}
		// A null or zero-length array leaves the list null. Elements are passed on as given, so a
		// null element reaches KMIPDataOctetString unchecked.
		if (issuerAltNameValue != null && issuerAltNameValue.length > 0) {
			this.issuerAltNames = new ArrayList<KMIPDataOctetString>(
					issuerAltNameValue.length);

			for (int i = 0; i < issuerAltNameValue.length; ++i) {
				this.issuerAltNames.add(new KMIPDataOctetString(
						4325553, issuerAltNameValue[i]));
			}
		}
	}

	/**
	 * Parses an X.509 Certificate Issuer attribute structure.
	 * 
	 * @param context
	 *            The context to use for parsing.
	 * @param struct
	 *            A KMIPDataStruct carrying a pre-parsed X.509 Certificate
	 *            Issuer attribute structure.
	 * @throws KMIPException
	 *             This exception is thrown if any exceptions occur while the
	 *             structure is being parsed.
	 */
	public X509CertificateIssuer(ParsingContext context, KMIPDataStruct struct)
			throws KMIPException {

		logger.debug("Parsing X.509 Certificate Issuer attribute");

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

				case 4325554:
					// A DN field is stored only when Utilities.writeValue allows it for the
					// current value.
					if (Utilities.writeValue(this.issuerDN, type)) {
						this.issuerDN = fieldObj.getDataOctetString(type);
					}
					break;
				case 4325553:
					// Alternative Names have no such check: every occurrence is appended, in wire
					// order.
					if (this.issuerAltNames == null) {
						this.issuerAltNames = new ArrayList<KMIPDataOctetString>();
					}

					KMIPDataOctetString altName = fieldObj
							.getDataOctetString(type);
					this.issuerAltNames.add(altName);
					break;
				default:
					// Unknown tags go to handleUnrecognized instead of aborting the parse.
					handleUnrecognized(context, 4325558,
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
		if (this.issuerDN == null) {
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("Issuer Distinguished Name"));
		}
	}

	/**
	 * Gets the Distinguished Name value stored in this structure.
	 * 
	 * @return The Distinguished Name value, or null if it is not set.
	 */
	public byte[] getIssuerDistringuishedName() {
		if (this.issuerDN != null)
			return this.issuerDN.getValue();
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
	public byte[][] getIssuerAlternativeNames() {
		byte[][] value = null;
		
		// Both a null and an empty list give null, never a zero-length array.
		if (this.issuerAltNames != null && this.issuerAltNames.size() != 0) {
			value = new byte[this.issuerAltNames.size()][];
			
			for (int i = 0; i < this.issuerAltNames.size(); ++i) {
				value[i] = this.issuerAltNames.get(i).getValue();
			}
		}
		
		return value;
	}

	/*
	 * Gets the data structure for the X.509 Certificate Issuer attribute
	 * structure.
	 */
	@Override
	public KMIPDataTypeObject getKMIPData() {
		KMIPDataStruct struct = new KMIPDataStruct(
				4325387);
		// The DN always goes first, followed by the Alternative Names in list order.
		struct.add(this.issuerDN);

		if (this.issuerAltNames != null && this.issuerAltNames.size() > 0) {
			for (int i = 0; i < this.issuerAltNames.size(); ++i) {
				struct.add(this.issuerAltNames.get(i));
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
		int hash = 0x26FAF661;
		hash += this.issuerDN != null ? this.issuerDN.hashCode() : 0;
		hash += this.issuerAltNames != null ? this.issuerAltNames.hashCode() : 0;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj instanceof X509CertificateIssuer) {
			X509CertificateIssuer other = (X509CertificateIssuer) obj;

			if (!Utilities.equals(this.issuerDN, other.issuerDN))
				return false;

			if (!Utilities.equals(this.issuerAltNames, other.issuerAltNames))
				return false;

			return true;
		} else
			return false;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();

		// DN first, then each Alternative Name in list order.
		sb.append(Utilities.getVariableValueAsString(4325554,
				this.issuerDN, ""));

		if (this.issuerAltNames != null) {
			for (int i = 0; i < this.issuerAltNames.size(); ++i) {
				sb
						.append(Utilities.getVariableValueAsString(
								4325553, this.issuerAltNames
										.get(i)));
			}
		}

		return sb.toString();
	}
}
