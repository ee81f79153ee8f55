/*
 * Carries P, Q, G and Y as tagged big integers, filled from caller-supplied BigIntegers or from
 * the children of a parsed structure matched by tag. It uses the same tags for P, Q and G as the
 * DSA private-key class in this package but stores Y under its own tag. Fields may be null after
 * either constructor, so checkParsed must pass before they can be relied on. getKMIPDataTypeObject
 * adds whatever the fields hold, in the order P, Q, G, Y.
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

public class KMIPTransparentDSAPublicKey extends KMIPTransparentKeyMaterial {
	private static Logger logger = Logger.getLogger(KMIPTransparentDSAPublicKey.class.getName());

	private KMIPDataBigInteger valP;
	private KMIPDataBigInteger valQ;
	private KMIPDataBigInteger valG;
	private KMIPDataBigInteger valY;

	/**
	 * Null arguments are skipped rather than rejected, so a partially filled key can be built
	 * here; it only fails later, in checkParsed.
	 */
	public KMIPTransparentDSAPublicKey(BigInteger p, BigInteger q, BigInteger g, BigInteger y) throws KMIPException {
		if (p != null) {
			valP = new KMIPDataBigInteger(4325470, p);
		}
		if (q != null) {
			valQ = new KMIPDataBigInteger(4325489, q);
		}
		if (g != null) {
			valG = new KMIPDataBigInteger(4325431, g);
		}
		if (y != null) {
			valY = new KMIPDataBigInteger(4325536, y);
		}
	}

	public KMIPTransparentDSAPublicKey(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		super();
		if (struct == null) {
			String message = KMIPText.getErrorStructureIsNull(Utilities.getEnumerationAsString(4325442,
					getTransparentKeyType()));
			throw new KMIPException(7, message);
		}
		// A null list gives zero iterations, and null entries are logged at debug level and
		// skipped, so neither raises an error here.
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
			// Any tag other than the four known ones goes to the inherited handleUnrecognized,
			// along with this key type's enumeration text. Utilities.writeValue decides whether a
			// second child with a known tag overrides the first.
			switch (tag) {
			case 4325470:
				if (Utilities.writeValue(valP, tag)) {
					valP = parsed.getDataBigInteger(tag);
				}
				break;
			case 4325489:
				if (Utilities.writeValue(valQ, tag)) {
					valQ = parsed.getDataBigInteger(tag);
				}
				break;
			case 4325431:
				if (Utilities.writeValue(valG, tag)) {
					valG = parsed.getDataBigInteger(tag);
				}
				break;
			case 4325536:
				if (Utilities.writeValue(valY, tag)) {
					valY = parsed.getDataBigInteger(tag);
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
	 * The parsing constructor calls this before any field is set, to label its error and
	 * unrecognized-tag messages, so it returns a constant and must not read fields.
	 */
	@Override
	public int getTransparentKeyType() {
		return 9;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
		return 5;
	}

	public BigInteger getP() {
		if (valP == null) {
			return null;
		}
		return valP.getBigInteger();
	}

	public BigInteger getQ() {
		if (valQ == null) {
			return null;
		}
		return valQ.getBigInteger();
	}

	public BigInteger getG() {
		if (valG == null) {
			return null;
		}
		return valG.getBigInteger();
	}

	/**
	 * Like the other getters, this returns null instead of throwing when the component was never
	 * supplied.
	 */
	public BigInteger getY() {
		if (valY == null) {
			return null;
		}
		return valY.getBigInteger();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct dataStruct = new KMIPDataStruct(4325443);
		dataStruct.add(valP);
		dataStruct.add(valQ);
		dataStruct.add(valG);
		dataStruct.add(valY);
		return dataStruct;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentDSAPublicKey");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325470, valP, ""));
		sb.append(Utilities.getVariableValueAsString(4325489, valQ));
		sb.append(Utilities.getVariableValueAsString(4325431, valG));
		sb.append(Utilities.getVariableValueAsString(4325536, valY));
		sb.append(" } ");
		return (sb.toString());
	}

	/**
	 * Throws with code 7 unless all four fields are set.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		if (valP == null || valQ == null || valG == null || valY == null) {
			String message = KMIPText.mustAllBeSpecified("P", "Q", "G", "Y");
			throw new KMIPException(7, message);
		}
	}
}
