/*
 * Holds the Key Wrapping Data structure of a KMIP key block: a wrapping method, optional
 * encryption and MAC/signature key references (each with optional cryptographic parameters), a
 * MAC/signature value and an IV/counter/nonce. One public constructor builds it from Java values.
 * The other parses it from a decoded KMIPDataStruct, checking the outer tag and that the required
 * parts are present. getKMIPDataTypeObject turns the fields back into a structure with the same
 * nesting the parser reads, and the getters unwrap the typed holders to plain values. Among the
 * public methods, only the MAC/signature and the IV/counter/nonce can be changed after
 * construction.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPKeyWrappingData {
	private static Logger logger = Logger.getLogger(KMIPKeyWrappingData.class.getName()); 
	
	private KMIPDataEnumeration wrappingMethod; // Required
	/**
	 * Only the bare Unique Identifier text string is kept here; the enclosing Encryption Key
	 * Information structure is rebuilt by getKMIPDataTypeObject.
	 */
	private KMIPDataTextString encryptionKeyID; // Encryption Key Information
	private CryptographicParameters encryptionKeyCryptoParameters; // Encryption Key Information
	private KMIPDataTextString macSignatureKeyID; // MAC/Signature Key Information
	private CryptographicParameters macSignatureKeyCryptoParameters; // MAC/Signature Key Information
	private KMIPDataOctetString macSignature; // MAC/Signature
	private KMIPDataOctetString ivCounterNonce; // IV/Counter/Nonce
	
	protected KMIPKeyWrappingData() {
		
	}
	
	/**
	 * Each cryptographic parameters argument is accepted only together with its key's unique
	 * identifier. For example, a null ekuid with a non-null ekcp throws IllegalArgumentException.
	 * When both are null, that key part is simply left out. Null byte arrays leave the
	 * MAC/signature or IV/counter/nonce unset.
	 */
	public KMIPKeyWrappingData(int wamv, String ekuid, CryptographicParameters ekcp, String msuid, CryptographicParameters mskcp, byte[] macBytes, byte[] ivBytes) {
		wrappingMethod = new KMIPDataEnumeration(4325534, wamv);
		if (ekuid != null)
			encryptionKeyID = new KMIPDataTextString(4325524, ekuid);
		else if (ekcp != null)
			throw new IllegalArgumentException("Unique Identifier of the Encryption Key must be specified if the Cryptographic Parameters of the Encryption Key is specified");
		encryptionKeyCryptoParameters = ekcp;
		if (msuid != null)
			macSignatureKeyID = new KMIPDataTextString(4325524, msuid);
		else if (mskcp != null)
			throw new IllegalArgumentException("Unique Identifier of the MAC/Signature Key must be specified if the Cryptographic Parameters of the MAC/Signature Key is specified");
		macSignatureKeyCryptoParameters = mskcp;
		if (macBytes != null)
			macSignature = new KMIPDataOctetString(4325453, macBytes);
		if (ivBytes != null)
			ivCounterNonce = new KMIPDataOctetString(4325437, ivBytes);
	}
	
	/**
	 * Any of these raises KMIPException with code 7: a null structure, a wrong outer tag, or a
	 * structure with no children. Children are read in order. Null children are logged and
	 * skipped, and tags the switch does not list go to handleUnrecognized.
	 */
	public KMIPKeyWrappingData(ParsingContext ctx, KMIPDataStruct kdo) throws KMIPException {
		if (kdo == null)
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_KEY_WRAPPING_DATA"));
		if (kdo.getTag() != 4325446) {
			throw new KMIPException(7, "Tag is not Key Wrapping Data");
		}
		ArrayList<KMIPDataTypeObject> data = kdo.getValue();
		if (data != null && data.size() != 0) {
			
			// These flags record whether each key information structure appeared at all. That lets
			// a structure that is present but lacks a Unique Identifier be rejected after the
			// loop, even though its ID field stayed null.
			boolean encryptionKeyStructFound = false;
			boolean macSignatureKeyStructFound = false;		
			int i = 0;
			int len = data.size();
			logger.debug(Messages.getString("KMIPKeyWrappingData.3"));
			while (i < len) {
				KMIPDataTypeObject val = data.get(i++);
				if (val == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
				}
				else {
					int tag = val.getTag();
					switch(tag) {
					case 4325534: // Wrapping Method
						// Utilities.writeValue is given the current field and the tag, and it
						// decides whether this occurrence is stored; the same check guards every
						// case below.
						if (Utilities.writeValue(wrappingMethod, tag))
							wrappingMethod = val.getDataEnum(tag);
						break;
					case 4325430: // Encryption Key Information
						if (Utilities.writeValue(encryptionKeyID, tag)) {
							KMIPDataStruct eki = val.getDataStruct(tag);
							// The ID and the parameters both come from the same inner structure.
							// If that structure has no Unique Identifier child, the ID stays null
							// and the check after the loop fails.
							encryptionKeyID = getUniqueIdentifier(eki);
							encryptionKeyCryptoParameters = getCryptographicParameters(ctx, eki);
						}
						// The flag is set even when writeValue declined this occurrence, so the
						// check after the loop still applies.
						encryptionKeyStructFound = true;
						break;
					case 4325454: // MAC/Signature Key Information
						if (Utilities.writeValue(macSignatureKeyID, tag)) {
							KMIPDataStruct mski = val.getDataStruct(tag);
							macSignatureKeyID = getUniqueIdentifier(mski);
							macSignatureKeyCryptoParameters = getCryptographicParameters(ctx, mski);
						}
						macSignatureKeyStructFound = true;
						break;
					case 4325453: // MAC/Signature
						if (Utilities.writeValue(macSignature, tag))
							macSignature = val.getDataOctetString(tag);
						break;
					case 4325437: // IV/Counter/Nonce
						if (Utilities.writeValue(ivCounterNonce, tag))
							ivCounterNonce = val.getDataOctetString(tag);
						break;
					default:
						// Unknown tags go to the KMIPConfig policy, which may throw and so end
						// parsing.
						handleUnrecognized(ctx, val);
						break;						
					}
				}
			}
			// For example, a structure holding only an IV/counter/nonce gets through the loop but
			// fails here, because no Wrapping Method was seen. One holding a Wrapping Method plus
			// an Encryption Key Information without a Unique Identifier fails at the next check
			// instead.
			if (wrappingMethod == null)
				throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_WRAPPING_METHOD"));
			if (encryptionKeyStructFound && encryptionKeyID == null)
				throw new KMIPException(7, KMIPText.getErrorFieldIsNull(Messages.getString("KMIPKeyWrappingData.14")));
			if (macSignatureKeyStructFound && macSignatureKeyID == null)
				throw new KMIPException(7, KMIPText.getErrorFieldIsNull(Messages.getString("KMIPKeyWrappingData.15")));
		}
		else {
			throw new KMIPException(7, KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_WRAPPING_DATA"));
		}
	}
	
	/**
	 * Returns the first child tagged as a Unique Identifier of text string type. It returns null
	 * when the structure is null, empty or has no such child; other children are ignored.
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
	 * Runs the same search for a Cryptographic Parameters child of structure type and parses it
	 * with the given context. Exceptions from that parse propagate to the constructor.
	 */
	private CryptographicParameters getCryptographicParameters(ParsingContext ctx, KMIPDataStruct kds) throws KMIPException {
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
		if (encryptionKeyID == null)
			return null;
		return encryptionKeyID.getValue();
	}
	
	public CryptographicParameters getEncryptionKeyCryptographicParameters() {
		return encryptionKeyCryptoParameters;
	}
	
	public String getMacSignatureKeyUniqueIdentifier() {
		if (macSignatureKeyID == null)
			return null;
		return macSignatureKeyID.getValue();
	}
	
	public CryptographicParameters getMacSignatureKeyCryptographicParameters() {
		return macSignatureKeyCryptoParameters;
	}
	
	public void setMACSignature(byte[] macSig) {
		if (macSig == null)
			macSignature = null;
		else
			macSignature = new KMIPDataOctetString(4325453, macSig);
	}
	
	public byte[] getMACSignature() {
		if (macSignature == null)
			return null;
		return macSignature.getValue();
	}
	
	public void setIVCounterNonce(byte[] cn) {
		if (cn == null)
			ivCounterNonce = null;
		else
			ivCounterNonce = new KMIPDataOctetString(4325437, cn);
	}
	
	public byte[] getIVCounterNonce() {
		if (ivCounterNonce == null)
			return null;
		return ivCounterNonce.getValue();
	}
	
	/**
	 * Emits the nesting the parsing constructor expects. A key's ID and parameters are wrapped
	 * together in its key information structure only when the ID is set, so parameters without an
	 * ID are never written.
	 */
	public KMIPDataStruct getKMIPDataTypeObject() {
		KMIPDataStruct kdo = new KMIPDataStruct(4325446);
		kdo.add(wrappingMethod);
		if (encryptionKeyID != null) {
			if (encryptionKeyCryptoParameters != null) {
				KMIPDataStruct data = encryptionKeyCryptoParameters.getKMIPData();
				// The parameters' own structure is retagged as Cryptographic Parameters, because
				// getCryptographicParameters matches on that tag when this output is parsed again.
				data.setTag(4325419);
				kdo.add(new KMIPDataStruct(4325430, encryptionKeyID, data));
			}
			else {
				kdo.add(new KMIPDataStruct(4325430, encryptionKeyID));
			}
		}
		if (macSignatureKeyID != null) {
			if (macSignatureKeyCryptoParameters != null) {
				KMIPDataStruct data = macSignatureKeyCryptoParameters.getKMIPData();
				data.setTag(4325419);
				kdo.add(new KMIPDataStruct(4325454, macSignatureKeyID, data));
			}
			else {
				kdo.add(new KMIPDataStruct(4325454, macSignatureKeyID));
			}
		}
		kdo.add(macSignature);
		kdo.add(ivCounterNonce);
		return kdo;
	}
	protected void handleUnrecognized(ParsingContext ctx, KMIPDataTypeObject val) throws KMIPException {
		KMIPConfig.getInstance().ignoreUnknownFields(ctx, val, KMIPText.getFieldName("KMIPText.FIELD_KEY_WRAPPING_DATA"));
	}
	/**
	 * Key information sections appear only when the key's ID is set, with its parameters printed
	 * inside the same braces.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPKeyWrappingData"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325534, wrappingMethod, ""));   //$NON-NLS-1$
		if (encryptionKeyID != null) {
			sb.append(Messages.getString("KMIPKeyWrappingData.9")); //$NON-NLS-1$
			sb.append(" { ");  //$NON-NLS-1$
			sb.append(Utilities.getVariableValueAsString(4325524, encryptionKeyID));
			if (encryptionKeyCryptoParameters != null) {
				sb.append(encryptionKeyCryptoParameters.toOnelineString());
			}
			sb.append(" } "); //$NON-NLS-1$
		}
		if (macSignatureKeyID != null) {
			sb.append(Messages.getString("KMIPKeyWrappingData.12")); //$NON-NLS-1$
			sb.append(" { "); //$NON-NLS-1$
			sb.append(Utilities.getVariableValueAsString(4325524, macSignatureKeyID, ""));   //$NON-NLS-1$
			if (macSignatureKeyCryptoParameters != null) {
				sb.append(macSignatureKeyCryptoParameters.toOnelineString());
			}
			sb.append(" } "); //$NON-NLS-1$
		}
		sb.append(Utilities.getVariableValueAsString(4325453, macSignature));
		sb.append(Utilities.getVariableValueAsString(4325437, ivCounterNonce));
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}
}
