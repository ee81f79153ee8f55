/*
 * Holds four optional enumeration fields for cryptographic parameters and converts them between
 * plain Integer values and tagged KMIPDataEnumeration items. One constructor wraps Integers
 * supplied by the caller; the other walks the items of a parsed KMIPDataStruct and assigns each
 * one by its tag. getKMIPData packs the fields back into a new struct, and the getters unwrap them
 * to Integer or null. equals, hashCode and toOnelineString all read the same four fields, so a new
 * field must be added in each of these places.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CryptographicParameters extends KMIPAttributeValue {
	private static Logger logger = Logger
			.getLogger(CryptographicParameters.class.getName());


	/**
	 * Each field stays null when its value was not supplied or not found in the parsed structure,
	 * and the getters turn that null into a null Integer.
	 */
	private KMIPDataEnumeration blockCipherMode;

	private KMIPDataEnumeration paddingMethod;

	private KMIPDataEnumeration hashingAlgorithm;

	private KMIPDataEnumeration keyRoleType;

	public CryptographicParameters(Integer blockCipherMode,
			Integer paddingMethod, Integer hashingAlgorithm, Integer keyRoleType) {
		super();
		// A null argument leaves the field unset instead of creating an enumeration, so callers
		// pass null for any parameter they omit. The tag numbers here must match the ones the
		// parsing switch checks.
		if (blockCipherMode != null)
			this.blockCipherMode = new KMIPDataEnumeration(
					4325393, blockCipherMode);
		if (paddingMethod != null)
			this.paddingMethod = new KMIPDataEnumeration(
					4325471, paddingMethod);
		if (hashingAlgorithm != null)
			this.hashingAlgorithm = new KMIPDataEnumeration(
					4325432, hashingAlgorithm);
		if (keyRoleType != null)
			this.keyRoleType = new KMIPDataEnumeration(
					4325507, keyRoleType);
	}

	public CryptographicParameters(ParsingContext context,	KMIPDataStruct kmipDataTypeObject) throws KMIPException {
		super();
		logger.debug(Messages.getString("CryptographicParameters.0")); //$NON-NLS-1$
		ArrayList itemsList = kmipDataTypeObject.getValue();
		int l = 0;
		if (itemsList != null && (l = itemsList.size()) > 0) {
			KMIPDataTypeObject parsedObject;
			int itemTag = 0;
			// The index is advanced inside the get call, so the continue for a null entry still
			// moves on to the next item.
			for (int j = 0; j < l;) {
				parsedObject = (KMIPDataTypeObject) itemsList.get(j++);
				if (parsedObject == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				itemTag = parsedObject.getTag();
				// A matched tag replaces its field only when Utilities.writeValue returns true for
				// the field already held and that tag, so that call decides whether a repeated tag
				// overwrites an earlier value. Any tag outside the four goes to handleUnrecognized
				// with this attribute's parent tag.
				switch (itemTag) {
				case 4325393:
					if (Utilities.writeValue(this.blockCipherMode, itemTag)) {
						this.blockCipherMode = parsedObject.getDataEnum(itemTag);
					}
					break;
				case 4325432:
					if (Utilities.writeValue(this.hashingAlgorithm, itemTag))
						this.hashingAlgorithm = parsedObject.getDataEnum(itemTag);
					break;
				case 4325507:
					if (Utilities.writeValue(this.keyRoleType, itemTag)) 
						this.keyRoleType = parsedObject.getDataEnum(itemTag);
					break;
				case 4325471:
					if (Utilities.writeValue(this.paddingMethod, itemTag))
						this.paddingMethod = parsedObject.getDataEnum(itemTag);
					break;
				default:
					this.handleUnrecognized(context, 4325419, parsedObject);
				}
			}
		}
	}

	/**
	 * No field is required, so an instance with all four fields null passes without an exception.
	 */
	public void checkAllFields() throws KMIPException {
	}

	public Integer getBlockCipherMode() {
		return this.blockCipherMode != null ? this.blockCipherMode.getValue(): null;
	}

	public Integer getPaddingMethod() {
		return this.paddingMethod != null ? this.paddingMethod.getValue(): null;
	}

	public Integer getHashingAlgorithm() {
		return this.hashingAlgorithm != null ? this.hashingAlgorithm.getValue(): null;
	}

	public Integer getKeyRoleType() {
		return this.keyRoleType != null ? this.keyRoleType.getValue(): null;
	}

	@Override
	public KMIPDataStruct getKMIPData() {
		// Fields are always added in the fixed order block cipher mode, padding method, hashing
		// algorithm, key role type, whatever order they arrived in when parsed.
		KMIPDataStruct kmipDataTypeObject = new KMIPDataStruct(4325387);
		kmipDataTypeObject.add(this.blockCipherMode);
		kmipDataTypeObject.add(this.paddingMethod);
		kmipDataTypeObject.add(this.hashingAlgorithm);
		kmipDataTypeObject.add(this.keyRoleType);
		return kmipDataTypeObject;
	}

	@Override
	public int hashCode() {
		// Adds the hash codes of the set fields onto a fixed seed, so an instance with no fields
		// set hashes to 497547. Because addition does not depend on order, swapping values between
		// fields gives the same result.
		int hc = 497547;

		if (this.blockCipherMode != null)
			hc += this.blockCipherMode.hashCode();

		if (this.paddingMethod != null)
			hc += this.paddingMethod.hashCode();

		if (this.hashingAlgorithm != null)
			hc += this.hashingAlgorithm.hashCode();

		if (this.keyRoleType != null)
			hc += this.keyRoleType.hashCode();

		return hc;
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof CryptographicParameters) {
			CryptographicParameters cp = (CryptographicParameters) o;
			// A pair of fields matches when both are null or both hold the same int value. The
			// code compares unwrapped numbers, not the enumeration objects, and the first mismatch
			// returns false.
			if (this.blockCipherMode == null) {
				if (cp.getBlockCipherMode() != null)
					return false;
			} else {
				if (cp.getBlockCipherMode() == null
						|| this.blockCipherMode.getValue() != cp.getBlockCipherMode()
						.intValue())
					return false;
			}
			if (this.paddingMethod == null) {
				if (cp.getPaddingMethod() != null)
					return false;
			} else {
				if (cp.getPaddingMethod() == null
						|| this.paddingMethod.getValue() != cp.getPaddingMethod()
						.intValue())
					return false;
			}

			if (this.keyRoleType == null) {
				if (cp.getKeyRoleType() != null)
					return false;
			} else {
				if (cp.getKeyRoleType() == null
						|| this.keyRoleType.getValue() != cp.getKeyRoleType()
						.intValue())
					return false;
			}

			// The hashing algorithm is checked last, so its result is the answer once the other
			// three fields have matched.
			if (this.hashingAlgorithm == null) {
				return cp.getHashingAlgorithm() == null;
			}
			return cp.getHashingAlgorithm() != null
					&& this.hashingAlgorithm.getValue() == cp.getHashingAlgorithm()
					.intValue();
		}
		return false;
	}

	public String toOnelineString() {
		StringBuilder sBuf = new StringBuilder();
		sBuf.append(" - "); //$NON-NLS-1$
		sBuf
				.append(Messages
						.getString("CryptographicParameters.2"));//$NON-NLS-1$
		sBuf.append(" { "); //$NON-NLS-1$
		sBuf.append(Utilities.getVariableValueAsString(
				4325393, this.blockCipherMode, "")); //$NON-NLS-1$
		sBuf.append(Utilities.getVariableValueAsString(
				4325471, this.paddingMethod));
		sBuf.append(Utilities.getVariableValueAsString(
				4325432, this.hashingAlgorithm));
		sBuf.append(Utilities.getVariableValueAsString(
				4325507, this.keyRoleType));
		sBuf.append(" } "); //$NON-NLS-1$
		return sBuf.toString();

	}
}
