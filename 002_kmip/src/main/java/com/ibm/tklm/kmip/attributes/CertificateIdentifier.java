/*
 * Represents a certificate reference built from a required issuer and an optional serial number,
 * both text-string elements. The parsing constructor walks the structure's children and picks
 * fields by tag, while the string constructor wraps non-null arguments. checkAllFields enforces
 * the issuer afterwards, and getKMIPData emits issuer then serial number in a new structure tagged
 * 4325387.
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

public class CertificateIdentifier extends KMIPAttributeValue {
	private static Logger logger = Logger.getLogger(CertificateIdentifier.class
			.getName());

	private KMIPDataTextString issuer; // is required
	private KMIPDataTextString serialNumber;

	/**
	 * Null arguments leave the matching field unset; a missing issuer is reported only later, by
	 * checkAllFields.
	 */
	public CertificateIdentifier(String issuer, String serialNumber)
			throws KMIPException {
		if (issuer != null) {
			this.issuer = new KMIPDataTextString(4325435, issuer);
		}
		if (serialNumber != null) {
			this.serialNumber = new KMIPDataTextString(4325511, serialNumber);
		}
	}

	/**
	 * Parse a provided CERTIFICATE_IDENTIFIER structure
	 */
	public CertificateIdentifier(ParsingContext pCtx, KMIPDataStruct struct)
			throws KMIPException {
		logger.debug(Messages.getString("CertificateIdentifier.0"));

		ArrayList<KMIPDataTypeObject> values = struct.getValue();

		int size;
		if (values != null && (size = values.size()) > 0) {
			// Because i++ happens in the get call, skipping a null child with continue cannot
			// stall the loop.
			for (int i = 0; i < size;) {
				KMIPDataTypeObject element = values.get(i++);
				if (element == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				int tag = element.getTag();
				switch (tag) {
				case 4325435:
					// Assignment is gated by Utilities.writeValue on the current value, which
					// decides what a second issuer element does.
					if (Utilities.writeValue(this.issuer, tag)) {
						this.issuer = element
								.getDataTextString(tag);
					}
					break;
				case 4325511:
					if (Utilities.writeValue(this.serialNumber, tag)) {
						this.serialNumber = element
								.getDataTextString(tag);
					}
					break;
				default:
					// Children with any other tag are handed to handleUnrecognized under this
					// structure's tag 4325396.
					handleUnrecognized(pCtx, 4325396, element);
					break;
				}
			}
		}
	}

	@Override
	public void checkAllFields() throws KMIPException {
		if (this.issuer == null) {
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_ISSUER")); //$NON-NLS-1$			
		}
	}

	public String getIssuer() {
		if (this.issuer != null) {
			return this.issuer.getValue();		
		}
		return null;
	}

	public String getSerialNumber() {
		if (this.serialNumber != null) {
			return this.serialNumber.getValue();		
		}
		return null;
	}

	@Override
	public KMIPDataTypeObject getKMIPData() {
		// Issuer is always added before serial number, whatever order the parsed children arrived
		// in.
		KMIPDataStruct td = new KMIPDataStruct(4325387);
		td.add(this.issuer);
		td.add(this.serialNumber);

		return td;
	}

	@Override
	public int hashCode() {
		// Sums the field hashes onto 5428917, so swapping the two values gives the same hash. For
		// example, hashes 10 and 20 give 5428947 either way, but equals still tells the two
		// objects apart.
		int result = 5428917;
		if (this.issuer != null) {
			result += this.issuer.hashCode();
		}
		if (this.serialNumber != null) {
			result += this.serialNumber.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj instanceof CertificateIdentifier) {
			CertificateIdentifier other = (CertificateIdentifier) obj;
			if (!Utilities.equals(this.issuer,
					other.issuer)) {
				return false;
			}
			return Utilities.equals(this.serialNumber,
					other.serialNumber);
		}

		return false;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utilities.getVariableValueAsString(
				4325435, this.issuer, ""));
		sb.append(Utilities.getVariableValueAsString(4325511,
				this.serialNumber));

		return sb.toString();
	}


}
