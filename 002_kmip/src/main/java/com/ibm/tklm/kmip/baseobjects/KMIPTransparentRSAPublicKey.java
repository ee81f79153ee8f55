/*
 * Holds an RSA public key in transparent form as two tagged big-integer fields, the modulus and
 * the public exponent. A key is built either from BigInteger values or by walking a parsed
 * structure's children and routing each child to a field by its tag. getKMIPDataTypeObject packs
 * both fields back into one structure for encoding. checkParsed is the step that requires both
 * fields to be set, because neither constructor checks this.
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

public class KMIPTransparentRSAPublicKey extends KMIPTransparentKeyMaterial {
	private static Logger logger = Logger.getLogger(KMIPTransparentRSAPublicKey.class.getName());

	// Must be present.
	private KMIPDataBigInteger modulus;

	// Must be present.
	private KMIPDataBigInteger publicExponent;

	protected KMIPTransparentRSAPublicKey() {
		super();
	}

	/**
	 * A null argument leaves its field null instead of failing, so a key built with a missing part
	 * is only rejected later by checkParsed.
	 */
	public KMIPTransparentRSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws KMIPException {
		super();

		if (modulus != null) {
			this.modulus = new KMIPDataBigInteger(4325458, modulus);
		}
		if (publicExponent != null) {
			this.publicExponent = new KMIPDataBigInteger(4325484, publicExponent);
		}
	}

	// Parse from the structure and cache it's fields.
	public KMIPTransparentRSAPublicKey(ParsingContext ctx, KMIPDataStruct parsed) throws KMIPException {
		super();

		// A null structure is rejected at once, but a structure whose child list is null or empty
		// yields a key with both fields unset.
		if (parsed == null) {
			throw new KMIPException(7,
					KMIPText.getErrorStructureIsNull(Utilities.getEnumerationAsString(4325442, getTransparentKeyType())));
		}

		// Extract the value from the structure.
		ArrayList<KMIPDataTypeObject> parsedValues = parsed.getValue();
		KMIPDataTypeObject parsedValue;
		int parsedLen = 0;
		int parsedCount = 0;

		if (parsedValues != null) {
			parsedLen = parsedValues.size();
		}

		// Children are visited in order; null entries are logged and skipped, so they neither fail
		// parsing nor fill either field.
		while (parsedCount < parsedLen) {
			// Extract the next parsed object.
			parsedValue = parsedValues.get(parsedCount++);

			if (parsedValue == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			// Extract the tag type and check for duplicates.
			int type = parsedValue.getTag();

			switch (type) {
			case 4325458:
				// The field is assigned only when writeValue approves given its current value, so
				// a repeated tag is settled there rather than simply overwriting.
				if (Utilities.writeValue(this.modulus, type)) {
					this.modulus = parsedValue.getDataBigInteger(type);
				}
				break;
			case 4325484:
				if (Utilities.writeValue(this.publicExponent, type)) {
					this.publicExponent = parsedValue.getDataBigInteger(type);
				}
				break;
			default:
				// Any other tag goes to the inherited handler, labelled with this key type's name
				// for its messages.
				handleUnrecognized(ctx, parsedValue, Utilities.getEnumerationAsString(4325442, getTransparentKeyType()));
				break;
			}
		}
	}

	@Override
	public int getTransparentKeyType() {
		return 11;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
		return 4;
	}

	/**
	 * Returns null rather than throwing when the field was never set, for example when a parsed
	 * structure had no modulus child.
	 */
	public BigInteger getModulus() {
		if (this.modulus == null) {
			return null;
		}
		return this.modulus.getBigInteger();
	}

	public BigInteger getPublicExponent() {
		if (this.publicExponent == null) {
			return null;
		}
		return this.publicExponent.getBigInteger();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct kmipTypeObject = new KMIPDataStruct(4325443);

		// The output order is fixed as modulus then exponent, whatever order the children arrived
		// in when parsed.
		kmipTypeObject.add(this.modulus);
		kmipTypeObject.add(this.publicExponent);

		return kmipTypeObject;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();

		out.append("KMIPTransparentRSAPublicKey");
		out.append(" { ");
		out.append(Utilities.getVariableValueAsString(4325458, this.modulus, ""));
		out.append(Utilities.getVariableValueAsString(4325484, this.publicExponent));

		out.append(" } ");

		return out.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		if ((modulus == null) || (publicExponent == null)) {
			throw new KMIPException(7,
					KMIPText.mustAllBeSpecified("KMIPText.FIELD_MODULUS", "KMIPText.FIELD_PUBLIC_EXPONENT"));
		}
	}
}
