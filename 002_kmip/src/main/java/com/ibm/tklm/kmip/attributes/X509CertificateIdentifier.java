/*
 * Holds an X.509 certificate identifier as two byte-string fields, an issuer distinguished name
 * and a certificate serial number, each under its own tag. The first constructor wraps its
 * non-null arrays, and its first argument fills the issuer field. The parsing constructor stores
 * each recognized child only when Utilities.writeValue accepts it. checkAllFields requires both
 * fields, and getKMIPData writes issuer then serial number under tag 4325387. equals and hashCode
 * compare just those two fields.
 */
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

public class X509CertificateIdentifier extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(X509CertificateIdentifier.class.getName());
	
	/**
	 * Both fields stay null until set, and the getters then return null rather than an array.
	 */
	protected KMIPDataOctetString issuerDN = null;	
	protected KMIPDataOctetString certSerialNumber = null;
	
	public X509CertificateIdentifier(byte[] subjectDN, byte[] certificateSerialNumber) throws KMIPException {
	
		if (subjectDN != null) {
			this.issuerDN = new KMIPDataOctetString(4325554, subjectDN);
		}
		
		if(certificateSerialNumber != null) {
			this.certSerialNumber = new KMIPDataOctetString(4325551, certificateSerialNumber);
		}
	}

	@SuppressWarnings("unchecked")
	public X509CertificateIdentifier(ParsingContext context, KMIPDataStruct data) throws KMIPException {
		
		logger.debug("Parsing X.509 Certificate Identifier attribute"); //$NON-NLS-1$

		ArrayList<KMIPDataTypeObject> values = data.getValue();
		int size;
		if (values != null && (size = values.size()) > 0) {
			for(int ii = 0; ii < size; ++ii) {
				KMIPDataTypeObject value = values.get(ii);
				
				if(value == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				
				int tag = value.getTag();
				
				// Child order in the input does not matter, since each child is matched by its
				// tag.
				switch(tag) {					
					case 4325551:
						// When writeValue declines, the child is skipped and the current value is
						// kept.
						if(Utilities.writeValue(certSerialNumber, tag)) {
							certSerialNumber = value.getDataOctetString(tag);
						}
						break;
						
					case 4325554:
						if(Utilities.writeValue(issuerDN, tag)) {
							issuerDN = value.getDataOctetString(tag);
						}
						break;
	
					default:
						// Report parsing error for invalid tag value
						this.handleUnrecognized(context, 4325557, value);
						break;					
				}				
			}
		}
	}

	@Override
	public void checkAllFields() throws KMIPException {
		// The issuer is checked first; the field names here are literal strings passed to KMIPText
		// rather than lookup keys.
		if (issuerDN == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("Issuer Distinguished Name")); //$NON-NLS-1$
		}
		
		if (certSerialNumber == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("Certificate Serial Number")); //$NON-NLS-1$
		}		
	}

	public byte[] getIssuerDistringuishedName() {
		byte[] result = null;
		
		if(issuerDN != null) {
			result = issuerDN.getValue();
		}
		
		return result;
	}
	
	public byte[] getCertificateSerialNumber() {
		byte[] result = null;
		
		if(certSerialNumber != null) {
			result = certSerialNumber.getValue();
		}
		
		return result;
	}
	
	@Override
	public KMIPDataTypeObject getKMIPData() {
		
		KMIPDataStruct data = new KMIPDataStruct(4325387);
		data.add(issuerDN);
		data.add(certSerialNumber);
		
		return data;
	}	

	
	public int hashCode() {
		// A fixed seed plus the hash of each present field, so a missing field adds nothing;
		// equals compares the same two fields.
		int hash = 5432851;

		if (issuerDN != null) {
			hash += issuerDN.hashCode();
		}

		if (certSerialNumber != null) {
			hash += certSerialNumber.hashCode();
		}

		return hash;
	}
	
	public boolean equals(Object other) {
		boolean result = false;

		if (other == null) {
			return false;
		}

		if (other instanceof X509CertificateIdentifier) {
			X509CertificateIdentifier thatData = (X509CertificateIdentifier) other;

			// The issuer is compared first and a mismatch returns at once; an object of another
			// type gives false.
			result = Utilities.equals(this.issuerDN, thatData.issuerDN);

			if (!result) {
				return result;
			}

			result = Utilities.equals(this.certSerialNumber, thatData.certSerialNumber);
		}

		return result;		
	}

	public String toOnelineString() {
		
		StringBuilder sb = new StringBuilder();
		// No label or braces are added, unlike the other attributes: only the two field strings,
		// issuer first.
		sb.append(Utilities.getVariableValueAsString(4325554, issuerDN, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325551, certSerialNumber));
		
		return sb.toString();
	}
}
