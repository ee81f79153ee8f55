/*
 * Represents an elliptic-curve public key as a recommended-curve big integer plus Q. Q is kept as
 * raw bytes in an octet string, unlike the big-integer components of the other key classes here.
 * Fields are filled by the direct constructor or by matching a parsed structure's children by tag.
 * checkParsed then demands both, and getKMIPDataTypeObject emits the curve before Q.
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

public class KMIPTransparentECDHPublicKey extends KMIPTransparentKeyMaterial {
	private static Logger logger = Logger.getLogger(KMIPTransparentECDHPublicKey.class.getName());

	private KMIPDataBigInteger recommendedCurve;
	private KMIPDataOctetString valQString;

	/**
	 * A null curve or a null array leaves that field unset instead of failing; completeness is
	 * only enforced by checkParsed.
	 */
	public KMIPTransparentECDHPublicKey(BigInteger recommendedCurve, byte[] QString) throws KMIPException {
		if (recommendedCurve != null) {
			this.recommendedCurve = new KMIPDataBigInteger(4325493, recommendedCurve);
		}
		if (QString != null) {
			this.valQString = new KMIPDataOctetString(4325490, QString);
		}
	}

	public KMIPTransparentECDHPublicKey(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		super();
		if (struct == null) {
			String message = KMIPText.getErrorStructureIsNull(Utilities.getEnumerationAsString(4325442,
					getTransparentKeyType()));
			throw new KMIPException(7, message);
		}
		// A null value list yields no iterations and null children are logged and skipped, so an
		// empty structure produces a key with both fields null.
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
			switch (tag) {
			case 4325493:
				if (Utilities.writeValue(recommendedCurve, tag)) {
					recommendedCurve = parsed.getDataBigInteger(tag);
				}
				break;
			// Unlike the curve, Q is read through getDataOctetString. This matches the
			// octet-string type used by the direct constructor and by getQString.
			case 4325490:
				if (Utilities.writeValue(valQString, tag)) {
					valQString = parsed.getDataOctetString(tag);
				}
				break;
			default:
				handleUnrecognized(context, parsed, Utilities.getEnumerationAsString(4325442,
						getTransparentKeyType()));
				break;
			}
		}

	}

	@Override
	public int getTransparentKeyType() {
		return 17;
	}

	/**
	 * Returns algorithm value 14, the same as the ECDH private-key class, so only the key type
	 * value tells the two apart.
	 */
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

	/**
	 * Returns the bytes held by the octet string, or null when Q was never set.
	 */
	public byte[] getQString() {
		if (valQString == null) {
			return null;
		}
		return valQString.getValue();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct dataStruct = new KMIPDataStruct(4325443);
		dataStruct.add(recommendedCurve);
		dataStruct.add(valQString);
		return dataStruct;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentECDHPublicKey");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325493, recommendedCurve, ""));
		sb.append(Utilities.getVariableValueAsString(4325490, valQString));
		sb.append(" } ");
		return (sb.toString());
	}

	/**
	 * Throws with code 7 when either the curve or Q is missing, whichever constructor built the
	 * object.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		if (recommendedCurve == null || valQString == null) {
			String message = KMIPText.mustAllBeSpecified("KMIPText.FIELD_RECOMMENDED_CURVE", "QString");
			throw new KMIPException(7, message);
		}
	}

}
