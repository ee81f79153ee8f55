/*
 * Holds RSA-style private key material as up to eight optional big-integer components and converts
 * it to and from the KMIP structure form. Values come in through setFields or from a parsed
 * KMIPDataStruct, where each item is routed by its tag to one field. getKMIPDataTypeObject emits
 * the components in a fixed order. toString shows only the components that are present.
 * checkParsed accepts several combinations of components but always requires the modulus.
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

public class KMIPTransparentRSAPrivateKey extends KMIPTransparentKeyMaterial {
	private static Logger logger = Logger.getLogger(KMIPTransparentRSAPrivateKey.class.getName());

	/**
	 * Each component keeps its own tag, and any of them may be null; a null field makes its getter
	 * return null.
	 */
	private KMIPDataBigInteger modulus; 				/* 4325458 */
	private KMIPDataBigInteger privateExponent; 		/* 4325475 */
	private KMIPDataBigInteger publicExponent; 			/* 4325484 */
	private KMIPDataBigInteger valP; 					/* 4325470 */
	private KMIPDataBigInteger valQ; 					/* 4325489 */
	private KMIPDataBigInteger primeExponentP; 			/* 4325472 */
	private KMIPDataBigInteger primeExponentQ; 			/* 4325473 */
	private KMIPDataBigInteger CRTCoefficient; 			/* 4325415 */

	/**
	 * Leaves every field null so that a subclass can fill them later through setFields.
	 */
	protected KMIPTransparentRSAPrivateKey() {
		// Empty constructor for subclasses
	}

	/**
	 * This constructor only delegates to setFields, so null arguments are allowed here and are
	 * caught only by checkParsed.
	 */
	public KMIPTransparentRSAPrivateKey(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger p, BigInteger q,
			BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger CRTCoefficient) throws KMIPException {
		setFields(modulus, privateExponent, publicExponent, p, q, primeExponentP, primeExponentQ, CRTCoefficient);
	}

	/**
	 * Items are read in list order and matched by tag. A null list leaves every field null, and
	 * null items are logged at debug level and skipped. The switch cases run in ascending tag
	 * order, which differs from the field order used when writing.
	 */
	public KMIPTransparentRSAPrivateKey(ParsingContext ctx, KMIPDataStruct struct) throws KMIPException {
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
			case 4325415: {
				// Each case stores the item only when Utilities.writeValue returns true for the
				// field's current value; that call decides what a repeated tag does.
				if (Utilities.writeValue(CRTCoefficient, k)) {
					CRTCoefficient = item.getDataBigInteger(k);
				}
				break;
			}
			case 4325458: {
				if (Utilities.writeValue(modulus, k)) {
					modulus = item.getDataBigInteger(k);
				}
				break;
			}
			case 4325470: {
				if (Utilities.writeValue(valP, k)) {
					valP = item.getDataBigInteger(k);
				}
				break;
			}
			case 4325472: {
				if (Utilities.writeValue(primeExponentP, k)) {
					primeExponentP = item.getDataBigInteger(k);
				}
				break;
			}
			case 4325473: {
				if (Utilities.writeValue(primeExponentQ, k)) {
					primeExponentQ = item.getDataBigInteger(k);
				}
				break;
			}
			case 4325475: {
				if (Utilities.writeValue(privateExponent, k)) {
					privateExponent = item.getDataBigInteger(k);
				}
				break;
			}
			case 4325484: {
				if (Utilities.writeValue(publicExponent, k)) {
					publicExponent = item.getDataBigInteger(k);
				}
				break;
			}
			case 4325489: {
				if (Utilities.writeValue(valQ, k)) {
					valQ = item.getDataBigInteger(k);
				}
				break;
			}
			default: {
				String errorStruct = Utilities.getEnumerationAsString(4325442, getTransparentKeyType());
				// Any other tag goes to handleUnrecognized, so unknown fields are handled the way
				// KMIPConfig decides.
				handleUnrecognized(ctx, item, errorStruct);
			}
			}
		}
	}

	/**
	 * Each non-null argument is wrapped under its own tag. A null argument leaves the current
	 * field unchanged, so a second call overwrites only the components it is given.
	 */
	protected void setFields(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger p, BigInteger q, BigInteger primeExponentP,
			BigInteger primeExponentQ, BigInteger CRTCoefficient) throws KMIPException {
		if (modulus != null)
			this.modulus = new KMIPDataBigInteger(4325458, modulus);
		if (privateExponent != null)
			this.privateExponent = new KMIPDataBigInteger(4325475, privateExponent);
		if (publicExponent != null)
			this.publicExponent = new KMIPDataBigInteger(4325484, publicExponent);
		if (p != null)
			this.valP = new KMIPDataBigInteger(4325470, p);
		if (q != null)
			this.valQ = new KMIPDataBigInteger(4325489, q);
		if (primeExponentP != null)
			this.primeExponentP = new KMIPDataBigInteger(4325472, primeExponentP);
		if (primeExponentQ != null)
			this.primeExponentQ = new KMIPDataBigInteger(4325473, primeExponentQ);
		if (CRTCoefficient != null)
			this.CRTCoefficient = new KMIPDataBigInteger(4325415, CRTCoefficient);
	}

	/**
	 * This value matches case 10 in KMIPTransparentKeyMaterial.parse.
	 */
	public int getTransparentKeyType() {
		return 10;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
		return 4;
	}
	
	public BigInteger getModulus() {
		if (modulus == null) {
			return null;
		}
		return modulus.getBigInteger();
	}

	public BigInteger getPrivateExponent() {
		if (privateExponent == null) {
			return null;
		}
		return privateExponent.getBigInteger();
	}

	public BigInteger getPublicExponent() {
		if (publicExponent == null) {
			return null;
		}
		return publicExponent.getBigInteger();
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

	public BigInteger getPrimeExponentP() {
		if (primeExponentP == null) {
			return null;
		}
		return primeExponentP.getBigInteger();
	}

	public BigInteger getPrimeExponentQ() {
		if (primeExponentQ == null) {
			return null;
		}
		return primeExponentQ.getBigInteger();
	}

	public BigInteger getCRTCoefficient() {
		if (CRTCoefficient == null) {
			return null;
		}
		return CRTCoefficient.getBigInteger();
	}
	
	/**
	 * Writes the components in a fixed order, modulus first and CRT coefficient last, regardless
	 * of the order they were parsed in.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct struc = new KMIPDataStruct(4325443);

		struc.add(modulus);
		struc.add(privateExponent);
		struc.add(publicExponent);
		struc.add(valP);
		struc.add(valQ);
		struc.add(primeExponentP);
		struc.add(primeExponentQ);
		struc.add(CRTCoefficient);
		return struc;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentRSAPrivateKey").append(" { ");
		// The modulus is always printed, with an empty default when it is null, while each other
		// component is printed only when present.
		sb.append(Utilities.getVariableValueAsString(4325458, modulus, ""));
		if (privateExponent != null) {
			sb.append(Utilities.getVariableValueAsString(4325475, privateExponent));
		}
		if (publicExponent != null) {
			sb.append(Utilities.getVariableValueAsString(4325484, publicExponent));
		}
		if (valP != null) {
			sb.append(Utilities.getVariableValueAsString(4325470, valP));
		}
		if (valQ != null) {
			sb.append(Utilities.getVariableValueAsString(4325489, valQ));
		}
		if (primeExponentP != null) {
			sb.append(Utilities.getVariableValueAsString(4325472, primeExponentP));
		}
		if (primeExponentQ != null) {
			sb.append(Utilities.getVariableValueAsString(4325473, primeExponentQ));
		}
		if (CRTCoefficient != null) {
			sb.append(Utilities.getVariableValueAsString(4325415, CRTCoefficient));
		}
		sb.append(" } ");

		return sb.toString();
	}

	/**
	 * The modulus is required and raises code 7 when missing. Without a private exponent, the
	 * object still passes if both P and Q are present or if both prime exponents are present. For
	 * example, a modulus with P, a null Q and both prime exponents passes. A modulus with P only
	 * fails with code 4.
	 */
	public void checkParsed() throws KMIPException {
		if (modulus == null) {
			throw new KMIPException(7, KMIPText.mustBeSpecified("KMIPText.FIELD_MODULUS"));
		}
		if (privateExponent == null) {
			if (valP == null || valQ == null) {
				if (primeExponentP == null || primeExponentQ == null) {
					throw new KMIPException(4, Messages.getString("KMIPTransparentRSAPrivateKey.1"));
				}
			}
		}
	}
}
