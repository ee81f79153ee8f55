/*
 * Models a KMIP key block. It holds a key format type, an optional compression type, an algorithm
 * and a length, plus either plaintext key material in a KMIPKeyValue or wrapped bytes with their
 * key wrapping data. Blocks are built from raw bytes, from transparent key material, by copying
 * another block's metadata around a new value, or by parsing a decoded structure. check and
 * checkParsed then validate them. getKMIPDataTypeObject rebuilds the structure under the Key Block
 * tag, and toString formats that structure, falling back to toOnelineString when formatting
 * throws.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPKeyBlock implements KMIPProtocolObject {
	private static Logger logger = Logger.getLogger(KMIPKeyBlock.class.getName());

	private KMIPDataEnumeration keyFormatType;
	private KMIPDataEnumeration keyCompressionType;
	// Either the Plaintext Key value or the Wrapped key value MUST be present
	private KMIPDataOctetString wrappedKeyValue;
	/**
	 * Plaintext value. When set it is serialized in preference to wrappedKeyValue. It stays null
	 * for blocks built from wrapped bytes and for blocks parsed with an octet-string Key Value.
	 */
	private KMIPKeyValue keyValue;
	private KMIPDataEnumeration cryptographicAlgorithm;
	private KMIPDataInteger cryptographicLength;
	/**
	 * Its presence alone makes isWrapped return true, whichever of the two value fields is set.
	 */
	private KMIPKeyWrappingData keyWrappingData;

	/**
	 * Builds a plaintext block from raw key bytes, placing them under the Key Material tag. Null
	 * bytes are rejected with error code 7 before any field is set. Each optional Integer argument
	 * that is null leaves its matching field null.
	 */
	public KMIPKeyBlock(int keyFormatType, Integer keyCompressionType, byte[] keyValue, Integer cryptoAlgorithm, Integer cryptoLength, KMIPAttribute... attributes)
			throws KMIPException {
		super();
		if (keyValue == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_MATERIAL"));
		}

		// 4325443 = Key Material tag (0x420043)
		setPlaintextKeyValue(new KMIPDataOctetString(4325443, keyValue), attributes);
		setCommonFields(keyFormatType, keyCompressionType, cryptoAlgorithm, cryptoLength);
	}

	/**
	 * Builds a plaintext block from transparent key material, taking the key format type from the
	 * material itself. The algorithm is resolved before setCommonFields, so a null argument falls
	 * back to the material's own algorithm, and construction throws if neither has one.
	 */
	public KMIPKeyBlock(Integer keyCompressionType, KMIPTransparentKeyMaterial keyValue, Integer cryptoAlgorithm, Integer cryptoLength, KMIPAttribute... attributes)
			throws KMIPException {
		super();
		if (keyValue == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_MATERIAL"));
		}

		setPlaintextKeyValue(keyValue.getKMIPDataTypeObject(), attributes);
		cryptoAlgorithm = checkCryptographicAlgorithm(cryptoAlgorithm, keyValue);
		setCommonFields(keyValue.getTransparentKeyType(), keyCompressionType, cryptoAlgorithm, cryptoLength);
	}

	/**
	 * Convenience form with no key compression type.
	 */
	public KMIPKeyBlock(int keyFormatType, byte[] keyValue, Integer cryptoAlgorithm, Integer cryptoLength, KMIPAttribute... attributes) throws KMIPException {
		this(keyFormatType, null, keyValue, cryptoAlgorithm, cryptoLength, attributes);
	}

	/**
	 * Same as above, for transparent key material.
	 */
	public KMIPKeyBlock(KMIPTransparentKeyMaterial keyValue, Integer cryptoAlgorithm, Integer cryptoLength, KMIPAttribute... attributes) throws KMIPException {
		this(null, keyValue, cryptoAlgorithm, cryptoLength, attributes);
	}

	/**
	 * The given algorithm wins when present; a different algorithm carried by the material only
	 * triggers a warning. When the given value is null, the material's algorithm is used, and
	 * error 7 is thrown if that is also null. Every return path holds a non-null value, so the int
	 * return cannot fail on unboxing. check and getCryptographicAlgorithm reuse this for
	 * validation and fallback.
	 */
	private int checkCryptographicAlgorithm(Integer keyValueAlgorithm, KMIPTransparentKeyMaterial keyValue) throws KMIPException {
		Integer cryptoAlgorithm = keyValueAlgorithm;
		if (keyValueAlgorithm == null) {
			// Fall back to the algorithm carried by the transparent key material
			cryptoAlgorithm = keyValue != null ? keyValue.getCryptographicAlgorithm() : null;
			if (cryptoAlgorithm == null) {
				throw new KMIPException(7, Messages.getString("KMIPKeyBlock.2")); //$NON-NLS-1$
			}
		} else {
			Integer valueCrypto = null;
			if (keyValue != null) {
				valueCrypto = keyValue.getCryptographicAlgorithm();
				if (valueCrypto != null && !Utilities.equals(valueCrypto, keyValueAlgorithm)) {
					logger.warn(MessageFormat.format(Messages.getString("KMIPKeyBlock.3"), Utilities.getCryptoAlgorithm(keyValueAlgorithm), //$NON-NLS-1$
							Utilities.getCryptoAlgorithm(valueCrypto)));
				}
			}
		}
		return cryptoAlgorithm;
	}

	/**
	 * Copies the metadata of keyBlock around a new plaintext value. The field objects, including
	 * keyWrappingData, are shared by reference rather than copied, so a block copied from a
	 * wrapped one still reports isWrapped. wrappedKeyValue is not carried over, and keyBlock must
	 * be non-null.
	 */
	public KMIPKeyBlock(KMIPKeyBlock keyBlock, KMIPKeyValue keyValue) throws KMIPException {
		super();
		if (keyValue == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_VALUE"));
		}

		this.keyValue = keyValue;

		keyWrappingData = keyBlock.keyWrappingData;
		keyFormatType = keyBlock.keyFormatType;
		keyCompressionType = keyBlock.keyCompressionType;
		cryptographicAlgorithm = keyBlock.cryptographicAlgorithm;
		cryptographicLength = keyBlock.cryptographicLength;
	}

	/**
	 * Turns the metadata of keyBlock into a wrapped block. keyValue stays null, so serialization
	 * emits the wrapped bytes instead. Both the bytes and the wrapping data must be non-null.
	 */
	public KMIPKeyBlock(KMIPKeyBlock keyBlock, byte[] wrappedKeyValue, KMIPKeyWrappingData keyWrappingData) throws KMIPException {
		super();

		if (wrappedKeyValue == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_MATERIAL"));
		}
		if (keyWrappingData == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_WRAPPING_DATA"));
		}

		// 4325445 = Key Value tag (0x420045)
		this.wrappedKeyValue = new KMIPDataOctetString(4325445, wrappedKeyValue);

		this.keyWrappingData = keyWrappingData;

		keyFormatType = keyBlock.keyFormatType;
		keyCompressionType = keyBlock.keyCompressionType;
		cryptographicAlgorithm = keyBlock.cryptographicAlgorithm;
		cryptographicLength = keyBlock.cryptographicLength;
	}

	private void setPlaintextKeyValue(KMIPDataTypeObject keyValue, KMIPAttribute... attributes) throws KMIPException {
		this.keyValue = new KMIPKeyValue(keyValue, attributes);

	}

	/**
	 * Shared tail of the plaintext constructors. The format type is always set, while each null
	 * Integer leaves its field null.
	 */
	private void setCommonFields(int keyFormatType, Integer keyCompressionType, Integer cryptoAlgorithm, Integer cryptoLength) {
		// 4325442 = Key Format Type tag (0x420042)
		this.keyFormatType = new KMIPDataEnumeration(4325442, keyFormatType);

		if (keyCompressionType != null) {
			// 4325441 = Key Compression Type tag (0x420041)
			this.keyCompressionType = new KMIPDataEnumeration(4325441, keyCompressionType);
		}

		if (cryptoAlgorithm != null) {
			// 4325416 = Cryptographic Algorithm tag (0x420028)
			this.cryptographicAlgorithm = new KMIPDataEnumeration(4325416, cryptoAlgorithm);
		}

		// A negative length is only logged at debug level and is still stored.
		if (cryptoLength != null) {
			if (cryptoLength < 0) {
				logger.debug(Messages.getString("KMIPKeyBlock.6")); //$NON-NLS-1$
			}
			// 4325418 = Cryptographic Length tag (0x42002A)
			this.cryptographicLength = new KMIPDataInteger(4325418, cryptoLength);
		}
	}

	/**
	 * Having neither a declared length nor a measurable octet-string length is an error, while a
	 * mismatch only logs a warning. Both lengths are rounded up to 16-bit units before comparing.
	 * So 128 and 120 both give 8 and pass silently, whereas 128 against 256 gives 8 against 16 and
	 * logs a warning.
	 */
	private void checkCryptographicLength(Integer cryptoLength, Integer keyLength) throws KMIPException {
		if (cryptoLength == null && keyLength == null) {
			throw new KMIPException(7, Messages.getString("KMIPKeyBlock.7")); //$NON-NLS-1$
		}
		if (cryptoLength != null && keyLength != null) {
			long val1 = (cryptoLength + 15) / 16;
			long val2 = (keyLength + 15) / 16;
			if (val1 != val2) {
				logger.warn(MessageFormat.format(Messages.getString("KMIPKeyBlock.8"), cryptoLength, keyLength)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Parses a decoded Key Block structure, rejecting a null or empty child list with error 7.
	 * Each recognized child is stored only when Utilities.writeValue accepts it given the field's
	 * current value. Null children are logged and skipped, and unrecognized tags go to
	 * handleUnrecognized.
	 */
	public KMIPKeyBlock(ParsingContext context, KMIPDataStruct keyBlockStruct) throws KMIPException {
		super();

		ArrayList<KMIPDataTypeObject> list = keyBlockStruct.getValue();
		if (list == null || list.size() == 0) {
			throw new KMIPException(
					7,
					KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_BLOCK"));
		}

		int index = 0;
		int end = list.size();
		int tag;
		KMIPDataTypeObject parsedObject;
		// Shared by both Key Value forms, so writeValue sees a single flag whichever form arrived
		// first.
		Boolean valueSet = null;
		// A structured Key Value is kept aside and parsed after the loop. KMIPKeyValue needs the
		// format and compression types, which may appear later in the list.
		KMIPDataStruct keyValueObject = null;

		while (index < end) {
			parsedObject = list.get(index++);
			if (parsedObject == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
			} else {
				tag = parsedObject.getTag();

				switch (tag) {
				case 4325442: // Key Format Type
					if (Utilities.writeValue(keyFormatType, tag)) {
						keyFormatType = parsedObject.getDataEnum(tag);
					}
					break;

				case 4325441: // Key Compression Type
					if (Utilities.writeValue(keyCompressionType, tag)) {
						keyCompressionType = parsedObject.getDataEnum(tag);
					}
					break;

				case 4325445: // Key Value
					switch (parsedObject.getType()) {
					case 1: // structure
						if (Utilities.writeValue(valueSet, tag)) {
							keyValueObject = parsedObject.getDataStruct(tag);
							valueSet = true;
						}
						break;
					// An octet-string Key Value is taken as wrapped key bytes, not as plaintext
					// material.
					case 8: // octet string
						if (Utilities.writeValue(valueSet, tag)) {
							wrappedKeyValue = parsedObject.getDataOctetString(tag);
							valueSet = true;
						}
						break;
					// Any other data type for Key Value is rejected with error 7, reporting the
					// type in hex.
					default:
						throw new KMIPException(7, MessageFormat.format(Messages.getString("KMIPKeyBlock.12"), //$NON-NLS-1$
								Utilities.intToHex(parsedObject.getType())));
					}
					break;

				case 4325416: // Cryptographic Algorithm
					if (Utilities.writeValue(cryptographicAlgorithm, tag)) {
						cryptographicAlgorithm = parsedObject.getDataEnum(tag);
					}
					break;

				case 4325418: // Cryptographic Length
					if (Utilities.writeValue(cryptographicLength, tag)) {
						cryptographicLength = parsedObject.getDataInteger(tag);
					}
					break;

				case 4325446: // Key Wrapping Data
					if (Utilities.writeValue(keyWrappingData, tag)) {
						keyWrappingData = KMIPConfig.getInstance().getBaseObjectParser(context).parseKeyWrappingData(context, parsedObject.getDataStruct(tag));
					}
					break;

				default:
					handleUnrecognized(context,parsedObject, KMIPText.getFieldName("KMIPText.FIELD_KEY_BLOCK"));
					break;
				}
			}
		}

		// Without a format type or a structured Key Value, keyValue stays null, and checkParsed is
		// what then reports the missing format type or value.
		if (keyFormatType == null || keyValueObject == null) {
			// Ignore parsed data
		} else {
			ArrayList<KMIPDataTypeObject> keyValueList = keyValueObject.getValue();

			// A present but empty Key Value structure is an error, unlike a missing one.
			if (keyValueList == null || keyValueList.size() == 0) {
				throw new KMIPException(
						7,
						KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_VALUE"));
			}

			Integer keyCompType = null;

			if (keyCompressionType != null) {
				keyCompType = keyCompressionType.getValue();
			}

			// Passes the whole child list, the format type, and the compression type or null when
			// it is absent.
			keyValue = new KMIPKeyValue(context, keyValueList, 0, keyValueList.size(), keyFormatType.getValue(), keyCompType);

		}
	}

	/**
	 * Action 7 skips validation entirely. Any other action requires an algorithm from the block or
	 * its transparent material, and a length from the block or its octet-string material, throwing
	 * KMIPException otherwise. For example, a transparent block with no Cryptographic Length field
	 * fails, because getKeyLength returns null for structured material.
	 */
	public void check(int action) throws KMIPException {
		KMIPTransparentKeyMaterial keyMaterial = null;
		Integer cryptoAlgorithm = null;
		Integer cryptoLength = null;
		Integer keyLength = null;
		switch (action) {
		case 7:
			break;
		default:
			if (keyValue != null) {
				keyMaterial = keyValue.getTransparentKeyMaterial();
			}
			if (cryptographicAlgorithm != null) {
				cryptoAlgorithm = cryptographicAlgorithm.getValue();
			}
			checkCryptographicAlgorithm(cryptoAlgorithm, keyMaterial);

			if (cryptographicLength != null) {
				cryptoLength = cryptographicLength.getValue();
			}
			if (keyValue != null) {
				keyLength = keyValue.getKeyLength();
			}
			checkCryptographicLength(cryptoLength, keyLength);
			break;
		}
	}

	/**
	 * Unboxes the field, so it assumes a format type was set, as checkParsed requires.
	 */
	public int getKeyFormatType() {
		return keyFormatType.getValue();
	}

	public Integer getKeyCompressionType() {
		if (keyCompressionType == null)
			return null;
		return keyCompressionType.getValue();
	}

	public boolean isWrapped() {
		return keyWrappingData != null;
	}

	public byte[] getWrappedKeyValue() {
		if (wrappedKeyValue == null) {
			return null;
		}
		return wrappedKeyValue.getValue();
	}

	public KMIPKeyValue getKeyValue() {
		return keyValue;
	}

	/**
	 * Falls back to the algorithm of the transparent key material. If neither exists,
	 * checkCryptographicAlgorithm throws rather than returning.
	 */
	public int getCryptographicAlgorithm() throws KMIPException {
		if (cryptographicAlgorithm != null) {
			return cryptographicAlgorithm.getValue();
		}
		KMIPTransparentKeyMaterial keyMaterial = null;
		if (keyValue != null) {
			keyMaterial = keyValue.getTransparentKeyMaterial();
		}

		// checkCryptographicAlgorithm should return non null value
		return checkCryptographicAlgorithm(null, keyMaterial);
	}

	/**
	 * For octet-string material the fallback is the byte count times eight, so 32 bytes give 256.
	 */
	public int getCryptographicLength() {
		if (cryptographicLength != null) {
			return cryptographicLength.getValue();
		}
		// Fall back to the length of the key material
		return keyValue.getKeyLength();
	}

	public KMIPKeyWrappingData getKeyWrappingData() {
		return keyWrappingData;
	}

	/**
	 * Children are added in a fixed order: format type, compression type, value, algorithm,
	 * length, then wrapping data. keyValue is preferred over wrappedKeyValue.
	 */
	public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException {
		// 4325440 = Key Block tag (0x420040)
		KMIPDataStruct result = new KMIPDataStruct(4325440);

		result.add(keyFormatType);
		result.add(keyCompressionType);
		if (keyValue != null) {
			result.add(keyValue.getKMIPDataTypeObject());
		} else {
			result.add(wrappedKeyValue);
		}

		result.add(cryptographicAlgorithm);
		result.add(cryptographicLength);
		if (keyWrappingData != null) {
			result.add(keyWrappingData.getKMIPDataTypeObject());
		}

		return result;
	}

	/**
	 * Plain rendering used by toString when building or formatting the structure throws.
	 */
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPKeyBlock");
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325442, keyFormatType, ""));
		sb.append(Utilities.getVariableValueAsString(4325441, keyCompressionType));

		if (keyValue != null) {
			sb.append(" - ");
			sb.append(keyValue.toString());
		} else {
			sb.append(Utilities.getVariableValueAsString(Messages.getString("KMIPKeyBlock.20"), wrappedKeyValue)); //$NON-NLS-1$
		}

		sb.append(Utilities.getVariableValueAsString(4325416, cryptographicAlgorithm));
		if (cryptographicLength != null) {
			sb.append(Utilities.getVariableValueAsString(4325418, cryptographicLength));
		}

		if (keyWrappingData != null) {
			sb.append(" - " + keyWrappingData.toString()); //$NON-NLS-1$
		}
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

	@Override
	public String toString() {
		return toString(0);
	}

	public String toString(int offset) {
		try {
			KMIPDataStruct ds = getKMIPDataTypeObject();
			return (Utilities.formatKMIPDataTypeObjectOutput(ds, offset));
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPKeyBlock.23"), e);
			return toOnelineString();
		}
	}

	@Override
	public void checkInput() throws IllegalArgumentException {
		try {
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (keyFormatType == null) {
			throw new KMIPException(
					7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_VALUE_TYPE"));
		}

		if (keyValue == null && wrappedKeyValue == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_VALUE"));
		}
	}
	
	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknownObject, String objectName) throws KMIPException {
		KMIPConfig.getInstance().ignoreUnknownFields(context, unknownObject, objectName);
	}
}
