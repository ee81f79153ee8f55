/*
 * Represents a digest attribute as a hashing-algorithm enumeration plus an octet-string digest
 * value. It is built either from an Integer and a byte array, or by walking the items of a parsed
 * KMIPDataStruct and picking out the two tags. getKMIPData packs both fields back into a struct.
 * The fields are protected so that Digestv11 can extend parsing, checking and encoding while
 * reusing these constructors.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Digest extends KMIPAttributeValue {
	private static Logger logger = Logger.getLogger(Digest.class.getName());

	protected KMIPDataEnumeration hashingAlgorithm;
	protected KMIPDataOctetString digestValue;

	/**
	 * Either argument may be null, which leaves that field unset; checkAllFields is what later
	 * rejects the missing parts.
	 */
	public Digest(Integer hashingAlgorithm, byte[] digestValue)	throws KMIPException {
		super();
		if (hashingAlgorithm != null)
			this.hashingAlgorithm = new KMIPDataEnumeration(4325432, hashingAlgorithm);

		if (digestValue != null)
			this.digestValue = new KMIPDataOctetString(4325429, digestValue);
	}

	public Digest(ParsingContext parsingContext, KMIPDataStruct kmipDataTypeObject) throws KMIPException {
		super();
		logger.debug(Messages.getString("Digest.0")); //$NON-NLS-1$
		ArrayList itemsList = kmipDataTypeObject.getValue();
		int l = 0;
		if (itemsList != null && (l = itemsList.size()) > 0) {
			KMIPDataTypeObject parsedObject;
			int itemTag = 0;
			// Unknown tags go to handleUnrecognized, which a subclass can override, so a subclass
			// can accept extra items here without changing this loop.
			for (int j = 0; j < l;) {
				parsedObject = (KMIPDataTypeObject) itemsList.get(j++);
				if (parsedObject == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				itemTag = parsedObject.getTag();
				
				switch (itemTag) {
				case 4325429:
					if (Utilities.writeValue(this.digestValue, itemTag)) {
						this.digestValue = parsedObject.getDataOctetString(itemTag);
					}
					break;
				case 4325432:
					if (Utilities.writeValue(this.hashingAlgorithm, itemTag))
						this.hashingAlgorithm = parsedObject.getDataEnum(itemTag);
					break;
				default:
					this.handleUnrecognized(parsingContext,	4325428, parsedObject);
				}
			}
		}
	}

	
	public void checkAllFields() throws KMIPException {
		// The hashing algorithm is checked first, so when both fields are missing the error names
		// the hashing algorithm. Both failures use error code 7.
		if (this.hashingAlgorithm == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HASHING_ALGORITHM"));
		else if (this.digestValue == null)
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_DIGEST_VALUE"));
	}

	public Integer getHashingAlgorithm() {
		return this.hashingAlgorithm != null ? this.hashingAlgorithm.getValue() : null;
	}

	public byte[] getDigestValue() {
		return this.digestValue != null ? this.digestValue.getValue() : null;
	}

	public KMIPDataTypeObject getKMIPData() {
		return new KMIPDataStruct(4325387, this.hashingAlgorithm, this.digestValue);
	}

	@Override
	public int hashCode() {
		// Adds the field hash codes onto the seed 312987, which is the result when neither field
		// is set.
		int hc = 312987;
		if (this.hashingAlgorithm != null)
			hc += this.hashingAlgorithm.hashCode();
		if (this.digestValue != null)
			hc += this.digestValue.hashCode();
		return hc;
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (o instanceof Digest) {
			Digest d = (Digest)o;
			// Both fields are compared with Utilities.equals on the wrapped data objects. A
			// hashing-algorithm mismatch returns before the digest bytes are compared.
			if (!Utilities.equals(this.hashingAlgorithm, d.hashingAlgorithm))
				return false;
			return Utilities.equals(this.digestValue, d.digestValue);
		}
		return false;
	}

	public String toOnelineString()
	{
		StringBuilder sBuf = new StringBuilder();

		sBuf.append(Utilities.getVariableValueAsString(
				4325432, this.hashingAlgorithm, "")); //$NON-NLS-1$
		sBuf.append(Utilities.getVariableValueAsString(4325429, this.digestValue));

		return sBuf.toString();
	}
}
