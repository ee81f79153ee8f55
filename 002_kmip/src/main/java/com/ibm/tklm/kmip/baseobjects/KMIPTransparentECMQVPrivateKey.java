/*
 * Holds key material made of two big-integer fields, a recommended curve number and D, and
 * converts it to and from the KMIP structure form. It is filled either from plain values or by
 * walking a parsed KMIPDataStruct and matching each item's tag. getKMIPDataTypeObject writes both
 * fields back. checkParsed, not the constructors, rejects an object with either field missing.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPTransparentECMQVPrivateKey extends KMIPTransparentKeyMaterial {
	private static Logger logger = Logger.getLogger(KMIPTransparentECMQVPrivateKey.class.getName());
	/**
	 * The fields are protected, so subclasses can read or set them directly; null means absent,
	 * and the getters then return null.
	 */
	protected KMIPDataBigInteger recommendedCurve; /* 4325493 */
	protected KMIPDataBigInteger valD; /* 4325422 */

	/**
	 * A null argument leaves its field null; nothing is rejected until checkParsed runs.
	 */
	public KMIPTransparentECMQVPrivateKey(BigInteger recommendedCurve, BigInteger d) throws KMIPException {
		if (recommendedCurve != null) {
			this.recommendedCurve = new KMIPDataBigInteger(4325493, recommendedCurve);
		}
		if (d != null)
			this.valD = new KMIPDataBigInteger(4325422, d);
	}

	/**
	 * A null item list gives an object with both fields null. Null items are logged at debug level
	 * and skipped.
	 */
	public KMIPTransparentECMQVPrivateKey(ParsingContext ctx, KMIPDataStruct struct) throws KMIPException {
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
				// The value is stored only if Utilities.writeValue returns true for the field's
				// current value, so that call decides what a repeated tag does.
				if (Utilities.writeValue(recommendedCurve, k)) {
					recommendedCurve = item.getDataBigInteger(k);
				}
				break;
			}
			case 4325422: {
				if (Utilities.writeValue(valD, k)) {
					valD = item.getDataBigInteger(k);
				}
				break;
			}
			default: {
				String errorStruct = Utilities.getEnumerationAsString(4325442, getTransparentKeyType());
				// Unknown tags are handed to handleUnrecognized with this key type's name for the
				// message.
				handleUnrecognized(ctx, item, errorStruct);
			}
			}
		}
	}

	/**
	 * This value matches case 18 in KMIPTransparentKeyMaterial.parse.
	 */
	public int getTransparentKeyType() {
		return 18;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
		return 15;
	}

	public BigInteger getRecommendedCurve() {
		if (recommendedCurve == null) {
			return null;
		}
		return recommendedCurve.getBigInteger();
	}

	public BigInteger getD() {
		if (valD == null) {
			return null;
		}
		return valD.getBigInteger();
	}
	
	
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct struc = new KMIPDataStruct(4325443);

		struc.add(recommendedCurve);
		struc.add(valD);

		return struc;
	}
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentECMQVPrivateKey").append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325493, recommendedCurve, ""));
		sb.append(Utilities.getVariableValueAsString(4325422, valD));
		sb.append(" } ");

		return sb.toString();
	}

	/**
	 * Raises code 7 unless both the curve and D are present.
	 */
	public void checkParsed() throws KMIPException {
		if (recommendedCurve == null || valD == null) {
			throw new KMIPException(7, KMIPText.mustAllBeSpecified(
					"KMIPText.FIELD_RECOMMENDED_CURVE", "D"));
		}
	}
}
