package com.ibm.tklm.kmip.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentDHPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentDHPublicKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentDSAPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentDSAPublicKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentECDHPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentECDHPublicKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentECMQVPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentECMQVPublicKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentKeyMaterial;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentRSAPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentRSAPublicKey;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.DecoderException;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.EncoderException;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.proxy.KMIPProxyException;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAMultiPrimePrivateCrtKeySpec;
import java.security.spec.RSAOtherPrimeInfo;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * This class implements the KMIPCrypto interface.  A KMIPCryptoImpl object
 * is used to perform cryptographic functions on KMIP managed objects, such
 * as wrapping and unwrapping, or MAC/Signing and MAC/Signature verification.
 *
 */
public class KMIPCryptoImpl implements KMIPCrypto
{
  /** The logger */
  private static final Logger logger = Logger.getLogger(KMIPCryptoImpl.class.getName());
  public static final long AES_KEYWRAP_IV = 0xA6A6A6A6A6A6A6A6L;
  
  protected Encoder encoder;
  protected Decoder decoder;
  protected SecureRandom cipherSecureRandom;
  protected Random random;

  /**
   * Create a <i>KMIPCryptoImpl</i> object.
   */
  public KMIPCryptoImpl()
  {
    encoder = new TTLVEncoder();
    decoder = new TTLVDecoder();
    random = new SecureRandom();
  }

  public Decoder getDecoder()
  {
    return decoder;
  }

  public Encoder getEncoder()
  {
    return encoder;
  }

  public Random getRandom()
  {
    return random;
  }

  public void setDecoder(Decoder decoder)
  {
    this.decoder = decoder;
  }

  public void setEncoder(Encoder encoder)
  {
    this.encoder = encoder;
  }

  /**
   * Set the random number generator, if any.
   *
   * @param random The random number generator.
   * @exception NullPointerException Thrown if the random argument
   *            is null.
   */
  @Override
  public void setRandom(Random random)
  {
    if (random == null) {
      throw new NullPointerException("Random is null");
    }
    this.random = random;
  }

  /**
   * Wrap the given managed object.
   *
   * @param object The TTLV-encoded managed object to be wrapped.
   *
   * @param encryptKey The encryption key.
   * 
   * @param macKey The MAC/Signing key.
   * 
   * @param wrappingData The wrapping data.
   * 
   * @return The wrapped, TTLV-encoded managed object.
   * 
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception NoSuchPaddingException Thrown if a requested cryptographic padding method is
   *            is not known by the provider.
   * @exception IllegalBlockSizeException Thrown if the object does not have
   *            valid padding for the block size of the cipher.
   * @exception BadPaddingException Thrown if the object does not have valid 
   *            padding for the block size of the cipher.
   * @exception KMIPException Thrown if the wrapping method is not supported.
   * @exception InvalidAlgorithmParameterException Thrown if the provided encryption key has
   *             parameters that are inappropriate for the cipher algorithm.
   * @exception InvalidKeySpecException Thrown is the provided encryption key cannot be used due
   *             to an unrecognized key spec.
   * @exception InvalidKeyException Thrown if an invalid key is used.
   */
  @Override
  public byte[] wrap(byte[] object, KMIPKey encryptKey, KMIPKey macKey, KMIPKeyWrappingData wrappingData)
      throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, IllegalArgumentException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, IllegalStateException, IllegalBlockSizeException, 
      BadPaddingException, SignatureException, KMIPException
  {
    // Get the Wrapping Method and figure out how we're going to wrap
    int wrappingMethod = wrappingData.getWrappingMethod();

    // Make sure we can support this method (TR-31 is not supported)
    if (wrappingMethod == 5) {
      throw new KMIPException(5,
          MessageFormat.format("The Wrapping Method is not supported: {0}", Utilities.getWrappingMethodAsString(wrappingMethod)));
    }

    // Do encryption if requested (Encrypt, Encrypt then MAC/sign)
    byte[] encryptionResults = null;
    if ((wrappingMethod == 1) || (wrappingMethod == 3)) {
      encryptionResults = kmipEncrypt(object, encryptKey, wrappingData);
    }

    // Do MAC/Signing if requested
    byte[] signatureResults = null;
    if (wrappingMethod == 3) {
      // MAC/Sign previous results
      signatureResults = kmipMacSign(encryptionResults, macKey, wrappingData);
    } else if (wrappingMethod == 2 || wrappingMethod == 4) {
      // MAC/Sign the managed object
      signatureResults = kmipMacSign(object, macKey, wrappingData);
    }

    // Set the MAC/Signature, if there is one
    if (signatureResults != null) {
      wrappingData.setMACSignature(signatureResults);
    }

    // Check if MAC/Sign then Encrypt.
    if (wrappingMethod == 4) {
      // Encrypt the concatenation of the managed object and the MAC/Signature.
      encryptionResults = kmipEncrypt(Utilities.concatBytes(object, signatureResults), encryptKey, wrappingData);
    } else if (wrappingMethod == 2) {
      // MAC/Sign only, the managed object itself is returned unencrypted.
      encryptionResults = object;
    }
    
    return encryptionResults;
  }

  /**
   * Unwrap the given managed object.
   * 
   * @param object The TTLV-encoded managed object to be unwrapped.
   *
   * @param decryptKey The decryption key.
   * 
   * @param verifyKey The MAC/Signing key.
   * 
   * @param data The wrapping data.
   * 
   * @return The unwrapped, TTLV-encoded managed object.
   * 
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception NoSuchPaddingException Thrown if a requested cryptographic padding method is
   *            is not known by the provider.
   * @exception IllegalBlockSizeException Thrown if the object does not have
   *            valid padding for the block size of the cipher.
   * @exception BadPaddingException Thrown if the object does not have valid 
   *            padding for the block size of the cipher.
   * @exception KMIPException Thrown if the MAC/Signature cannot be verified.
   * @exception InvalidAlgorithmParameterException Thrown if the provided encryption key has
   *             parameters that are inappropriate for the cipher algorithm.
   * @exception InvalidKeySpecException Thrown is the provided encryption key cannot be used due
   *             to an unrecognized key spec.
   * @exception InvalidKeyException Thrown if an invalid key is used.
   * @exception SignatureException Thrown if the MAC/Signature cannot be verified.
   */
  @Override
  public byte[] unwrap(byte[] object, KMIPKey decryptKey, KMIPKey verifyKey, KMIPKeyWrappingData data)
      throws IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, 
              InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, 
              NoSuchProviderException, NoSuchPaddingException, SignatureException, KMIPException
  {
    // Get the Wrapping Method
    int wrappingMethod = data.getWrappingMethod();

    byte[] decrypted = null;

    // Check if we need to perform decryption
    if ( (wrappingMethod == 1) || 
         (wrappingMethod == 3) || 
         (wrappingMethod == 4) ) {
      decrypted = kmipDecrypt(object, decryptKey, data);
    } else if (wrappingMethod == 2) {
      decrypted = object;
    }

    // Strip the MAC/Signature from the decrypted bytes
    if (wrappingMethod == 4) {
      byte[] sig = data.getMACSignature();
      int len = (sig == null) ? 0 : sig.length;
      decrypted = Utilities.mostSignificantBytes(decrypted, null, decrypted.length - len);
    }

    // Check if we need to MAC/Signature verify
    if (wrappingMethod == 3) {
      if (!kmipVerifyMACSignature(object, verifyKey, data)) {
          throw new KMIPException(10, Messages.getString("KMIPCryptoImpl.1"));
      } else {
        logger.debug("MAC/Signature verification successful");
      }
    } else if (wrappingMethod == 2 || wrappingMethod == 4) {
      if (!kmipVerifyMACSignature(decrypted, verifyKey, data)) {
        throw new KMIPException(10, "KMIPCryptoImpl.2");
      } else {
        logger.debug("MAC/Signature verification successful");
      }
    }
    
    return decrypted;
  }

  @Override
  public SecureRandom getSecureRandom()
  {
    return this.cipherSecureRandom;
  }

  @Override
  public void setSecureRandom(SecureRandom random)
  {
    this.cipherSecureRandom = random;
  }

/**
   * Encrypt the given object.
   *
   * @param object The object to be encrypted.
   *
   * @param encryptKey The encryption key.
   * 
   * @param wrappingData The wrapping data.
   * 
   * @return The encrypted object.
   * 
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception NoSuchPaddingException Thrown if a requested cryptographic padding method is
   *            is not known by the provider.
   * @exception IllegalBlockSizeException Thrown if the object does not have
   *            valid padding for the block size of the cipher.
   * @exception BadPaddingException Thrown if the object does not have valid 
   *            padding for the block size of the cipher.
   * @exception KMIPException Thrown if the key type, algorithm or block cipher mode is not supported.
   * @exception InvalidAlgorithmParameterException Thrown if the provided encryption key has
   *             parameters that are inappropriate for the cipher algorithm.
   * @exception InvalidKeyException Thrown if an invalid key is used.
   */
  public byte[] kmipEncrypt(byte[] object, KMIPKey encryptKey, KMIPKeyWrappingData wrappingData)
      throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, IllegalArgumentException, InvalidKeyException, 
             InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IllegalStateException, KMIPException
  {
    int algorithm = encryptKey.getKeyBlock().getCryptographicAlgorithm();
    int keyFormatType = encryptKey.getKeyBlock().getKeyFormatType();

    switch (keyFormatType) {
      case 1: // Raw
      case 3: // PKCS#1
      case 4: // PKCS#8
      case 5: // X.509
        break;

      default :
          throw new KMIPException(8,
              MessageFormat.format("The key value type of the encryption key is not supported: {0}", keyFormatType));
    }
    
    // Check for wrapping data inside the key
    if (encryptKey.getKeyBlock().getKeyWrappingData() != null) {
      throw new IllegalArgumentException("Wrapping key cannot be wrapped");
    }

    byte[] result = null;

    // Process based on the algorithm
    switch (algorithm) {
      case 1: // DES
      case 2: // 3DES
      case 3: // AES
        // Symmetric algorithm
        Integer padding = wrappingData.getEncryptionKeyCryptographicParameters().getPaddingMethod();
        byte[] iv = wrappingData.getIVCounterNonce();
        byte[] keyStuff = ((KMIPDataOctetString) encryptKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
        Integer bcm = wrappingData.getEncryptionKeyCryptographicParameters().getBlockCipherMode();
        if (bcm == null) {
            throw new KMIPException(7, Messages.getString("KmipCryptoImpl.3"));
        } else {
          switch (bcm) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
              result = cipherProcess(Cipher.ENCRYPT_MODE, algorithm, bcm, padding, keyStuff, object, wrappingData);  
              break;
            case 13: // NIST Key Wrap
              if (algorithm != 3) {
                throw new KMIPException(5, 
                    MessageFormat.format("KmipCryptoImpl.4", Utilities.getBlockCipherMode(bcm)));
              }
              result = aesWrap(object, keyStuff, iv, padding);
              break;
            default:
                throw new KMIPException(5, 
                    MessageFormat.format("KmipCryptoImpl.5", Utilities.getCryptoAlgorithm(algorithm), Utilities.getBlockCipherMode(bcm)));
          }
        }
        break;
      case 4: // RSA
        // Try asymmetric RSA
        result = rsaWrap(object, encryptKey, wrappingData.getEncryptionKeyCryptographicParameters());
        break;
      default:
        throw new KMIPException(5,
            MessageFormat.format("KmipCryptoImpl.1", Utilities.getCryptoAlgorithm(algorithm)));
    }
    return result;
  }

  /**
   * Decrypt the given object.
   *
   * @param object The object to be decrypted.
   *
   * @param decryptKey The decryption key.
   * 
   * @param data The wrapping data.
   * 
   * @return The decrypted object.
   * 
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception NoSuchPaddingException Thrown if a requested cryptographic padding method is
   *            is not known by the provider.
   * @exception IllegalBlockSizeException Thrown if the object does not have
   *            valid padding for the block size of the cipher.
   * @exception BadPaddingException Thrown if the object does not have valid 
   *            padding for the block size of the cipher.
   * @exception KMIPException Thrown if the key type, algorithm or block cipher mode is not supported.
   * @exception InvalidAlgorithmParameterException Thrown if the provided encryption key has
   *             parameters that are inappropriate for the cipher algorithm.
   * @exception InvalidKeySpecException Thrown is the provided encryption key cannot be used due
   *             to an unrecognized key spec.
   * @exception InvalidKeyException Thrown if an invalid key is used.
   */
  public byte[] kmipDecrypt(byte[] object, KMIPKey decryptKey, KMIPKeyWrappingData data)
          throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, 
                 BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, KMIPException, InvalidKeySpecException
  {
    int type = decryptKey.getObjectType();
    CryptographicParameters cps = data.getEncryptionKeyCryptographicParameters();
    Integer blockCipherMode = cps.getBlockCipherMode();
    Integer paddingMethod = cps.getPaddingMethod();
    int algorithm = decryptKey.getKeyBlock().getCryptographicAlgorithm();
    int keyFormatType = decryptKey.getKeyBlock().getKeyFormatType();
    byte[] keyStuff = ((KMIPDataOctetString)decryptKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue();

    // Check if the wrapping key is wrapped
    if (decryptKey.getKeyBlock().getKeyWrappingData() != null) {
      throw new IllegalArgumentException("The wrapping key cannot itself already be wrapped");
    }

    byte[] result = null;

    // Process based on the key type
    switch (type) {
      case 2: // Symmetric key
        switch (keyFormatType) {
          case 1: // Raw
          case 7: // Transparent symmetric key
            // Symmetric algorithm
            if (algorithm == 3 && 
                blockCipherMode != null && blockCipherMode.intValue() == 13) {
              byte[] iv = data.getIVCounterNonce();
              result = aesUnwrap(object, keyStuff, iv);
            } else {
              try {
                  result = cipherProcess(Cipher.DECRYPT_MODE, algorithm, blockCipherMode, paddingMethod, keyStuff, object, data);
              } catch (Exception e) {
                 e.printStackTrace();
                 throw new KMIPException(5, 
                     MessageFormat.format("The Wrapping Algorithm and/or Block Cipher Mode is not supported: {0}, {1}", 
                         Utilities.getCryptoAlgorithm(algorithm), Utilities.getBlockCipherMode(blockCipherMode)));
              }
            }
            break;
          default :
              throw new KMIPException(8,
                  MessageFormat.format("The key value type of the decryption key is not supported: {0}", keyFormatType));
        }
        break;
      case 3: // Public key
      case 4: // Private key
        // Asymmetric Wrapping Key, check for RSA
        if (algorithm != 4) {
          throw new KMIPException(8,
              MessageFormat.format("The algorithm of the decryption key is not supported: {0}", algorithm));
        }
        result = rsaUnwrap(object, decryptKey, cps);
        break;
      default:
        throw new KMIPException(8,
            MessageFormat.format("The key type of the decryption key is not supported: {0}", type));
    }
    return result;
  }

  /**
   * Produce a MAC or Signature on the given managed object.
   * 
   * @param object The TTLV-encoded managed object for which a MAC or Signature should be produced.
   * 
   * @param macSignKey The MAC/Signing key.
   * 
   * @param wrappingData The wrapping data.
   * 
   * @return The MAC/Signature for the given managed object.
   */
  public byte[] kmipMacSign(byte[] object, KMIPKey macSignKey, KMIPKeyWrappingData wrappingData) 
      throws KMIPException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException,
      InvalidKeyException, NoSuchProviderException
  {
    // Try getting pad method from wrapping data, may be null if CryptographicParameters==null
    CryptographicParameters cps = wrappingData.getMacSignatureKeyCryptographicParameters();
    Integer padding = null;
    if (cps != null) {
      padding = cps.getPaddingMethod();
    }

    // Get the MAC/Sign algorithm
    int algorithm = macSignKey.getKeyBlock().getCryptographicAlgorithm();

    // Pad the data to be signed, if necessary
    byte[] buf = null;
    if (padding != null) {
      int blocksz = getPaddingBlockSize(algorithm);
      buf = pad(object, padding, blocksz);
    } else {
      buf = Utilities.copyOfByteArray(object, null);
    }

    // Init
    int type = macSignKey.getObjectType();
    byte[] results = null;
    byte[] keyStuff;

    // Perform the relevant MACs or Signatures 
    switch (type) {
      case 2: // Symmetric key
        keyStuff = ((KMIPDataOctetString)macSignKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
        results = mac(algorithm, buf, getKey(macSignKey.getObjectType(), algorithm, keyStuff));
        break;
      case 4: // Private key
        keyStuff = ((KMIPDataOctetString)macSignKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
        results = sign(algorithm, buf, (PrivateKey)getKey(macSignKey.getObjectType(), algorithm, keyStuff));
        break;
      default:
        throw new KMIPException(10,
            "MAC/Signing not supported for object type: " + Utilities.getObjectTypeAsString(type));
    }
    return results;
  }

  /**
   * Verify the MAC/Signature on the given managed object.
   * 
   * @param object The TTLV-encoded managed object whose MAC/Signature should be verified.
   * 
   * @param verifyKey The MAC/Signing key.
   * 
   * @param wrappingData The wrapping data.
   * 
   * @return true if the MAC/Signature is verified successfully.  Otherwise, return false.
   */
  public boolean kmipVerifyMACSignature(byte[] object, KMIPKey verifyKey, KMIPKeyWrappingData wrappingData) 
    throws KMIPException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, 
    SignatureException, NoSuchProviderException
  {
    // Try pad method from wrapping data, may be null
    CryptographicParameters cps = wrappingData.getMacSignatureKeyCryptographicParameters();
    Integer padding = null;
    if (cps != null) {
      padding = cps.getPaddingMethod();
    }

    // Init
    int algorithm = verifyKey.getKeyBlock().getCryptographicAlgorithm();

    // Figure out the MAC/Signature key to call the right function
    byte[] keyStuff;
    boolean result = false;

    // Pad the data to be verified, if necessary
    byte[] buf = Utilities.copyOfByteArray(object, null);
    if (padding != null) {
      buf = pad(buf, padding, getPaddingBlockSize(algorithm));
    }

    // Call the MAC or signature verification function
    switch (verifyKey.getObjectType()) {
      case 2: // Symmetric key
        keyStuff = ((KMIPDataOctetString)verifyKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
        result = Utilities.compareByteArray(mac(algorithm, buf, getKey(verifyKey.getObjectType(), algorithm, keyStuff)),
                                            wrappingData.getMACSignature());
        break;
      case 3: // Public key
        keyStuff = ((KMIPDataOctetString)verifyKey.getKeyBlock().getKeyValue().getkeyMaterial()).getValue();
        PublicKey key = (PublicKey)getKey(verifyKey.getObjectType(), algorithm, keyStuff);
        result = verifySignature(algorithm, buf, wrappingData.getMACSignature(), key);
        break;
      default:
        throw new KMIPException(5,
            "The MAC/Signature could not be verified since the MAC key type was not supported");
    }
    return result;
  }
  
  /* Utility routines */

  /**
   * Encrypt or decrypt the given data according to the chosen algorithm, block cipher mode, and padding method.
   * 
   * @param cipherOp The Cipher operation mode, either (Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE).
   * 
   * @param algorithm The cryptographic algorithm.
   * 
   * @param blockCipherMode The block cipher mode.
   * 
   * @param paddingMethod The padding method.
   * 
   * @param keyStuff The encoded encryption key bytes.
   * 
   * @param toTransform The data to be transformed.
   * 
   * @param data The wrapping data holding the initialization vector/counter/nonce value (maybe null).
   * 
   * @return The transformed(encrypted or decrypted) bytes.
   * 
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception NoSuchPaddingException Thrown if a requested cryptographic padding method is
   *            is not known by the provider.
   * @exception IllegalBlockSizeException Thrown if the object does not have
   *            valid padding for the block size of the cipher.
   * @exception BadPaddingException Thrown if the object does not have valid 
   *            padding for the block size of the cipher.
   * @exception KMIPException Thrown if a padding method is required but not specified.
   * @exception InvalidAlgorithmParameterException Thrown if the provided encryption key has
   *             parameters that are inappropriate for the cipher algorithm.
   * @exception InvalidKeyException Thrown if an invalid key is used.
   */
  public byte[] cipherProcess(int cipherOp, int algorithm, Integer blockCipherMode, Integer paddingMethod, byte[] keyStuff, 
                               byte[] toTransform, KMIPKeyWrappingData data) 
     throws NoSuchAlgorithmException, KMIPException, NoSuchPaddingException, InvalidKeyException, 
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException
  {
    // Init
    byte[] iv = data.getIVCounterNonce();
    String cipherAlg = Utilities.getCryptoAlgorithm(algorithm);
    /*
     * If the provider does not know the requested padding method, use
     * NoPadding and pad (encrypt) or unpad (decrypt) the data here instead.
     */
    
    byte[] toUse = toTransform;
    boolean fixUp = false;

    Cipher cipher;
    try {
        cipher = getCipher(cipherOp, algorithm, blockCipherMode, paddingMethod);
    } catch (NoSuchPaddingException nspe) {
        if (paddingMethod == null) {
            throw new KMIPException(10, "No Padding Method specified and algorithm requires a padding method");
        }
        cipher = getCipher(cipherOp, algorithm, blockCipherMode, 1);
        fixUp = true;
        if (cipherOp == Cipher.ENCRYPT_MODE) {
            int blocksz = getPaddingBlockSize(algorithm);
            toUse = pad(toTransform, paddingMethod, blocksz);
        }
    }

    logger.debug(MessageFormat.format("Using Cipher Provider: {0}", cipher.getProvider().toString()));
    logger.debug(MessageFormat.format("Using Cipher algorithm: {0}", cipher.getAlgorithm()));

    // Set up the crypto parameters
    SecretKeySpec keyParam = new SecretKeySpec(keyStuff, cipherAlg);
    IvParameterSpec ivParam = null;
    if (iv != null) {
      ivParam = new IvParameterSpec(iv);
    }

    // Setup and perform the cipher operation
    Cipher myCipher = cipher;
    logger.debug(MessageFormat.format("Max allowed key length: {0}", Cipher.getMaxAllowedKeyLength(Utilities.getCryptoAlgorithm(algorithm))));
    if (this.cipherSecureRandom != null) {
      myCipher.init(cipherOp, keyParam, ivParam, this.cipherSecureRandom);
    } else {
      myCipher.init(cipherOp, keyParam, ivParam);
    }
    byte[] result = myCipher.doFinal(toUse);
    
    // Save the IV if necessary
    if (ivParam == null) {
      data.setIVCounterNonce(myCipher.getIV());
    }

    // Do we need to chop off the padding?
    if (cipherOp == Cipher.DECRYPT_MODE && fixUp) {
        result = unPad(result, paddingMethod);
    }

    return result;
  }

  /**
   * AES Key Wrap as defined in RFC 3394.
   * 
   * @param iv may be null or of a length other than 64 bits, in which case it defaults to 0xA6A6A6A6A6A6A6A6
   */
  public byte[] aesWrap(byte[] P, byte[] KEK, byte[] iv, Integer paddingMethod) throws NoSuchPaddingException, NoSuchAlgorithmException, 
  NoSuchProviderException, IllegalArgumentException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, 
  BadPaddingException, IllegalStateException
  {
      // Validate inputs
      if (P == null) {
          throw new IllegalArgumentException("Plaintext is null");
      }
      byte[] P2 = P;
      if ((paddingMethod != null) && (paddingMethod.intValue() != 1)) {
          // Pad the plaintext
          int blocksz = getPaddingBlockSize(3);
          P2 = pad(P, paddingMethod, blocksz);
      }
      if (P2.length % 8 != 0) {
          throw new IllegalArgumentException("Ciphertext is not a multiple of 64 bits, padding required");
      }
      logger.debug(MessageFormat.format("plaintext length (bits): {0}", (P2.length * 8)));
      logger.debug(MessageFormat.format("kek length (bits): {0}", (KEK.length * 8)));

      // Setup crypto machinery
      SecretKey keyEncryptionKey = new SecretKeySpec(KEK, "AES");
      byte[] A = null;
      if (iv != null) {
          if (iv.length == 8) {
              A = iv;
          } else {
              logger.debug("Invalid length of specified IV, must be 64 bits long - using default IV");
          }
      }
      if (A == null) {
          A = Utilities.longToByteArray(AES_KEYWRAP_IV);
      }
      IvParameterSpec ipv = new IvParameterSpec(A);

      // 1) Initialize
      // 2) Divide P into 64bit blocks
      int n = P2.length/8;
      byte[][] R = new byte[n][];
      for (int i = 0; i < n; i++) {
          R[i] = new byte[8];
          for (int j = 0; j < 8; j++) {
              R[i][j] = P2[8*i + j];
          }
      }
      // The raw AES block operation is used, without padding.
      Cipher c = Cipher.getInstance("AES/ECB/NoPadding", Crypto.getStaticProviderName()); 
      logger.debug(MessageFormat.format("Max allowed key length: {0}", Cipher.getMaxAllowedKeyLength("AES")));
      c.init(Cipher.ENCRYPT_MODE, keyEncryptionKey);

      // 3) Do 6 * n cycles
      for (int j = 0; j < 6; j++) {
          for (int i = 0; i < n; i++) {
              // 1 & 2 & 3
              byte[] myBlock = Utilities.concatBytes(A, R[i]);
              byte[] B = c.doFinal(myBlock);
              B = Utilities.mostSignificantBytes(B, null, 16);
              // 4
              byte[] T = Utilities.longToByteArray((n*j) + (i+1));
              byte[] msb = Utilities.mostSignificantBytes(B, null, 8);
              for (int k = 0; k < 8; k++) {
                  A[k] = (byte)(msb[k] ^ T[k]);
              }
              // 5
              Utilities.leastSignificantBytes(B, R[i], 8);
          }
      }

      // 4) Output
      byte[] ret = Utilities.copyOfByteArray(A, new byte[(R.length + 1) * 8]);
      for (int i = 0; i < R.length; i++) {
          for (int j = 0; j < R[i].length; j++) {
              ret[8 + (i * 8) + j] = R[i][j];
          }
      }
      return ret;
  }

  /**
   * AES Key Unwrap as defined in RFC 3394.
   */
  public byte[] aesUnwrap(byte[] C, byte[] KEK, byte[] iv) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, 
  InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException
  {
      // Check inputs
      if (C == null) {
          throw new IllegalArgumentException("Ciphertext is null");
      }
      if (C.length % 8 != 0) {
          throw new IllegalArgumentException("Ciphertext is not a multiple of 64 bits");
      }
      logger.debug(MessageFormat.format("plaintext length (bits): {0}", (C.length * 8)));
      logger.debug(MessageFormat.format("kek length (bits): {0}", (KEK.length * 8)));
      
      // Setup crypto machinery
      SecretKey keyEncryptionKey = new SecretKeySpec(KEK, "AES");
      if (iv == null) {
          iv = Utilities.longToByteArray(AES_KEYWRAP_IV);
      }
      IvParameterSpec ipv = new IvParameterSpec(iv);
      
      // 1) Initialize
      byte[] A = Utilities.mostSignificantBytes(C, null, 8);
      logger.debug(MessageFormat.format("A: {0}", Utilities.byteArrayToHexString(A)));
      int n = (C.length/8) - 1;
      byte[][] R = new byte[n][];
      for (int i = 0; i < R.length; i++) {
          R[i] = new byte[8];
          for (int j = 0; j < 8; j++) {
              R[i][j] = C[8 + (i*8) + j];
          }
      }
      // The raw AES block operation is used, without padding.
      Cipher c = Cipher.getInstance("AES/ECB/NoPadding", Crypto.getStaticProviderName());
      logger.debug(MessageFormat.format("Max allowed key length: {0}", Cipher.getMaxAllowedKeyLength("AES")));
      c.init(Cipher.DECRYPT_MODE, keyEncryptionKey);
      
      // 2) Compute intermediate values
      for (int j = 5; j >= 0; j--) {
          for (int i = n - 1; i >= 0; i--) {
              // 1
              byte[] T = Utilities.longToByteArray((n*j) + (i+1));
              // 2
              byte[] xored = new byte[8];
              for (int k = 0; k < 8; k++) {
                  xored[k] = (byte)(A[k] ^ T[k]);
              }
              byte[] toDecipher = Utilities.concatBytes(xored, R[i]);
              // 3 & 4
              byte[] B = Utilities.mostSignificantBytes(c.doFinal(toDecipher), null, 16);
              A = Utilities.mostSignificantBytes(B, A, 8);
              Utilities.leastSignificantBytes(B, R[i], 8);
          }
      }
      
      // 3) Output
      byte[] expectedIv = (iv.length == 8) ? iv : Utilities.longToByteArray(AES_KEYWRAP_IV);
      if (!Utilities.compareByteArray(expectedIv, A)) {
          logger.error("IV values do not match, expected: " + Utilities.byteArrayToHexString(expectedIv) + ", received: " + Utilities.byteArrayToHexString(A));
          throw new BadPaddingException("AES key unwrap integrity check failed: IV values do not match");
      }
      byte[] ret = new byte[R.length*8];
      for (int i = 0; i < R.length; i++) {
          for (int j = 0; j < R[i].length; j++) {
              ret[(i*8) + j] = R[i][j];
          }
      }
      return ret;
  }

  /**
   * Perform an RSA key unwrap using the provided <i>wrappingKeyObject</i> and <i>cServ</i>.
   * <p/>
   * <i>cServ</i> should be an object of type CryptographicParameters.
   *
   * @param wrappedKey The bytes for the wrapped key.
   *
   * @param wrappingKeyObject The RSA wrapping key.
   *
   * @param cServ The cryptographic parameters.
   *
   * @return The unwrapped key as a byte array.
   *
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception BadPaddingException Thrown if the wrappedKey does not have valid 
   *            padding for the block size of the cipher.
   * @exception NoSuchPaddingException Thrown if a requested cryptographic padding method is
   *            is not known by the provider.
   * @exception KMIPException Thrown if the padding method is not supported.
   * @exception InvalidKeyException Thrown if an invalid key is used.
   * @exception IllegalBlockSizeException Thrown if the wrappedKey does not have
   *            valid padding for the block size of the cipher.
   */
  private byte[] rsaUnwrap(byte[] wrappedKey, KMIPKey wrappingKeyObject, CryptographicParameters cServ) 
      throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, KMIPException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
  {
    Key wrappingKey = null;
    // Cipher to use, default to PKCS1
    String transform = "PKCS1Padding";

    Integer pad = cServ.getPaddingMethod();
    if (pad == null) {
        throw new KMIPException(10, "No Padding Method specified");
    }
    int paddingMethod = pad.intValue();

    // PKCS1 v1.5 (8) or OAEP (2)
    if ((paddingMethod == 8) || (paddingMethod == 2)) {
      if (paddingMethod == 8) {
        transform = "PKCS1Padding";
      } else {
        String pre = "OAEPWith";
        String post = "andMGF1Padding";
        String hashName = "SHA1";
        // The hash alg is only needed for the OAEP approach..
        Integer hash = cServ.getHashingAlgorithm();
        if (hash != null) {
          switch (hash) {
            case 4:
              hashName = "SHA1";
              break;
            case 6:
              hashName = "SHA256";
              break;
            case 7:
              hashName = "SHA384";
              break;
            case 8:
              hashName = "SHA512";
              break;
            default:
                throw new KMIPException(10, "Unsupported OAEP Hashing Method specified");
          }
        }
        transform = pre + hashName + post;
      }
    } else {
      throw new KMIPException(10, "Unsupported Padding Method specified");
    }
    logger.debug("Padding is " + transform);
    
    Cipher c = Cipher.getInstance("RSA/ /" + transform);
    KMIPKeyBlock kb = wrappingKeyObject.getKeyBlock();
    KMIPDataOctetString kTemp = (KMIPDataOctetString)kb.getKeyValue().getkeyMaterial();
    try {
      byte[] wrappingKeyBytes = kTemp.getValue();
      try {
        wrappingKey = deduceKey(wrappingKeyBytes);
      } catch (InvalidKeySpecException e) {
        logger.debug("problem using deduceKey", e);
      }
      if (wrappingKey == null) {
        throw new KMIPException(10, "Unsupported key format for wrapping key");
      }
      c.init(Cipher.DECRYPT_MODE, wrappingKey);
      logger.debug("Unwrapping key algorithm is " + wrappingKey.getAlgorithm());
      logger.debug("Key to be unwrapped is\n"+new HexDumpEncoder().encodeBuffer(wrappedKey));
      return c.doFinal(wrappedKey);
    } catch (InvalidKeyException e) {
      logger.debug("Error trying to process KMIPKey", e);
      throw e;
    }
  }

  private byte[] rsaWrap(byte[] wrappingKey, KMIPKey payloadKeyObject, CryptographicParameters cServ) 
    throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, KMIPException, NoSuchPaddingException, IllegalBlockSizeException
  {
    Key payloadKey = null;
    // Cipher to use, default to PKCS1
    String transform = "PKCS1Padding";

    Integer pad = cServ.getPaddingMethod();
    if (pad == null) {
        throw new KMIPException(10, "No Padding Method specified");
    }
    int paddingMethod = pad.intValue();

    // PKCS1 v1.5 (8) or OAEP (2)
    if ((paddingMethod == 8) || (paddingMethod == 2)) {
      if (paddingMethod == 8) {
        transform = "PKCS1Padding";
      } else {
        String pre = "OAEPWith";
        String post = "andMGF1Padding";
        String hashName = "SHA1";
        // The hash alg is only needed for the OAEP approach..
        Integer hash = cServ.getHashingAlgorithm();
        if (hash != null) {
          switch (hash) {
            case 4:
              hashName = "SHA1";
              break;
            case 6:
              hashName = "SHA256";
              break;
            case 7:
              hashName = "SHA384";
              break;
            case 8:
              hashName = "SHA512";
              break;
            default:
                throw new KMIPException(10, "Unsupported OAEP Hashing Method specified");
          }
        }
        transform = pre + hashName + post;
      }
    } else {
      throw new KMIPException(10, "Unsupported Padding Method specified");
    }
    logger.debug("Padding is " + transform);    
    Cipher c = Cipher.getInstance("RSA/ /" + transform);

    KMIPKeyBlock kb = payloadKeyObject.getKeyBlock();
    logger.debug(kb.toString());
    KMIPDataOctetString kTemp = (KMIPDataOctetString)kb.getKeyValue().getkeyMaterial();
    logger.debug(kTemp.toString());
    try {
      byte[] payloadKeyBytes = kTemp.getValue();
      try {
        payloadKey = deduceKey(payloadKeyBytes);
      } catch (InvalidKeySpecException e) {
        logger.debug("problem using deduceKey", e);
      }
      if (payloadKey == null) {
        throw new KMIPException(10, "Unsupported key format for wrapping key");
      }
      c.init(Cipher.WRAP_MODE, payloadKey);
      logger.debug("Wrapping key is\n"+payloadKey.toString());
      logger.debug("Length of key to be wrapped is " + wrappingKey.length);
      return c.wrap(new MySecretKey(wrappingKey));
    } catch (InvalidKeyException e) {
      logger.debug("Error trying to process KMIPKey", e);
      throw e;
    }  
  }

  private static class MySecretKey implements SecretKey
  {
    private static final long serialVersionUID = -3901428611088097726L;
    byte[] myBytes;

    MySecretKey(byte[] keyBytes)
    {
      myBytes = keyBytes.clone();
    }

    @Override
    public String getAlgorithm()
    {
      return "dunno";
    }

    @Override
    public byte[] getEncoded()
    {
      return myBytes.clone();
    }

    @Override
    public String getFormat()
    {
      return "RAW";
    }
  }

  @Override
  public Key deduceKey(byte[] kmBytes)
      throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException
  {
    KeySpec kspec = null;

    try {
      DerInputStream is = new DerInputStream(kmBytes);
      // parse the wrapper
      if (is.peekByte() != (byte) 0x30) { // SEQUENCE
        throw new InvalidKeySpecException("input is not a DER sequence");
      }
      DerValue seq = is.getDerValue();
      switch (seq.getData().peekByte()) {
        case 0x02: // INTEGER
        {
          BigInteger val1 = seq.getData().getBigInteger();
          if (!BigInteger.ZERO.equals(val1) && !BigInteger.ONE.equals(val1)) {
            // value isn't 0 or 1, so it looks like an RSA public key
            BigInteger publicExponent = seq.getData().getBigInteger();
            kspec = new RSAPublicKeySpec(val1, publicExponent);
            break;
          }
          // look ahead at next seq.data
          if (BigInteger.ZERO.equals(val1) 
              && (seq.getData().peekByte() == (byte) 0x30)) {
            seq = seq.getData().getDerValue();
            if (seq.getData().peekByte() == (byte) 0x06) {
              // OBJECT IDENTIFIER, so PKCS8
              kspec = new PKCS8EncodedKeySpec(kmBytes);
              break;
            }
          }
          // PKCS1 RSA private key
          boolean multiPrime = false;
          boolean hasCrtValues = false;
          BigInteger primeP = null;
          BigInteger primeQ = null;
          BigInteger primeExponentP = null;
          BigInteger primeExponentQ = null;
          BigInteger crtCoefficient = null;
          BigInteger[] priminfo = new BigInteger[3];

          BigInteger modulus = seq.getData().getBigInteger();
          BigInteger publicExponent = seq.getData().getBigInteger();
          BigInteger privateExponent = seq.getData().getBigInteger();
          ArrayList<RSAOtherPrimeInfo> otherPrimeList = new ArrayList<RSAOtherPrimeInfo>();
          try {
            primeP = seq.getData().getBigInteger();
            primeQ = seq.getData().getBigInteger();
            primeExponentP = seq.getData().getBigInteger();
            primeExponentQ = seq.getData().getBigInteger();
            crtCoefficient = seq.getData().getBigInteger();
            hasCrtValues = true;
            try {
              DerValue val = seq.getData().getDerValue();
              while (true) {
                // this loop ends when we fall off the end of the buffer
                for (int i = 0; i < priminfo.length; i++) {
                  priminfo[i] = val.getData().getBigInteger();
                }
                otherPrimeList.add(new RSAOtherPrimeInfo(priminfo[0],
                    priminfo[1], priminfo[2]));
                multiPrime = true;
              }
            } catch (IOException e) { // ignore, end of sequence
            }
          } catch (IOException e) { // ignore, no CRT values
          }

          if (multiPrime) {
            kspec = new RSAMultiPrimePrivateCrtKeySpec(modulus,
                publicExponent, privateExponent, primeP,
                primeQ, primeExponentP, primeExponentQ,
                crtCoefficient, otherPrimeList
                    .toArray(new RSAOtherPrimeInfo[0]));
          } else if (hasCrtValues) {
            kspec = new RSAPrivateCrtKeySpec(modulus,
                publicExponent, privateExponent, primeP,
                primeQ, primeExponentP, primeExponentQ,
                crtCoefficient);
          } else {
            kspec = new RSAPrivateKeySpec(modulus, privateExponent);
          }
          break;
        }
        case 0x30: // SEQUENCE, so X.509
          kspec = new X509EncodedKeySpec(kmBytes);
          break;
        default:
          throw new InvalidKeySpecException("unrecognized key encoding");
      }
    } catch (IOException e) {
      // rewrap it and re-throw
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
    System.out.println(kspec.toString());
    KeyFactory kFactory = KeyFactory.getInstance("RSA", Crypto.getStaticProviderName());
    Key result = null;
    // public key specs
    if ((kspec instanceof X509EncodedKeySpec)
        || (kspec instanceof RSAPublicKeySpec)
        || (kspec instanceof ECPublicKeySpec)
        || (kspec instanceof DHPublicKeySpec)
        || (kspec instanceof DSAPublicKeySpec)) {
      result = kFactory.generatePublic(kspec);
    } else { // private
      result = kFactory.generatePrivate(kspec);
    }
    return result;
  }

  @Override
  public Key deduceKey(KMIPTransparentKeyMaterial ktkm) throws InvalidKeyException
  {
    Key key = null;
    try {
      if (ktkm instanceof KMIPTransparentRSAPrivateKey || ktkm instanceof KMIPTransparentRSAPublicKey)
      {
        KeyFactory kf = KeyFactory.getInstance("RSA", Crypto.getStaticProviderName());
        if (ktkm instanceof KMIPTransparentRSAPublicKey) {
          BigInteger modulus = ((KMIPTransparentRSAPublicKey)ktkm).getModulus();
          BigInteger exponent = ((KMIPTransparentRSAPublicKey)ktkm).getPublicExponent();
          RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
          key = kf.generatePublic(spec);
        } else {
          BigInteger modulus = ((KMIPTransparentRSAPrivateKey)ktkm).getModulus();
          BigInteger PrivExp = ((KMIPTransparentRSAPrivateKey)ktkm).getPrivateExponent();
          BigInteger exponent = ((KMIPTransparentRSAPrivateKey)ktkm).getPublicExponent();
          BigInteger p = ((KMIPTransparentRSAPrivateKey)ktkm).getP();
          BigInteger q = ((KMIPTransparentRSAPrivateKey)ktkm).getQ();
          BigInteger PExp = ((KMIPTransparentRSAPrivateKey)ktkm).getPrimeExponentP();
          BigInteger QExp = ((KMIPTransparentRSAPrivateKey)ktkm).getPrimeExponentQ();
          BigInteger Crt = ((KMIPTransparentRSAPrivateKey)ktkm).getCRTCoefficient();
          RSAPrivateKeySpec spec = null;
          if (exponent == null || p == null || q == null || PExp == null || QExp == null || Crt == null) {
            spec = new RSAPrivateKeySpec(modulus, PrivExp);
          } else {
            spec = new RSAPrivateCrtKeySpec(modulus, exponent, PrivExp, p, q, PExp, QExp, Crt);
          }
          key = kf.generatePrivate(spec);
        }
      } else if ( (ktkm instanceof KMIPTransparentDHPrivateKey) || (ktkm instanceof KMIPTransparentDHPublicKey) ||
                  (ktkm instanceof KMIPTransparentDSAPrivateKey) || (ktkm instanceof KMIPTransparentDSAPublicKey) || 
                  (ktkm instanceof KMIPTransparentECDHPrivateKey) || (ktkm instanceof KMIPTransparentECDHPublicKey) || 
                  (ktkm instanceof KMIPTransparentECMQVPrivateKey) || (ktkm instanceof KMIPTransparentECMQVPublicKey)) { 
        throw new InvalidKeyException("unhandled key type");
      }
      if (key == null) {
        throw new InvalidKeyException("unhandled key type");
      }
    } catch (Exception e) {
      if (!(e instanceof InvalidKeyException)) {
        e = new InvalidKeyException(e);
      }
      throw (InvalidKeyException) e;
    }
    return key;
  }

  @Override
  public byte[] producePKCS1Bytes(PrivateKey key) throws InvalidKeyException
  {
    if (!(key instanceof RSAPrivateKey)) {
      throw new InvalidKeyException("only handle RSAPrivateKey");
    }
    DerOutputStream dos = new DerOutputStream();
    DerValue[] seqData = null;

    if (key instanceof RSAPrivateCrtKey) {
      RSAPrivateCrtKey privCrtKey = (RSAPrivateCrtKey) key;
      seqData = new DerValue[9];
      seqData[0] = new DerValue((byte) 0x02, BigInteger.ZERO.toByteArray()); // INTEGER
      seqData[1] = new DerValue((byte) 0x02, privCrtKey.getModulus().toByteArray()); // INTEGER
      seqData[2] = new DerValue((byte) 0x02, privCrtKey.getPublicExponent().toByteArray()); // INTEGER
      seqData[3] = new DerValue((byte) 0x02, privCrtKey.getPrivateExponent().toByteArray()); // INTEGER
      seqData[4] = new DerValue((byte) 0x02, privCrtKey.getPrimeP().toByteArray()); // INTEGER
      seqData[5] = new DerValue((byte) 0x02, privCrtKey.getPrimeQ().toByteArray()); // INTEGER
      seqData[6] = new DerValue((byte) 0x02, privCrtKey.getPrimeExponentP().toByteArray()); // INTEGER
      seqData[7] = new DerValue((byte) 0x02, privCrtKey.getPrimeExponentQ().toByteArray()); // INTEGER
      seqData[8] = new DerValue((byte) 0x02, privCrtKey.getCrtCoefficient().toByteArray()); // INTEGER
    } else {
      RSAPrivateKey privKey = (RSAPrivateKey) key;
      seqData = new DerValue[3];
      seqData[0] = new DerValue((byte) 0x02, BigInteger.ZERO.toByteArray()); // INTEGER
      seqData[1] = new DerValue((byte) 0x02, privKey.getModulus().toByteArray()); // INTEGER
      seqData[2] = new DerValue((byte) 0x02, privKey.getPrivateExponent().toByteArray()); // INTEGER
    }
    try {
      dos.putSequence(seqData);
    } catch (IOException e) {
      throw new InvalidKeyException(e);
    }
    return dos.toByteArray();
  }

  @Override
  public byte[] producePKCS1Bytes(PublicKey key) throws InvalidKeyException
  {
    if (!(key instanceof RSAPublicKey)) {
      throw new InvalidKeyException("only handle RSAPublicKey");
    }
    DerOutputStream dos = new DerOutputStream();
    RSAPublicKey pubKey = (RSAPublicKey) key;
    DerValue[] seqData = new DerValue[2];
    seqData[0] = new DerValue((byte) 0x02, pubKey.getModulus().toByteArray()); // INTEGER
    seqData[1] = new DerValue((byte) 0x02, pubKey.getPublicExponent().toByteArray()); // INTEGER
    try {
      dos.putSequence(seqData);
    } catch (IOException e) {
      throw new InvalidKeyException(e);
    }
    return dos.toByteArray();
  }

  @Override
  public byte[] producePKCS1Bytes(byte[] key) throws InvalidKeyException
  {
    byte[] result = null;
    try {
      Key keyObj = deduceKey(key);
      if (keyObj instanceof RSAPrivateKey) {
        result = producePKCS1Bytes((PrivateKey) keyObj);
      } else if (keyObj instanceof RSAPublicKey) {
        result = producePKCS1Bytes((PublicKey) keyObj);
      } else {
        throw new InvalidKeyException("not an RSA key");
      }
    } catch (Exception e) {
      throw new InvalidKeyException(e);
    }
    return result;
  }

  @Override
  public byte[] producePKCS8Bytes(byte[] key) throws InvalidKeyException
  {
    byte[] result = null;
    try {
      Key keyObj = deduceKey(key);
      if (keyObj instanceof PrivateKey) {
        result = keyObj.getEncoded();
      } else {
        throw new InvalidKeyException("not a private key");
      }
    } catch (Exception e) {
      throw new InvalidKeyException(e);
    }
    return result;
  }

  @Override
  public byte[] producePKCS8Bytes(PrivateKey key) throws InvalidKeyException
  {
    byte[] result = null;
    try {
      result = key.getEncoded();
    } catch (Exception e) {
      throw new InvalidKeyException(e);
    }
    return result;
  }

  @Override
  public byte[] produceX509Bytes(byte[] key) throws InvalidKeyException
  {
    byte[] result = null;
    try {
      Key keyObj = deduceKey(key);
      if (keyObj instanceof PublicKey) {
        result = keyObj.getEncoded();
      } else {
        throw new InvalidKeyException("not a public key");
      }
    } catch (Exception e) {
      throw new InvalidKeyException(e);
    }
    return result;
  }

  @Override
  public byte[] produceX509Bytes(PublicKey key) throws InvalidKeyException
  {
    byte[] result = null;
    try {
      result = key.getEncoded();
    } catch (Exception e) {
      throw new InvalidKeyException(e);
    }
    return result;
  }

  @Override
  public KMIPTransparentKeyMaterial produceTransparentKey(byte[] key) throws InvalidKeyException
  {
    KMIPTransparentKeyMaterial result = null;
    try {
      Key keyObj = deduceKey(key);
      if (!("RSA".equals(keyObj.getAlgorithm()))) {
        throw new InvalidKeyException("not an RSA key");
      }
      if (keyObj instanceof PrivateKey) {
        BigInteger P = null;
        BigInteger Q = null;
        BigInteger PExp = null;
        BigInteger QExp = null;
        BigInteger Crt = null;
        BigInteger exponent = null;

        if (keyObj instanceof RSAPrivateCrtKey) {
          RSAPrivateCrtKey key2 = (RSAPrivateCrtKey) keyObj;
          exponent = key2.getPublicExponent();
          P = key2.getPrimeP();
          Q = key2.getPrimeQ();
          PExp = key2.getPrimeExponentP();
          QExp = key2.getPrimeExponentQ();
          Crt = key2.getCrtCoefficient();
        }
        BigInteger modulus = ((RSAPrivateKey)keyObj).getModulus();
        BigInteger PrivExp = ((RSAPrivateKey)keyObj).getPrivateExponent();
        result = new KMIPTransparentRSAPrivateKey(modulus,PrivExp,exponent,P,Q,PExp,QExp,Crt);
      } else if (keyObj instanceof PublicKey) {
        result = new KMIPTransparentRSAPublicKey(((RSAPublicKey)keyObj).getModulus(),((RSAPublicKey)keyObj).getPublicExponent());
      } else {
        throw new InvalidKeyException("not a recognizable RSA key");
      }
    } catch (Exception e) {
      throw new InvalidKeyException(e);
    }
    return result;
  }

  /*
   * <p/>Perform a signature using the given <i>algorithm</i>, <i>message</i>,
   * and <i>key</i>.
   * <p/>The <i>algorithm</i> selects the hashing algorithm, see getSignatureAlgorithm.
   *
   * @param algorithm The signing algorithm.
   *
   * @param message The byte array of data to sign.
   *
   * @param key The signing key
   *
   * @return A byte array containing the signature.
   *
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception InvalidKeyException Thrown if an invalid key is used.
   * @exception SignatureException Thrown if a signature is invalid.
   */
  public byte[] sign(int algorithm, byte[] message, PrivateKey key) 
    throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, KMIPException
  {
    String signingAlg = getSignatureAlgorithm(algorithm, key);
    Signature s = Signature.getInstance(signingAlg, Crypto.getStaticProviderName());
    s.initSign(key);
    s.update(message);
    return s.sign();
  }

  /**
   * Verify the signature given a <i>message</i>, signature <i>sig</i>, and a
   * <i>PublicKey verifyKey</i>.  The given <i>algorithm</i> must match that used
   * to create the signature.
   *
   * @param algorithm The signing algorithm.
   *
   * @param message The byte array of data to verify.
   * 
   * @param sig The signature.

   * @param verifyKey The public verification key.
   * 
   * @return A boolean indicating if the signature has been verified.
   * 
   * @exception KMIPException Thrown if the signature is missing, or the hashing algorithm is not supported.
   * 
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * 
   * @exception InvalidKeyException Thrown if an invalid key is used.
   * 
   * @exception SignatureException Thrown if a signature is invalid.
   */
  public boolean verifySignature(int algorithm, byte[] message, byte[] sig, PublicKey verifyKey)
    throws KMIPException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException
  {
    if (sig == null) {
      throw new KMIPException(10, "The Key Wrapping Data does not contain the MAC/Signature");
    }
    String signingAlg = getSignatureAlgorithm(algorithm, verifyKey);
    Signature s = Signature.getInstance(signingAlg, Crypto.getStaticProviderName());
    s.initVerify(verifyKey);
    s.update(message);
    return s.verify(sig);
  }

  /**
   * Utility routine to get the right signature algorithm for a given hashing algorithm and verification key type.
   * 
   * @param algorithm The signature/hashing algorithm.
   *
   * @param verifyKey The public verification key.
   * 
   * @return A java.security.Signature compatible signing algorithm.
   * 
   * @throws KMIPException Thrown if the hashing algorithm is not supported.
   * 
   * @see java.security.Signature
   */
  public String getSignatureAlgorithm(int algorithm, Key verifyKey) throws KMIPException
  {
    // Build the signature algorithm: hash + key type
    String hashAlg = null;
    switch (algorithm) {
      case 1:
        hashAlg = "MD2";
        break;
      case 3:
        hashAlg = "MD5";
        break;
      case 4:
        hashAlg = "SHA";
        break;
      case 6:
        hashAlg = "SHA256";
        break;
      case 7:
        hashAlg = "SHA384";
        break;
      case 8:
        hashAlg = "SHA512";
        break;
      default:
        throw new KMIPException(10,
            "Hashing algorithm not supported: " + Utilities.intToHex(algorithm));
    }

    return (hashAlg + "with" + verifyKey.getAlgorithm());
  }

  /**
   * Utility routine to get a cipher based on the chosen algorithm different modes.
   * <p/>
   * @param algorithm The cryptographic algorithm.
   * 
   * @param blockCipherMode The block cipher mode.
   * 
   * @param paddingMethod The KMIP padding method.
   * 
   * @return The <i>javax.crypto.Cipher</i> object.
   * 
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception NoSuchPaddingException Thrown if a requested cryptographic padding method is
   *            is not known by the provider.
   * @exception KMIPException Thrown if AES is used without both block cipher mode and padding method.
   */
  public Cipher getCipher(int cipherOp, int algorithm, Integer blockCipherMode, Integer paddingMethod) 
    throws NoSuchAlgorithmException, NoSuchPaddingException, KMIPException, NoSuchProviderException
  {
    // Throw error if 1 provided but not the other for AES
    if (algorithm == 3) {
      if ((blockCipherMode == null) || (paddingMethod == null)) {
        throw new KMIPException(7, "Block Cipher Mode and Padding Method must both be specified for AES");
      }
    }
    
    Cipher ret = null;
    String cipherAlg = Utilities.getCryptoAlgorithm(algorithm);
    if (blockCipherMode != null) {
      String cipherTxform = cipherAlg + "/" + Utilities.getBlockCipherMode(blockCipherMode);
      
      if (paddingMethod != null) {
          String cipherTxformWithPadding = cipherTxform + "/" + getPaddingMethod(paddingMethod);
          ret = Cipher.getInstance(cipherTxformWithPadding, Crypto.getStaticProviderName());
      } else {
          ret = Cipher.getInstance(cipherTxform, Crypto.getStaticProviderName());
      }
    } else {
      ret = Cipher.getInstance(cipherAlg, Crypto.getStaticProviderName());
    }
    return ret;
  }
  
  /**
   * Utility routine to get a MAC based on a given algorithm.
   *
   * @param algorithm The signing algorithm to use.
   *
   * @param message A byte array of data to sign.
   * 
   * @param key The signing key.
   * 
   * @return The MAC value.
   * 
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception InvalidKeyException Thrown if an invalid key is used.
   * @exception KMIPException Thrown if the algorithm is not supported.
   */
  public byte[] mac(int algorithm, byte[] message, Key key) 
    throws NoSuchAlgorithmException, InvalidKeyException, KMIPException, NoSuchProviderException
  {
    Mac mac = null;

    switch (algorithm) {
      case 7:
        mac = Mac.getInstance("HmacSHA1", Crypto.getStaticProviderName());
        break;
      case 9:
        mac = Mac.getInstance("HmacSHA256", Crypto.getStaticProviderName());
        break;
      case 11:
        mac = Mac.getInstance("HmacSHA512", Crypto.getStaticProviderName());
        break;
      case 12:
        mac = Mac.getInstance("HmacMD5", Crypto.getStaticProviderName());
        break;
      default:
          throw new KMIPException(10, 
              "The requested MAC/Signature algorithm is not supported");
    }
    mac.init(key);
    mac.update(message);
    return mac.doFinal();
  }

  /**
   * Return a java Key given the <i>keyType</i>, <i>algorithm</i> and encoded
   * key bytes.
   *
   * @param keyType The KMIP object type of the key.
   *
   * @param algorithm The cryptographic algorithm for which the Key is dedicated.
   *
   * @param keyStuff The bytes for the encoded key.  Encoding must be compatible
   *            with the <i>keyType</i>.
   *
   * @return A <i>Key</i> object.
   *
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception InvalidKeySpecException Thrown if the key does not have a valid format.
   * @exception KMIPException Thrown if the <i>keyType</i> is not supported.
   */
  public Key getKey(int keyType, int algorithm, byte[] keyStuff)
      throws NoSuchAlgorithmException, InvalidKeySpecException, KMIPException, NoSuchProviderException
  {
    Key key;
    String algorithmStr = Utilities.getCryptoAlgorithm(algorithm);

    switch (keyType) {
      case 4: // Private key
        key = KeyFactory.getInstance(algorithmStr, Crypto.getStaticProviderName()).generatePrivate(new PKCS8EncodedKeySpec(keyStuff));
        break;
      case 3: // Public key
        key = KeyFactory.getInstance(algorithmStr, Crypto.getStaticProviderName()).generatePublic(new X509EncodedKeySpec(keyStuff));
        break;
      case 2: // Symmetric key
        key = new SecretKeySpec(keyStuff, algorithmStr);
        break;
      default:
          throw new KMIPException(10, "Key type not supported: " + algorithmStr);
    }
    return key;
  }


  /**
   * Get the padding block size for the given <i>algorithm</i>.
   *
   * @param algorithm The cryptographic algorithm identifier.
   *
   * @return The padding block size, always 8.
   */
  public int getPaddingBlockSize(int algorithm)
  {
    return 8;
  }

  /**
   * Get the JCA/JCE padding method name for the specified <i>paddingMethod</i>.
   *
   * @param paddingMethod The padding method.
   *
   * @return The padding method name, or null if no padding method is given.
   *
   * @exception NoSuchPaddingException Thrown if a JCA/JCE padding method cannot be found.
   */
  public String getPaddingMethod(Integer paddingMethod) throws NoSuchPaddingException
  {
      if (paddingMethod == null) {
          return null;
      }

    switch (paddingMethod) {
      case 1:
        return "NoPadding";

      case 3:
        return "PKCS5Padding";

      case 4:
        return "SSL3Padding";

      case 7:
        return "ISO10126Padding";
        
      case 8:
        return "PKCS1Padding";
      default:
          throw new NoSuchPaddingException("The padding method is not supported: " + Utilities.getPaddingMethodAsString(paddingMethod.intValue()));
    }
  }

  /*
   * Utility routines - unwrap and reconstruct
   */
  /**
   * Unwrap a KMIP managed object according the provided keys and wrapping data.
   *
   * @param wrappedObject The KMIP managed object to be unwrapped.
   *
   * @param decryptKey The decryption key to be used if the specified WrappingData 
   *            specifies a decryption wrapping method.
   *
   * @param verifyKey The verification key to be used if the specified WrappingData 
   *            specifies a verify wrapping method.
   *
   * @param data The Key Wrapping Data object.  If a Key Wrapping Data object is not provided, then
   *            the Key Wrapping Data of the key block of the object to be unwrapped is used.
   *
   * @return The unwrapped KMIP managed object.
   *
   * @exception IOException Thrown if the unwrapped bytes cannot be read.
   *
   * @exception NoSuchPaddingException Thrown if a requested cryptographic padding method is
   *            is not known by the provider.
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception IllegalBlockSizeException Thrown if the decryptedObject does not have
   *            valid padding for the block size of the cipher.
   * @exception BadPaddingException Thrown if the decryptedObject does not have valid 
   *            padding for the block size of the cipher.
   * @exception KMIPException Thrown if the unwrapping fails.
   * @exception InvalidKeySpecException Thrown is the provided encryption key cannot be used due
   *             to an unrecognized key spec.
   * @exception NoSuchProviderException Thrown if a requested cryptographic 
   *            provider is not known by the provider.
   * @exception InvalidAlgorithmParameterException Thrown if the provided encryption key has
   *             parameters that are inappropriate for the cipher algorithm.
   * @exception InvalidKeyException Thrown if an invalid key is used.
   * @exception SignatureException Thrown if the MAC/signature for the object cannot be verified.
   * @exception KMIPProxyException Thrown if the key value is not wrapped or the unwrapped key value is empty.
   */
  @Override
  public KMIPManagedObject unwrap(KMIPManagedObject wrappedObject, KMIPKey decryptKey, KMIPKey verifyKey, KMIPKeyWrappingData data)
    throws IOException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, 
            InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, 
            NoSuchProviderException, NoSuchPaddingException, SignatureException, KMIPException, KMIPProxyException, DecoderException
  {
    int type = wrappedObject.getObjectType();
    KMIPManagedObject result = null;
    switch (type) {
      case 2:
      case 3:
      case 4:
      case 5:
        KMIPKey k = (KMIPKey) wrappedObject;
        KMIPKeyBlock kb = k.getKeyBlock();
        if (!kb.isWrapped()) {
            throw new KMIPProxyException(5, "Key value not wrapped");
        }
        KMIPKeyWrappingData wrappingData = data;
        if (wrappingData == null) {
          wrappingData = kb.getKeyWrappingData();
        }
        byte[] unwrappedBytes = unwrap(kb.getWrappedKeyValue(), decryptKey, verifyKey, wrappingData);
        result = reconstructKey(type, kb, unwrappedBytes);
        break;

      default:
        throw new IllegalArgumentException("Object type not supported, cannot unwrap: " + Utilities.intToHex(type));
    }

    return result;
  }

  /**
   * Reconstruct a KMIPKey where the KMIPKey is the KMIP managed object and the given kb is the KMIP KeyBlock structure
   * 
   * @param type The KMIP object type of the KMIPKey, passed as an optimization 
   *              to avoid needing to go back up to the enclosing KMIPKey to 
   *              get it.
   * 
   * @param kb The KMIP KeyBlock structure from the KMIPKey.
   * 
   * @param kvBytes The unwrapped key material bytes, which is a TTLV encoded 
   *              KMIPKeyValue structure potentially with Attributes included.
   * 
   * @return A reconstructed KMIPKey object.
   * 
   * @exception KMIPProxyException Thrown if there is a problem with the  
   *              contents of the TTLV encoded KMIPKeyValue structure.
   */
   protected KMIPKey reconstructKey(int type, KMIPKeyBlock kb, byte[] kvBytes) 
     throws KMIPException, IOException, DecoderException, KMIPProxyException 
   {
     logger.debug("Entering KMIPCryptoImpl.reconstructKey");
    KMIPKey retKey = null;

    switch (type) {
      case 2:
      case 3:
      case 4:
      case 5:
        KMIPDataTypeObject decoded = decoder.decode(new ByteArrayInputStream(kvBytes));
        logger.debug("Decoded object type = " + decoded.getType());
        // The unwrapped blob must be a structure
        if (decoded.getType() != 1) {
            throw new IllegalArgumentException("Unwrapped blob not a structure: " + decoded.toString());
        }
        // The tag must be Key Value
        if (decoded.getTag() != 4325445) {
            throw new IllegalArgumentException("Unwrapped blob not a KMIPKeyValue: " + decoded.toString());
        }
        KMIPDataStruct kvData = decoded.getDataStruct(4325445);
        ArrayList attrs = kvData.getValue();
        if (attrs == null) {
            throw new IllegalArgumentException(KMIPText.getErrorStructureIsNull("KMIPText.FIELD_KEY_VALUE"));
        }
        int numAttrs = attrs.size();
        if (numAttrs == 0) {
          throw new KMIPProxyException(5,
                  KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_VALUE"));
        }
        KMIPKeyValue kv = new KMIPKeyValue(null, attrs, 0, numAttrs, kb.getKeyFormatType(), kb.getKeyCompressionType());
        logger.debug("New KeyValue created");
        KMIPKeyBlock rebuiltKB = new KMIPKeyBlock(kb, kv);
        logger.debug("New KeyBlock created");
        retKey = new KMIPKey(type, rebuiltKB);
        break;
      default:
          throw new IllegalArgumentException("Object type not supported, cannot unwrap: " + Utilities.intToHex(type));
    }

    // Success
    return retKey;
  }

  /**
   * Wrap the given KMIP managed object using the provided keys and wrapping data.
   *
   * @param wrappedObject The KMIP managed object to be wrapped.
   *
   * @param encryptKey The encryption key to be used if the specified WrappingData 
   *            specifies an encryption wrapping method.
   *
   * @param macKey The MAC/Signing key to be used if the specified WrappingData 
   *            specifies a Mac/Sign wrapping method. 
   * 
   * @param wrappingData The Key Wrapping Data object.  If null, the Key Wrapping Data
   *            of the key block of the object is used.
   * 
   * @param attrs An array of KMIPAttributes to be added to the wrapped object.
   *
   * @return The wrapped KMIP managed object.
   *
   * @exception NoSuchPaddingException Thrown if a requested cryptographic padding method is
   *            is not known by the provider.
   * @exception NoSuchAlgorithmException Thrown if a requested cryptographic algorithm
   *            is not known by the provider.
   * @exception IllegalBlockSizeException Thrown if the object does not have
   *            valid padding for the block size of the cipher.
   * @exception BadPaddingException Thrown if the object does not have valid 
   *            padding for the block size of the cipher.
   * @exception KMIPException Thrown if the key material is missing or the wrapping fails.
   * @exception InvalidAlgorithmParameterException Thrown if the provided encryption key has
   *             parameters that are inappropriate for the cipher algorithm.
   * @exception InvalidKeySpecException Thrown is the provided encryption key cannot be used due
   *             to an unrecognized key spec.
   * @exception InvalidKeyException Thrown if an invalid key is used.
   * @exception IOException   Thrown if there is an I/O failure.
   */
  @Override
  public KMIPManagedObject wrap(KMIPManagedObject wrappedObject, KMIPKey encryptKey, KMIPKey macKey, KMIPKeyWrappingData wrappingData, KMIPAttribute[] attrs) 
    throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, IllegalArgumentException, InvalidAlgorithmParameterException, InvalidKeyException, 
           InvalidKeySpecException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, SignatureException, KMIPException, EncoderException
  {
    int type = wrappedObject.getObjectType();
    KMIPManagedObject result = null;
    switch (type) {
      case 2:
      case 3:
      case 4:
      case 5:
        KMIPKey k = (KMIPKey)wrappedObject;
        KMIPKeyBlock kb = k.getKeyBlock();
        
        if (kb.isWrapped()) {
            logger.debug("Key value already wrapped");
        }
        KMIPKeyWrappingData wd = wrappingData;
        if (wd == null) {
          wd = kb.getKeyWrappingData();
        }
        
        KMIPKeyValue kv = kb.getKeyValue();
        KMIPDataStruct kvStruct = kv.getKMIPDataTypeObject();
        if ( (attrs != null) && (attrs.length > 0) ) {
            logger.debug("Have some attributes to include in wrapped key");
        } else {
            logger.debug("Have no attributes to include in wrapped key");
        }
        if (kvStruct == null) {
            throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_MATERIAL"));
        }
        if (attrs != null) {
            for (int i = 0; ( (i < attrs.length) && (attrs != null) ); i++) {
                kvStruct.add(attrs[i].getAttributeStruct());
            }
        }
        byte[] toBeWrappedBytes = encoder.encode(kvStruct);
        byte[] returnedBytes = wrap(toBeWrappedBytes, encryptKey, macKey, wd);
        
        switch (type) {
          case 2:
          case 3:
          case 4:
          case 5:
            KMIPKeyBlock kb2 = new KMIPKeyBlock(kb, returnedBytes, wd);
            KMIPKey k2 = new KMIPKey(type, kb2);
            String uid = wrappedObject.getUniqueIdentifier();
            if (uid != null) {
                k2.setUniqueIdentifier(uid);
            }
            result = k2;
            break;
            
          default:
              throw new IllegalArgumentException(MessageFormat.format("Object type not supported, cannot wrap: {0}", Utilities.intToHex(type)));
        }
        break;

      default:
          throw new IllegalArgumentException(MessageFormat.format("Object type not supported, cannot wrap: {0}", Utilities.intToHex(type)));
    }        
    
    // Success
    return result;
  }

  /**
   * Pad the given array according to the given paddingMethod and blocksize
   *
   * @param toBePaddedBytes The input to be padded.
   *
   * @param paddingMethod The padding method to be used.
   * 
   * @param blockSize The block size of the cipher.
   * 
   * @return The padded array
   * 
   * @exception NoSuchPaddingException Thrown if the padding method requested is not supported.
   */
  @Override
  public byte[] pad(byte[] toBePaddedBytes, int paddingMethod, int blockSize) throws NoSuchPaddingException
  {
    byte[] retVal = null;
    byte[] paddedBytes;
    byte paddingByte;

    switch (paddingMethod) {

      case 3: // PKCS5
        // If the input is aligned to the blocksize, go to the next block
        if (toBePaddedBytes == null || toBePaddedBytes.length == 0) {
          paddedBytes = new byte[blockSize];
        } else if ( (toBePaddedBytes.length % blockSize) == 0) {
            // Make room for a padding block
            paddedBytes = new byte[toBePaddedBytes.length + blockSize];
        } else {
          paddedBytes = new byte[toBePaddedBytes.length + (blockSize - (toBePaddedBytes.length % blockSize))];
        }
        Utilities.copyOfByteArray(toBePaddedBytes, paddedBytes);
        //Padding for pkcs5 is just the number of pad bytes needed
        paddingByte = (byte)(paddedBytes.length - toBePaddedBytes.length);
        for (int i = toBePaddedBytes.length; i < paddedBytes.length; i++) {
            paddedBytes[i] = paddingByte;
        }
        retVal = paddedBytes;
        break;

      case 4: // SSL3
      case 7: // ISO10126
        // The last byte of this block is the padding length, the rest is random
        paddingByte = (byte)(blockSize - (toBePaddedBytes.length % blockSize));
        paddedBytes = Utilities.copyOfByteArray(toBePaddedBytes, new byte[toBePaddedBytes.length + paddingByte]);
        if (paddingByte > 1) {
          byte[] rand = new byte[paddingByte - 1];
          random.nextBytes(rand);
          for (int i = 0; i < rand.length; i++) {
            paddedBytes[toBePaddedBytes.length + i] = rand[i]; 
          }
        }
        paddedBytes[paddedBytes.length - 1] = paddingByte;
        retVal = paddedBytes;
        break;

      case 5: // Zeros
        /* If the input is null or if there is no odd block, return it as is...
         * otherwise fill up the last block with zeros
         */
        if ( (toBePaddedBytes != null) && (toBePaddedBytes.length != 0) &&
            ((toBePaddedBytes.length % blockSize) != 0) ) {
          retVal = Utilities.copyOfByteArray(toBePaddedBytes,
              new byte[toBePaddedBytes.length + (blockSize - (toBePaddedBytes.length % blockSize))]);
        } else {
          retVal = toBePaddedBytes;
        }
        break;

      case 6: // ANSI X9.23
        // Zero padding bytes, the last byte is the padding length
        paddingByte = (byte)(blockSize - (toBePaddedBytes.length % blockSize));
        paddedBytes = Utilities.copyOfByteArray(toBePaddedBytes, new byte[toBePaddedBytes.length + paddingByte]);
        paddedBytes[paddedBytes.length - 1] = paddingByte;
        retVal = paddedBytes;
        break;

      default:
          throw new NoSuchPaddingException(MessageFormat.format("Padding scheme not supported: {0}", 
              Utilities.getEnumerationAsString(4325471, paddingMethod)));
    } 
      
    return retVal;
  }
  
  /**
   * Un-Pad the given array according to the given paddingMethod
   *
   * @param paddedBytes The input to be de-padded.
   *
   * @param paddingMethod The padding method to be used.
   * 
   * @return The de-padded array
   * 
   * @exception NoSuchPaddingException Thrown if the padding method requested is not supported.
   * @exception BadPaddingException Thrown if the padding is broken.
   */
  @Override
  public byte[] unPad(byte[] paddedBytes, int paddingMethod) throws BadPaddingException, NoSuchPaddingException
  {
    byte[] retVal = paddedBytes;
    byte paddingByte;

    // If we got anything...
    if (paddedBytes != null && paddedBytes.length != 0) {
      switch (paddingMethod) {
        case 3: // PKCS5
          // Take the last byte off, and treat it as the number of bytes to cut off
          paddingByte = paddedBytes[paddedBytes.length - 1];
          //Check the padding for validity
          if (paddingByte > paddedBytes.length) {
            throw new BadPaddingException("Bad PKCS5, the number of padding bytes indicated was more than the length of the padded text");
          }
          for (int i = paddedBytes.length - paddingByte; i < paddedBytes.length - 1; i++ ) {
              if (paddedBytes[i] != (byte) paddingByte) {
                throw new BadPaddingException("Bad PKCS5 padding, not all padding bytes were the same");
              }
          }
          retVal = Utilities.mostSignificantBytes(paddedBytes, null, paddedBytes.length - paddingByte);
          break;
       
        case 4: // SSL3
        case 7: // ISO10126
          //Throw away the last byte, take the number of bytes indicated off
          paddingByte = paddedBytes[paddedBytes.length - 1];
          if (paddingByte > paddedBytes.length) {
              throw new BadPaddingException("Bad ISO10126, the number of padding bytes indicated was more than the length of the padded text");
          }
          if ((paddingByte > 2) && (paddingMethod == 7)) {
              boolean allSame = true;
              // Are they all the same? That destroys the randomness..
              for (int i = 1; i < (paddingByte - 1) && allSame; i++) {
                  if (paddedBytes[paddedBytes.length - 2 - i] != paddedBytes[paddedBytes.length - 2]) {
                      allSame = false;
                  }
              }
              if (allSame) {
                  logger.warn("All paddingbytes are equal (should be random in ISO10126)");
              }
          }
          
          retVal = Utilities.mostSignificantBytes(paddedBytes, null, paddedBytes.length - paddingByte);
          break;

        case 5: // Zeros
          // Strip all trailing zero bytes
          if (paddedBytes[paddedBytes.length - 1] != 0) {
            return paddedBytes;
          }
          for (int i = paddedBytes.length - 2; i >= 0; i--) {
            if (paddedBytes[i] != 0) {
              return Utilities.mostSignificantBytes(paddedBytes, null, i + 1);
            }
          }
          return new byte[0];

        case 6: // ANSI X9.23
          paddingByte = paddedBytes[paddedBytes.length - 1];
          if (paddingByte > paddedBytes.length) {
            throw new BadPaddingException("Bad ANSI X9.23 padding, the number of padding bytes indicated was more than the length of the padded text");
          }
          for (int i = paddedBytes.length - paddingByte; i < paddedBytes.length - 1; i++ ) {
            if (paddedBytes[i] != 0) {
              throw new BadPaddingException("Bad ANSI X9.23 padding, not all padding bytes (except for the last) were the zeros");
            }
          }
          retVal = Utilities.mostSignificantBytes(paddedBytes, null, paddedBytes.length - paddingByte);
          break;

        default:
          throw new NoSuchPaddingException(MessageFormat.format("Padding scheme not supported: {0}", 
              Utilities.getEnumerationAsString(4325405, paddingMethod)));
      }
    }

    return retVal;
  }

}
