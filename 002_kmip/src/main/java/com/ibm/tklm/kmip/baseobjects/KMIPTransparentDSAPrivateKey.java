/*
 * Holds the four big-integer components P, Q, G and X of a key as tagged values, built either from
 * BigInteger arguments or by walking the children of a parsed structure. Neither constructor
 * requires all four components, so checkParsed is the step that rejects an incomplete key.
 * getKMIPDataTypeObject writes the fields into a new structure in the fixed order P, Q, G, X,
 * whatever order they were parsed in. The getters unwrap the tagged values and return null for any
 * component never set.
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

public class KMIPTransparentDSAPrivateKey extends KMIPTransparentKeyMaterial {
	private static Logger logger = Logger.getLogger(KMIPTransparentDSAPrivateKey.class.getName());

	protected KMIPDataBigInteger valP;
	protected KMIPDataBigInteger valQ;
	protected KMIPDataBigInteger valG;
	protected KMIPDataBigInteger valX;

	/**
	 * Each non-null argument is wrapped with the same tag the parsing constructor matches on, so a
	 * key built here serializes like a parsed one. A null argument leaves its field null, and
	 * nothing here checks completeness.
	 */
	public KMIPTransparentDSAPrivateKey(BigInteger P, BigInteger Q, BigInteger G, BigInteger X) throws KMIPException {
		if (P != null) {
			valP = new KMIPDataBigInteger(4325470, P);
		}
		if (Q != null) {
			valQ = new KMIPDataBigInteger(4325489, Q);
		}
		if (G != null) {
			valG = new KMIPDataBigInteger(4325431, G);
		}
		if (X != null) {
			valX = new KMIPDataBigInteger(4325535, X);
		}
	}

	public KMIPTransparentDSAPrivateKey(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		super();
		if (struct == null) {
			String message = KMIPText.getErrorStructureIsNull(Utilities.getEnumerationAsString(4325442,
					getTransparentKeyType()));
			throw new KMIPException(7, message);
		}

		// If the struct's value list is null, endi stays 0 and the loop never runs, so every field
		// stays null until checkParsed rejects it.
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
			// Children are matched by tag, not position. For example, children P, null, Q and one
			// with an unknown tag set valP and valQ, log the null entry, pass the unknown child to
			// handleUnrecognized, and leave G and X null. A repeated tag replaces the field only
			// when Utilities.writeValue returns true for the current value.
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
			case 4325535:
				if (Utilities.writeValue(valX, tag)) {
					valX = parsed.getDataBigInteger(tag);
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
		return 8;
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

	public BigInteger getX() {
		if (valX == null) {
			return null;
		}
		return valX.getBigInteger();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct dataStruct = new KMIPDataStruct(4325443);
		dataStruct.add(valP);
		dataStruct.add(valQ);
		dataStruct.add(valG);
		dataStruct.add(valX);
		return dataStruct;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentDSAPrivateKey");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325470, valP, ""));
		sb.append(Utilities.getVariableValueAsString(4325489, valQ));
		sb.append(Utilities.getVariableValueAsString(4325431, valG));
		sb.append(Utilities.getVariableValueAsString(4325535, valX));
		sb.append(" } ");
		return (sb.toString());
	}

	/**
	 * Call this after either constructor. A single missing component is enough to throw with code
	 * 7, the same code used for a null input structure.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		if (valP == null || valQ == null || valG == null || valX == null) {
			String message = KMIPText.mustAllBeSpecified("P", "Q", "G", "X");
			throw new KMIPException(7, message);
		}
	}

}
