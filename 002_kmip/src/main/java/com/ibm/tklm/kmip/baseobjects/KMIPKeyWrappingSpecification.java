/*
 * Holds a Key Wrapping Specification: the wrapping method, optional encryption and MAC/signature
 * key references (each with optional cryptographic parameters), and a list of attribute names. One
 * public constructor builds it from Java values; the other parses and validates a decoded
 * KMIPDataStruct. getKMIPDataTypeObject emits the same nesting the parser reads. The fields are
 * protected, and subclasses can override parseUnrecognized and getCryptographicParameters.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPKeyWrappingSpecification {
	private static Logger logger = Logger.getLogger(KMIPKeyWrappingSpecification.class.getName()); 
	
	protected KMIPDataEnumeration wrappingMethod; // Required
	protected KMIPDataTextString encryptionKeyUniqueIdentifier; // Encryption Key Information
	protected CryptographicParameters encryptionKeyCryptoParameters; // Encryption Key Information
	protected KMIPDataTextString macSignKeyUniqueIdentifier; // MAC/Signature Key Information
	protected CryptographicParameters macSignatureKeyCryptoParameters; // MAC/Signature Key Information
	/**
	 * This list is null when no names were given or parsed. Otherwise it holds one text string per
	 * name in input order, with duplicates kept.
	 */
	protected ArrayList<KMIPDataTextString> attributeNames;
	
	/**
	 * Each parameters argument needs its key's unique identifier, or IllegalArgumentException is
	 * thrown. Trailing strings become attribute names: passing "a" and "b" gives a two-element
	 * list, while passing no names leaves the list null.
	 */
	public KMIPKeyWrappingSpecification(int wamv, String ekui, CryptographicParameters ekcp, String msuid, CryptographicParameters mskcp, String... objNames) {
		wrappingMethod = new KMIPDataEnumeration(4325534, wamv);
		if (ekui != null)
			encryptionKeyUniqueIdentifier = new KMIPDataTextString(4325524, ekui);
		else if (ekcp != null) {
			throw new IllegalArgumentException(com.ibm.tklm.kmip.Messages.getString("KMIPKeyWrappingSpecification.0"));
		}
		encryptionKeyCryptoParameters = ekcp;
		if (msuid != null)
			macSignKeyUniqueIdentifier = new KMIPDataTextString(4325524, msuid);
		else if (mskcp != null)
			throw new IllegalArgumentException(com.ibm.tklm.kmip.Messages.getString("KMIPKeyWrappingSpecification.5"));
		
		wrappingMethod = new KMIPDataEnumeration(4325534, wamv);
		macSignatureKeyCryptoParameters = mskcp;
		if (objNames != null && objNames.length > 0) {
			attributeNames = new ArrayList<KMIPDataTextString>(objNames.length);
			for (int i = 0; i < objNames.length; i++)
				attributeNames.add(new KMIPDataTextString(4325386, objNames[i]));
		}
	}
	
	/**
	 * A null structure, a wrong tag or an empty value list raises KMIPException with code 7. Null
	 * children are logged and skipped. After the loop the parser requires a Wrapping Method, and a
	 * Unique Identifier inside each key information structure that appeared.
	 */
	public KMIPKeyWrappingSpecification(ParsingContext ctx, KMIPDataStruct kds) throws KMIPException {
		if (kds == null)
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_KEY_WRAPPING_SPECIFICATION"));
		if (kds.getTag() != 4325447) {
			throw new KMIPException(7, "Tag is not Key Wrapping Specification");
		}
		ArrayList<KMIPDataTypeObject> data = kds.getValue();
		if (data != null && data.size() != 0) {
			
			// These flags mark that a key information structure was seen, so a missing Unique
			// Identifier inside it can be reported after the loop.
			boolean encryptionKeyStructFound = false;
			boolean macSignatureKeyStructFound = false;		
			int i = 0;
			int len = data.size();
			logger.debug(com.ibm.tklm.kmip.Messages.getString("KMIPKeyWrappingSpecification.3"));
			while (i < len) {
				KMIPDataTypeObject val = data.get(i++);
				if (val == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
				}
				else {
					int tag = val.getTag();
					switch(tag) {
					case 4325534: // Wrapping Method
						if (Utilities.writeValue(wrappingMethod, tag))
							wrappingMethod = val.getDataEnum(tag);
						break;
					case 4325430: // Encryption Key Information
						// Utilities.writeValue, given the current ID field and the tag, decides
						// whether this occurrence replaces the stored ID and parameters.
						if (Utilities.writeValue(encryptionKeyUniqueIdentifier, tag)) {
							KMIPDataStruct eki = (KMIPDataStruct) val.getDataStruct(tag);
							encryptionKeyUniqueIdentifier = getUniqueIdentifier(eki);
							encryptionKeyCryptoParameters = getCryptographicParameters(ctx, eki);
						}
						encryptionKeyStructFound = true;
						break;
					case 4325454: // MAC/Signature Key Information
						if (Utilities.writeValue(macSignKeyUniqueIdentifier, tag)) {
							KMIPDataStruct mski = val.getDataStruct(tag);
							macSignKeyUniqueIdentifier = getUniqueIdentifier(mski);
							macSignatureKeyCryptoParameters = getCryptographicParameters(ctx, mski);
						}
						macSignatureKeyStructFound = true;
						break;
					// Attribute Name may repeat, and each occurrence is appended without a
					// writeValue check, so three entries give three names.
					case 4325386: // Attribute Name
						if (attributeNames == null)
							attributeNames = new ArrayList<KMIPDataTextString>();
						attributeNames.add(val.getDataTextString(tag));
						break;
					default:
						// By default unknown children are only logged, so parsing continues past
						// them.
						parseUnrecognized(ctx, val);
						break;						
					}
				}
			}
			if (wrappingMethod == null)
				throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_WRAPPING_METHOD"));
			// For example, an Encryption Key Information holding only Cryptographic Parameters
			// sets the flag but leaves the ID null, so parsing fails here.
			if (encryptionKeyStructFound && encryptionKeyUniqueIdentifier == null)
				throw new KMIPException(7, KMIPText.getErrorFieldIsNull("Unique Identifier in Encryption Key Information"));
			if (macSignatureKeyStructFound && macSignKeyUniqueIdentifier == null)
				throw new KMIPException(7, KMIPText.getErrorFieldIsNull("Unique Identifier in MAC/Signature Key Information"));
		}
		else {
			throw new KMIPException(7, KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_WRAPPING_SPECIFICATION"));
		}
	}
	/**
	 * Logs the child at debug level and otherwise ignores it; an override can reject the child
	 * instead.
	 */
	protected void parseUnrecognized(ParsingContext ctx, KMIPDataTypeObject val) throws KMIPException {
		logger.debug(MessageFormat.format(com.ibm.tklm.kmip.Messages.getString("KMIPKeyWrappingSpecification.4"), val.toString())); //$NON-NLS-1$
	}
	/**
	 * Returns the first Unique Identifier child of text string type. It returns null for a null or
	 * empty structure, or when no child matches.
	 */
	private KMIPDataTextString getUniqueIdentifier(KMIPDataStruct kds) {
		if (kds == null)
			return null;
		ArrayList<KMIPDataTypeObject> arr = kds.getValue();
		if (arr != null && arr.size() > 0) {
			for (int i = 0; i < arr.size(); i++) {
				KMIPDataTypeObject o = arr.get(i);
				// Unique Identifier of type Text String
				if (o.getTag() == 4325524 && o.getType() == 7)
					return (KMIPDataTextString) o;
			}
		}
		return null;
	}
	/**
	 * Returns the first Cryptographic Parameters child of structure type, parsed with the context.
	 * It returns null when there is none, and parse errors propagate.
	 */
	protected CryptographicParameters getCryptographicParameters(ParsingContext ctx, KMIPDataStruct kds) throws KMIPException {
		if (kds == null)
			return null;
		ArrayList<KMIPDataTypeObject> arr = kds.getValue();
		if (arr != null && arr.size() > 0) {
			for (int i = 0; i < arr.size(); i++) {
				KMIPDataTypeObject o = arr.get(i);
				// Cryptographic Parameters of type Structure
				if (o.getTag() == 4325419 && o.getType() == 1)
					return new CryptographicParameters(ctx, (KMIPDataStruct) o);
			}
		}
		return null;
	}
	public int getWrappingMethod() {
		return wrappingMethod.getValue();
	}
	
	public String getEncryptionKeyUniqueIdentifier() {
		if (encryptionKeyUniqueIdentifier == null)
			return null;
		return encryptionKeyUniqueIdentifier.getValue();
	}
	
	public CryptographicParameters getEncryptionKeyCryptographicParameters() {
		return encryptionKeyCryptoParameters;
	}
	
	public String getMacSignKeyUniqueIdentifier() {
		if (macSignKeyUniqueIdentifier == null)
			return null;
		return macSignKeyUniqueIdentifier.getValue();
	}
	
	public CryptographicParameters getMacSignatureKeyCryptographicParameters() {
		return macSignatureKeyCryptoParameters;
	}

	/**
	 * Returns null for both a missing and an empty list, never an empty array; otherwise it
	 * returns the names in stored order.
	 */
	public String[] getAttributeNames() {
		if (attributeNames == null || attributeNames.size() == 0)
			return null;
		String[] names = new String[attributeNames.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = attributeNames.get(i).getValue();
		return names;
	}

	/**
	 * Each key information structure is built only when its ID is set. It holds the ID and, if
	 * present, the parameters retagged as Cryptographic Parameters so that
	 * getCryptographicParameters finds them when the output is parsed again. Attribute names are
	 * added last.
	 */
	public KMIPDataStruct getKMIPDataTypeObject() {
		KMIPDataStruct kdo = new KMIPDataStruct(4325447);
		kdo.add(wrappingMethod);
		if (encryptionKeyUniqueIdentifier != null) {
			KMIPDataStruct kds = new KMIPDataStruct(4325430);
			kds.add(encryptionKeyUniqueIdentifier);
			if (encryptionKeyCryptoParameters != null) {
				KMIPDataStruct data = encryptionKeyCryptoParameters.getKMIPData();
				data.setTag(4325419);
				kds.add(data);
			}
			kdo.add(kds);
		}
		if (macSignKeyUniqueIdentifier != null) {
			KMIPDataStruct kds = new KMIPDataStruct(4325454);
			kds.add(macSignKeyUniqueIdentifier);
			if (macSignatureKeyCryptoParameters != null) {
				KMIPDataStruct data = macSignatureKeyCryptoParameters.getKMIPData();
				data.setTag(4325419);
				kds.add(data);
			}
			kdo.add(kds);
		}
		kdo.addAll(attributeNames);
		return kdo;
	}

	/**
	 * Only the wrapping method, the two key IDs and each attribute name are printed; cryptographic
	 * parameters are left out.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPKeyWrappingSpecification"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325534, wrappingMethod, ""));   //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325430, encryptionKeyUniqueIdentifier));
		sb.append(Utilities.getVariableValueAsString(4325454, macSignKeyUniqueIdentifier));
		if (attributeNames != null) {
			for (int i = 0; i < attributeNames.size(); i++)
				sb.append(Utilities.getVariableValueAsString(4325386, attributeNames.get(i)));
		}
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}
}
