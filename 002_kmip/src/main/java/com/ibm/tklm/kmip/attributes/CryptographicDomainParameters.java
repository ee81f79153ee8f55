/*
 * Carries two optional numeric domain parameters: an integer under tag 4325491 and an enumeration
 * value under tag 4325493. Either constructor may leave both unset, and checkAllFields accepts
 * that. Parsing picks the children by tag behind a Utilities.writeValue guard. getKMIPData returns
 * them in a structure tagged 4325387, and equals compares the numbers read through the getters
 * rather than the wrapper objects.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CryptographicDomainParameters extends KMIPAttributeValue {
	private static Logger logger = Logger.getLogger(CryptographicDomainParameters.class
			.getName());

	private KMIPDataInteger qLength;
	private KMIPDataEnumeration recommendedCurve;

	/**
	 * Integer parameters let null mean absent; a non-null value is unboxed into the wrapper.
	 */
	public CryptographicDomainParameters(Integer qlength, Integer curve) {
		if (qlength != null) {
			this.qLength = new KMIPDataInteger(4325491, qlength.intValue()); 
		}
		if (curve != null) {
			this.recommendedCurve = new KMIPDataEnumeration(4325493, curve.intValue()); 
		}
	}

	/**
	 * Parse a provided CRYPTOGRAPHIC_DOMAIN_PARAMETERS structure
	 */
	public CryptographicDomainParameters(ParsingContext pCtx,
			KMIPDataStruct struct) throws KMIPException {
		logger.debug(Messages.getString("CryptographicDomainParameters.0"));

		ArrayList<KMIPDataTypeObject> values = struct.getValue();

		int size;
		if (values != null && (size = values.size()) > 0) {
			// The index moves inside get(i++), so continue on a null child still progresses.
			for (int i = 0; i < size;) {
				KMIPDataTypeObject element = values.get(i++);
				if (element == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				int tag = element.getTag();
				switch (tag) {
				case 4325491:
					if (Utilities.writeValue(this.qLength, tag)) {
						this.qLength = element.getDataInteger(tag);
					}
					break;
				case 4325493:
					if (Utilities.writeValue(this.recommendedCurve, tag)) {
						// The curve is read with getDataEnum and the length with getDataInteger,
						// so each child is taken as its own data type.
						this.recommendedCurve = element.getDataEnum(tag);
					}
					break;
				default:
					// Other tags go to handleUnrecognized under this structure's tag 4325417.
					handleUnrecognized(pCtx,
							4325417, element);
					break;
				}
			}
		}
	}

	/**
	 * Both fields are optional here, so this check never throws.
	 */
	@Override
	public void checkAllFields() throws KMIPException {
	
	}

	public Integer getQLength() {
		if (this.qLength != null) {
			return this.qLength.getValue();
		}
		return null;
	}

	public Integer getRecommendedCurve() {
		if (this.recommendedCurve != null) {
			return this.recommendedCurve.getValue();
		}
		return null;
	}

	@Override
	public KMIPDataStruct getKMIPData() {
		KMIPDataStruct td = new KMIPDataStruct(4325387);
		td.add(this.qLength);
		td.add(this.recommendedCurve);

		return td;
	}

	@Override
	public int hashCode() {
		// Adds each present field's wrapper hash to 7543127.
		int result = 7543127;
		if (this.qLength != null) {
			result += this.qLength.hashCode();
		}
		if (this.recommendedCurve != null) {
			result += this.recommendedCurve.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj instanceof CryptographicDomainParameters) {
			CryptographicDomainParameters other = (CryptographicDomainParameters) obj;

			// Null-aware value comparison: both absent counts as equal, one absent as unequal,
			// otherwise the int values must match. For example, 256 and 256 are equal even when
			// held in different wrapper objects.
			if (this.qLength == null) {

				if (other.getQLength() != null) {
					return false;
				}
			} else if (other.getQLength() == null
					|| this.qLength.getValue() != other.getQLength()
					.intValue()) {
				return false;
			}

			if (this.recommendedCurve == null) {

				return other.getRecommendedCurve() == null;
			}
			return other.getRecommendedCurve() != null
					&& this.recommendedCurve.getValue() == other.getRecommendedCurve().intValue();
		}
		
		return false;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		// Unlike the other attributes, wraps the fields in " - ", a label from Messages and
		// braces, giving " - <label> { <length text><curve text> } ".
		sb.append(" - ");
		sb.append(Messages.getString("CryptographicDomainParameters.1"));
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325491, this.qLength, ""));
		sb.append(Utilities.getVariableValueAsString(4325493, this.recommendedCurve));
		sb.append(" } ");

		return sb.toString();
	}

}
