/*
 * Holds symmetric key bytes as a single tagged octet string. The key is built from a byte array or
 * from a parsed structure whose children are matched by tag. getKMIPDataTypeObject wraps that one
 * field back into a structure, and checkParsed is the step that requires the key to have been
 * supplied.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPTransparentSymmetricKey extends KMIPTransparentKeyMaterial {
	private static Logger logger = Logger.getLogger(KMIPTransparentSymmetricKey.class.getName());

	// Must be present.
	private KMIPDataOctetString key;

	/**
	 * A null array leaves the key unset instead of failing; checkParsed reports that case later.
	 */
	public KMIPTransparentSymmetricKey(byte[] key) throws KMIPException {
		super();

		if (key != null) {
			this.key = new KMIPDataOctetString(4325439, key);
		}
	}

	// Parse from the structure and cache it's fields.
	public KMIPTransparentSymmetricKey(ParsingContext ctx, KMIPDataStruct parsed) throws KMIPException {
		super();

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

		// Null children are logged and skipped, a repeated key tag is settled by writeValue, and
		// any other tag goes to the inherited handler.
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
			case 4325439:
				if (Utilities.writeValue(this.key, type)) {
					this.key = parsedValue.getDataOctetString(type);
				}
				break;
			default:
				handleUnrecognized(ctx, parsedValue, Utilities.getEnumerationAsString(4325442, getTransparentKeyType()));
				break;
			}
		}
	}

	@Override
	public int getTransparentKeyType() {
		return 7;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
		// Raw key bytes carry no algorithm here, so callers always get null and must learn the
		// algorithm elsewhere.
		return null;
	}

	public byte[] getKey() {
		return (key != null) ? this.key.getValue() : null;
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		// The key is put in the array even when it is null; checkParsed is the check that rules
		// that case out.
		KMIPDataStruct data = new KMIPDataStruct(4325443, new KMIPDataTypeObject[] { this.key });

		return data;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();

		out.append("KMIPTransparentSymmetricKey");
		out.append(" { ");

		out.append(Utilities.getVariableValueAsString(4325439, this.key, ""));
		out.append(" } ");

		return out.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Only an absent field is rejected, so a key holding a zero-length byte array passes.
		if (key == null) {
			throw new KMIPException(4, "Key not specified");
		}
	}
}
