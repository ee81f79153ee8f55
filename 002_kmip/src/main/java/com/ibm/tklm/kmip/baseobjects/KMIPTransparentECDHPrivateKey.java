/*
 * Represents an elliptic-curve private key as two tagged big integers: a recommended-curve value
 * and D. Fixed values from getTransparentKeyType and getCryptographicAlgorithm report which key
 * type and algorithm the material is. Values come in through the BigInteger constructor or through
 * the parsing constructor, which walks a structure's children by tag. Either way, checkParsed
 * validates the result, and getKMIPDataTypeObject writes it out with the curve first and D second.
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

public class KMIPTransparentECDHPrivateKey extends KMIPTransparentKeyMaterial {
	private static Logger logger = Logger.getLogger(KMIPTransparentECDHPrivateKey.class.getName());

	private KMIPDataBigInteger recommendedCurve;
	private KMIPDataBigInteger valD;

	/**
	 * The curve is stored as a big integer under its own tag, so callers pass its numeric value. A
	 * null for either argument leaves that field unset.
	 */
	public KMIPTransparentECDHPrivateKey(BigInteger recommendedCurve, BigInteger D) throws KMIPException {
		if (recommendedCurve != null) {
			this.recommendedCurve = new KMIPDataBigInteger(4325493, recommendedCurve);
		}
		if (D != null) {
			this.valD = new KMIPDataBigInteger(4325422, D);
		}
	}

	public KMIPTransparentECDHPrivateKey(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		super();
		if (struct == null) {
			String message = KMIPText.getErrorStructureIsNull(Utilities.getEnumerationAsString(4325442,
					getTransparentKeyType()));
			throw new KMIPException(7, message);
		}

		// With a null child list nothing is parsed and both fields stay null. A null child is only
		// logged and skipped.
		ArrayList<KMIPDataTypeObject> localList = struct.getValue();
		int i = 0;
		int endi = 0;
		if (localList != null) {
			endi = localList.size();
		}
		for (; i < endi; i++) {
			KMIPDataTypeObject parsed = localList.get(i);
			if (parsed == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = parsed.getTag();
			// Because matching is by tag, children in the order D then curve still fill both
			// fields. A third child with any other tag is passed to handleUnrecognized.
			switch (tag) {
			case 4325493:
				if (Utilities.writeValue(recommendedCurve, tag)) {
					recommendedCurve = parsed.getDataBigInteger(tag);
				}
				break;
			case 4325422:
				if (Utilities.writeValue(valD, tag)) {
					valD = parsed.getDataBigInteger(tag);
				}
				break;
			default:
				handleUnrecognized(context, parsed, Utilities.getEnumerationAsString(4325442,
						getTransparentKeyType()));
				break;
			}
		}

	}

	/**
	 * The parsing constructor calls this before any field is assigned, to build its messages, so
	 * it returns a constant.
	 */
	@Override
	public int getTransparentKeyType() {
		return 16;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
		return 14;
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

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct dataStruct = new KMIPDataStruct(4325443);
		dataStruct.add(recommendedCurve);
		dataStruct.add(valD);
		return dataStruct;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentECDHPrivateKey");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325493, recommendedCurve, ""));
		sb.append(Utilities.getVariableValueAsString(4325422, valD));
		sb.append(" } ");
		return (sb.toString());
	}

	/**
	 * Both values are required. A key built by the BigInteger constructor with a null argument
	 * fails here with code 7.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		if (recommendedCurve == null || valD == null) {
			String message = KMIPText.mustAllBeSpecified("KMIPText.FIELD_RECOMMENDED_CURVE", "D");
			throw new KMIPException(7, message);
		}
	}

}
