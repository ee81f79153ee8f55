/*
 * Declares the cryptographic services that the KMIP client code calls, as an interface with no
 * implementation here. Wrapping comes in two layers: the byte forms work on raw material, while
 * the managed object forms work on whole objects and are the only ones to declare IOException,
 * EncoderException or DecoderException. Conversions between JCE keys, byte encodings and
 * transparent key material sit beside them, along with pad and unPad for block sizes. The caller
 * sets the random sources through setters instead of passing them to each call.
 */
package com.ibm.tklm.kmip.util;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentKeyMaterial;
import com.ibm.tklm.kmip.decoder.DecoderException;
import com.ibm.tklm.kmip.encoder.EncoderException;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.proxy.KMIPProxyException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The cryptographic work of the KMIP client: key wrapping and unwrapping as a Key Wrapping Data
 * describes it, conversions between key encodings, and padding.
 */
public interface KMIPCrypto {

	/**
	 * Two separate random sources are kept, a plain Random and a SecureRandom, and only the
	 * SecureRandom can be read back.
	 */
	public void setRandom(Random random);

	public SecureRandom getSecureRandom();

	public void setSecureRandom(SecureRandom random);

	/**
	 * Counterpart of the byte unwrap below, which takes the matching decryption and verification
	 * keys and the same kind of Key Wrapping Data.
	 */
	public byte[] wrap(byte[] object, KMIPKey encryptKey, KMIPKey macKey, KMIPKeyWrappingData wrappingData)
			throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, IllegalArgumentException,
			InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException, SignatureException, KMIPException;

	public byte[] unwrap(byte[] object, KMIPKey decryptKey, KMIPKey verifyKey, KMIPKeyWrappingData data)
			throws IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, SignatureException, KMIPException;

	/**
	 * Besides the keys and the Key Wrapping Data, this form takes attributes, which the byte form
	 * has no place for.
	 */
	public KMIPManagedObject wrap(KMIPManagedObject wrappedObject, KMIPKey encryptKey, KMIPKey macKey,
			KMIPKeyWrappingData wrappingData, KMIPAttribute[] attrs) throws IOException, NoSuchPaddingException,
			NoSuchAlgorithmException, NoSuchProviderException, IllegalArgumentException,
			InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, IllegalStateException,
			IllegalBlockSizeException, BadPaddingException, SignatureException, KMIPException, EncoderException;

	/**
	 * Also declares KMIPProxyException, so a failure here can reach the caller as a client-side
	 * error with its own reason code.
	 */
	public KMIPManagedObject unwrap(KMIPManagedObject wrappedObject, KMIPKey decryptKey, KMIPKey verifyKey,
			KMIPKeyWrappingData data) throws IOException, IllegalBlockSizeException, BadPaddingException,
			InvalidKeySpecException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException, SignatureException, KMIPException, KMIPProxyException,
			DecoderException;

	/**
	 * Two routes to a JCE Key: from encoded bytes, which can fail on the key spec, algorithm or
	 * provider, or from transparent material, which fails only with InvalidKeyException.
	 */
	public Key deduceKey(byte[] keyMaterial) throws InvalidKeySpecException, NoSuchAlgorithmException,
			NoSuchProviderException;

	public Key deduceKey(KMIPTransparentKeyMaterial keyMaterial) throws InvalidKeyException;

	/**
	 * The byte overloads take a key that is already encoded and give it back in the named
	 * encoding; every conversion reports a key it cannot handle as InvalidKeyException.
	 */
	public byte[] producePKCS1Bytes(PrivateKey key) throws InvalidKeyException;

	public byte[] producePKCS1Bytes(PublicKey key) throws InvalidKeyException;

	public byte[] producePKCS1Bytes(byte[] key) throws InvalidKeyException;

	public byte[] producePKCS8Bytes(byte[] key) throws InvalidKeyException;

	public byte[] producePKCS8Bytes(PrivateKey key) throws InvalidKeyException;

	public byte[] produceX509Bytes(byte[] key) throws InvalidKeyException;

	public byte[] produceX509Bytes(PublicKey key) throws InvalidKeyException;

	public KMIPTransparentKeyMaterial produceTransparentKey(byte[] key) throws InvalidKeyException;

	public byte[] pad(byte[] toBePaddedBytes, int paddingMethod, int blockSize) throws NoSuchPaddingException;

	/**
	 * There is no block size parameter, so the amount to strip must be read from the padded bytes
	 * themselves; malformed padding shows up as BadPaddingException.
	 */
	public byte[] unPad(byte[] paddedBytes, int paddingMethod) throws BadPaddingException, NoSuchPaddingException;
}
