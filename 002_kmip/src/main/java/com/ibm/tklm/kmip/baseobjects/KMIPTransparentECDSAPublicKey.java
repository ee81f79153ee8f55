/*
 * Holds key material made of two tagged fields, a recommended curve number and a Q octet string,
 * and converts it to and from the KMIP structure form. An instance is built either from plain
 * values or from a parsed KMIPDataStruct whose items are matched by tag. getKMIPDataTypeObject
 * writes both fields back into a new struct. Neither constructor checks for missing fields;
 * checkParsed rejects an incomplete object afterwards.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPTransparentECDSAPublicKey extends KMIPTransparentKeyMaterial {
	private static Logger logger = Logger.getLogger(KMIPTransparentECDSAPublicKey.class.getName());

	/**
	 * A null field means the value was never supplied, and the matching getter then returns null.
	 */
	private KMIPDataBigInteger recommendedCurve; /* 4325493 */
	private KMIPDataOctetString valQString; /* 4325490 */

	/**
	 * A null argument leaves its field null instead of failing.
	 */
	public KMIPTransparentECDSAPublicKey(BigInteger recommendedCurve, byte[] qString) throws KMIPException {
		if (recommendedCurve != null)
			this.recommendedCurve = new KMIPDataBigInteger(4325493, recommendedCurve);
		if (qString != null)
			this.valQString = new KMIPDataOctetString(4325490, qString);
	}

	/**
	 * Items are read in list order, and each known tag fills its field. A null list gives an
	 * object with both fields null, and null items are logged at debug level and skipped.
	 */
	public KMIPTransparentECDSAPublicKey(ParsingContext ctx, KMIPDataStruct struct) throws KMIPException {
		int pos;
		int size;
		if (struct == null) {
			String errorStruct = Utilities.getEnumerationAsString(4325442, getTransparentKeyType());
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull(errorStruct));
		}

		ArrayList<KMIPDataTypeObject> list = struct.getValue();
		pos = 0;
		size = 0;
		if (list != null) {
			size = list.size();
		}
		while (pos < size) {
			KMIPDataTypeObject item = list.get(pos++);
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int k = item.getTag();
			switch (k) {
			case 4325493: {
				// The field is replaced only when Utilities.writeValue returns true for its
				// current value, so that call decides what a repeated tag does.
				if (Utilities.writeValue(recommendedCurve, k)) {
					recommendedCurve = item.getDataBigInteger(k);
				}
				break;
			}
			case 4325490: {
				if (Utilities.writeValue(valQString, k)) {
					valQString = item.getDataOctetString(k);
				}
				break;
			}
			default: {
				String errorStruct = Utilities.getEnumerationAsString(4325442, getTransparentKeyType());
				// Any other tag goes to handleUnrecognized, and the error text names this key
				// type.
				handleUnrecognized(ctx, item, errorStruct);
			}
			}
		}
	}

	/**
	 * This value matches case 15 in KMIPTransparentKeyMaterial.parse, which is where this class is
	 * chosen.
	 */
	public int getTransparentKeyType() {
		return 15;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
		return 6;
	}

	public BigInteger getRecommendedCurve() {
		if (recommendedCurve == null) {
			return null;
		}
		return recommendedCurve.getBigInteger();
	}

	public byte[] getQString() {
		if (valQString == null) {
			return null;
		}
		return valQString.getValue();
	}
	
	
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct struc = new KMIPDataStruct(4325443);

		struc.add(recommendedCurve);
		struc.add(valQString);

		return struc;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentECDSAPublicKey").append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325493, recommendedCurve, ""));
		sb.append(Utilities.getVariableValueAsString(4325490, valQString));
		sb.append(" } ");

		return sb.toString();
	}

	/**
	 * Both fields are required, and a missing one raises code 7; checkInput turns that into an
	 * IllegalArgumentException.
	 */
	public void checkParsed() throws KMIPException {
		if (recommendedCurve == null || valQString == null) {
			throw new KMIPException(7, KMIPText.mustAllBeSpecified(
					"KMIPText.FIELD_RECOMMENDED_CURVE", "QString"));
		}
	}
}
