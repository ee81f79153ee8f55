/*
 * Represents a certificate issuer: a required distinguished name, an optional serial number and
 * zero or more alternative names kept in order. Parsing takes the single-valued fields through a
 * Utilities.writeValue guard but appends every alternative-name element it meets. The varargs
 * constructor builds the same list from strings. With both constructors the list is either null or
 * non-empty. checkAllFields must run to reject a missing distinguished name.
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

public class CertificateIssuer extends KMIPAttributeValue {
	private static Logger logger = Logger.getLogger(CertificateIssuer.class
			.getName());

	private KMIPDataTextString issuerDN; // is required
	/**
	 * Kept in arrival order; ArrayList.hashCode depends on order, so the same names in another
	 * order give a different hash.
	 */
	private ArrayList<KMIPDataTextString> issuerANs;
	private KMIPDataTextString serialNumber;

	public CertificateIssuer(String issuerDN, String serialNumber,
			String... issuerAN) throws KMIPException {
		if (issuerDN != null) {
			this.issuerDN = new KMIPDataTextString(4325399,
					issuerDN);
		}
		// An empty varargs call leaves the list null rather than empty, matching the parser, which
		// creates the list only on the first alternative-name element.
		if (issuerAN != null && issuerAN.length > 0) {
			this.issuerANs = new ArrayList<KMIPDataTextString>(issuerAN.length);
			for (int i = 0; i < issuerAN.length; i++) {
				this.issuerANs
						.add(new KMIPDataTextString(
								4325398,
								issuerAN[i]));
			}
		}
		if (serialNumber != null) {
			this.serialNumber = new KMIPDataTextString(
					4325551, serialNumber);
		}
	}

	/**
	 * Parse a provided CERTIFICATE_ISSUER structure
	 */
	public CertificateIssuer(ParsingContext pCtx, KMIPDataStruct struct)
			throws KMIPException {
		logger.debug(Messages.getString("CertificateIssuer.0"));

		ArrayList<KMIPDataTypeObject> values = struct.getValue();

		int size;
		if (values != null && (size = values.size()) > 0) {
			// The get(i++) form keeps the index moving past null children that are skipped by
			// continue.
			for (int i = 0; i < size;) {
				KMIPDataTypeObject element = values.get(i++);
				if (element == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				int tag = element.getTag();
				switch (tag) {
				case 4325399:
					if (Utilities.writeValue(this.issuerDN, tag)) {
						this.issuerDN = element.getDataTextString(tag);
					}
					break;
				case 4325398:
					// Repeats are not filtered here: three children with tag 4325398 give a list
					// of three, duplicates included.
					if (this.issuerANs == null) {
						this.issuerANs = new ArrayList<KMIPDataTextString>();
					}
					KMIPDataTextString textString = element
							.getDataTextString(tag);
					this.issuerANs.add(textString);
					break;
				case 4325551:
					if (Utilities.writeValue(this.serialNumber, tag)) {
						this.serialNumber = element.getDataTextString(tag);
					}
					break;
				default:
					// Any other tag is passed to handleUnrecognized with this structure's tag
					// 4325397.
					handleUnrecognized(pCtx, 4325397,
							element);
					break;
				}
			}
		}
	}

	@Override
	public void checkAllFields() throws KMIPException {
		if (this.issuerDN == null) {
			throw new KMIPException(7,
					KMIPText
							.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_ISSUER_DN")); //$NON-NLS-1$			
		}
	}

	public String getCertificateIssuerDistinguishedName() {
		if (this.issuerDN != null) {
			return this.issuerDN.getValue();
		}
		return null;
	}

	public String getCertificateSerialNumber() {
		if (this.serialNumber != null) {
			return this.serialNumber.getValue();
		}
		return null;
	}

	/**
	 * Returns a fresh array copied from the list, or null, never an empty array, when no
	 * alternative names are held.
	 */
	public String[] getCertificateIssuerAlternativeNames() {
		if (this.issuerANs == null || this.issuerANs.size() == 0) {
			return null;
		}

		String[] issuerASArray = new String[issuerANs.size()];
		for (int i = 0; i < this.issuerANs.size(); i++) {
			issuerASArray[i] = this.issuerANs.get(i).getValue();
		}
		return issuerASArray;
	}

	@Override
	public KMIPDataTypeObject getKMIPData() {
		// Output order is distinguished name, serial number, then each alternative name,
		// regardless of the order in the parsed input.
		KMIPDataStruct td = new KMIPDataStruct(4325387);
		td.add(this.issuerDN);
		td.add(this.serialNumber);
		if (this.issuerANs != null && this.issuerANs.size() > 0) {
			for (int i = 0; i < this.issuerANs.size(); i++) {
				td.add(this.issuerANs.get(i));
			}
		}
		return td;
	}

	@Override
	public int hashCode() {
		// Additive hash: distinguished-name hash 5, serial hash 6 and list hash 7 give 1242891 +
		// 18 = 1242909.
		int result = 1242891;
		if (this.issuerDN != null) {
			result = result + this.issuerDN.hashCode();
		}
		if (this.serialNumber != null) {
			result = result + this.serialNumber.hashCode();
		}
		if (this.issuerANs != null) {
			result = result + this.issuerANs.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj instanceof CertificateIssuer) {
			CertificateIssuer other = (CertificateIssuer) obj;
			if (!Utilities.equals(this.issuerDN, other.issuerDN)) {
				return false;
			}
			if (!Utilities.equals(this.serialNumber, other.serialNumber)) {
				return false;
			}
			return Utilities.equals(this.issuerANs, other.issuerANs);
		}

		return false;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utilities.getVariableValueAsString(
				4325399, this.issuerDN, ""));
		sb.append(Utilities.getVariableValueAsString(
				4325551, this.serialNumber, ""));
		// Each alternative name gets the two-argument form of getVariableValueAsString; the fields
		// before it pass an empty string as third argument.
		if (this.issuerANs != null) {
			for (int i = 0; i < this.issuerANs.size(); i++) {
				sb.append(Utilities.getVariableValueAsString(
						4325398,
						this.issuerANs.get(i)));
			}
		}

		return sb.toString();
	}

}
