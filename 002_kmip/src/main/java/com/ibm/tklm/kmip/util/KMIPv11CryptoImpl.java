package com.ibm.tklm.kmip.util;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingData;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.DecoderException;
import com.ibm.tklm.kmip.encoder.EncoderException;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.proxy.KMIPProxyException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;

/**
 * <p>
 * KMIPv11 implementation of KMIP cryptography.
 * </p>
 *
 */
public class KMIPv11CryptoImpl extends KMIPCryptoImpl {
	/**
	 * Log4j initialization
	 */
	private static Logger logger = Logger.getLogger(KMIPv11CryptoImpl.class.getName());

	/**
	 * This function encapsulates the session key, if included, and wrapping key.
	 */
	public KMIPManagedObject wrap(KMIPManagedObject managedObject,
								KMIPKey wrappingKey,
								KMIPKey wrappingSessionKey,
								KMIPKeyWrappingData wrappingData,
								KMIPAttribute[] attonfields)
		throws IOException,
			NoSuchPaddingException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			IllegalArgumentException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			InvalidKeySpecException,
			IllegalStateException,
			IllegalBlockSizeException,
			BadPaddingException,
			SignatureException,
			KMIPException,
			EncoderException {
		// Check for requested encoding
		if ((wrappingData != null) && (wrappingData instanceof KMIPv11KeyWrappingData)) {
			// Only v1.1 wrapping data carries an encoding option. Null or any other wrapping data
			// type falls through to the parent wrap.
			KMIPv11KeyWrappingData wvdata = (KMIPv11KeyWrappingData)wrappingData;
			Integer en = wvdata.getEncodingOption();
			if (en != null) {
				int encodingOption = en;
				// With NO_ENCODING the raw key material bytes are wrapped, rather than a TTLV
				// encoding of the key value.
				if (encodingOption == KMIPEncodingOption.NO_ENCODING) {
					// Encoding option is NO_ENCODING so we have to get access to the "actual" 
					// key material.
					int objectType = managedObject.getObjectType();
					byte[] returnedMaterial = null;
					byte[] wrapped = null;
					// Only the four key object types hold a key block; any other type is rejected
					// with its object type shown in hex.
					switch (objectType) {
						case KMIPObjectType.SYMMETRIC_KEY:
						case KMIPObjectType.PUBLIC_KEY:
						case KMIPObjectType.PRIVATE_KEY:
						case KMIPObjectType.SPLIT_KEY:
							KMIPKey k = (KMIPKey) managedObject;
							KMIPKeyBlock mob = k.getKeyBlock();
							// Triple-wrap is not explicitly disallowed, only logged
							if (mob.isWrapped()) {
								logger.debug("Key value already wrapped");
							}
							if (wrappingData == null) {
								wrappingData = mob.getKeyWrappingData();
							}
							KMIPDataTypeObject obj = mob.getKeyValue().getkeyMaterial();
							// 8 is the TTLV Octet String item type
							if (8 == obj.getType()) {
								// The cast relies on the item type check above.
								returnedMaterial = ((KMIPDataOctetString) obj).getValue();
							} else {
								// Key material of any other item type cannot be wrapped as raw
								// bytes.
								throw new KMIPException(18,
									"Key Material not of type Octet String");
							}
							// This is the byte-array wrap, which is given the raw material instead
							// of the managed object.
							wrapped = wrap(returnedMaterial, wrappingKey, wrappingSessionKey, wrappingData);
							switch (objectType) {
								case KMIPObjectType.SYMMETRIC_KEY:
								case KMIPObjectType.PUBLIC_KEY:
								case KMIPObjectType.PRIVATE_KEY:
								case KMIPObjectType.SPLIT_KEY:
									// A new key block and key are built from the original block,
									// the wrapped bytes and the wrapping data; the object passed
									// in is not changed here.
									KMIPKeyBlock block = new KMIPKeyBlock(mob,
										wrapped,
										wrappingData);
									KMIPKey key = new KMIPKey(objectType, block);
									String uid = managedObject.getUniqueIdentifier();
									// The unique identifier is copied only when the source object
									// has one.
									if (uid != null) {
										key.setUniqueIdentifier(uid);
									}
									return key;
								default:
									throw new IllegalArgumentException(MessageFormat.format("Object type not supported, cannot wrap: {0}",
										Utilities.intToHex(objectType)));
							}
						default:
							throw new IllegalArgumentException(MessageFormat.format("Object type not supported, cannot wrap: {0}",
								Utilities.intToHex(objectType)));
					}
				} else if (encodingOption != KMIPEncodingOption.TTLV_ENCODING) {
					// The default is TTLV if not specified.
					throw new KMIPException(18, "Encoding Option not supported");
				}
				// If it didn't throw above then we have an encoding of TTLV_ENCODING and we can continue
			}
			// Also if the encoding option is null then we've defaulted to TTLV_ENCODING and we can continue
		}
		// Not dealing with encoding so default to the older path
		return super.wrap(managedObject, wrappingKey, wrappingSessionKey, wrappingData, attonfields);
	}

	/**
	 * Rebuilds the key from the unwrapped material according to the encoding option.
	 * 
	 * @throws java.io.IOException
	 * @throws com.ibm.tklm.kmip.decoder.DecoderException 
	 * @throws com.ibm.tklm.kmip.KMIPException 
	 * @throws KMIPProxyException 
	 */
	@Override
	protected KMIPKey reconstructKey(int objectType, KMIPKeyBlock mob, byte[] material) throws KMIPException, IOException, DecoderException, KMIPProxyException {
		logger.debug("Entering KMIPv11CryptoImpl.reconstructKey");
		byte[] inflatedKeyInfo = null;
		KMIPKeyValue keyValue;
		switch (objectType) {
			case KMIPObjectType.SYMMETRIC_KEY:
			case KMIPObjectType.PUBLIC_KEY:
			case KMIPObjectType.PRIVATE_KEY:
			case KMIPObjectType.SPLIT_KEY:
				// Check for non-default encoding
				int encodingOption = KMIPEncodingOption.TTLV_ENCODING;
				// The encoding defaults to TTLV unless v1.1 wrapping data names an option,
				// matching wrap. A null kwd fails instanceof, so it also defaults to TTLV.
				KMIPKeyWrappingData kwd = mob.getKeyWrappingData();
				logger.debug("KeyWrappingData = " + kwd);
				if (kwd instanceof KMIPv11KeyWrappingData) {
					KMIPv11KeyWrappingData wvdata = (KMIPv11KeyWrappingData) kwd;
					Integer en = wvdata.getEncodingOption();
					if (en != null) {
						encodingOption = en;
					}
				}
				// No encoding is the only other option available besides TTLV
				if ((encodingOption != KMIPEncodingOption.NO_ENCODING) &&
					(encodingOption != KMIPEncodingOption.TTLV_ENCODING)) {
					// Any option other than NO_ENCODING or TTLV is rejected with the same code
					// that wrap uses.
					throw new KMIPException(18, "Encoding Option not supported");
				}
				if (encodingOption == KMIPEncodingOption.TTLV_ENCODING) {
					logger.debug("Input specifies or defaulted to TTLV encoding");
					return super.reconstructKey(objectType, mob, material);
				} else {
					logger.debug("Input specifies no encoding");
				}
				// With no encoding the unwrapped material is a plain byte array, so the key
				// value is rebuilt here as an octet string; the TTLV case is left to the super class.
				inflatedKeyInfo = material;
				// With no encoding the unwrapped bytes are the key material itself, so they are
				// used as they are under the KEY_MATERIAL tag.
				KMIPDataOctetString keyObject = new KMIPDataOctetString(
						KMIPTag.KEY_MATERIAL, inflatedKeyInfo);
				keyValue = new KMIPKeyValue(keyObject);
				logger.debug("New KeyValue = " + keyValue);
				// The new block is derived from the wrapped block but carries the plain key value.
				KMIPKeyBlock newBlock = new KMIPKeyBlock(mob, keyValue);
				logger.debug("New KeyBlock = " + newBlock);
				KMIPKey newkey = new KMIPKey(objectType, newBlock);
				return newkey;
			default:
				throw new IllegalArgumentException("Object type not supported, cannot unwrap: " +
					Utilities.intToHex(objectType));
		}
	}
}
