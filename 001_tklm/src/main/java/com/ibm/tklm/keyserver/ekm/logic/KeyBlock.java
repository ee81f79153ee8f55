/*
 * Builds and parses a length-prefixed key block made of two header bytes, a two-byte body length
 * and then the body. The first constructor wraps a key together with either an id or a label in an
 * EkmKeyContainer, and prefixes the result with the header bytes 0x10 0x01. The second constructor
 * reads such a block from a buffer at an offset through parseFields. For subtype 0x01 it takes the
 * wrapped key, label, extra data and variant from an EkmKeyContainer, and for subtype 0x20 it
 * turns the raw body into a SecretKey through the provider named by Crypto. The getters return
 * whatever fields the constructor that ran has set.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

public class KeyBlock {

    private KMSDebug logger = KMSDebug.getInstance();

    private static String traceSource;
    /**
     * Trace texts for the logger; index 1 is the first argument of every entry and exit call, and
     * index 7 also serves as the exception message for a rejected block.
     */
    private static final String[] TRACE_STRINGS;

    // the trace strings are stored encoded and decoded once when the class loads
    static {
        // Each slot passes through xorDecodeChars and then decodeString, so both helpers must stay
        // in step with the stored text.
        String[] strings = new String[14];
        strings[0] = decodeString(xorDecodeChars(""));
        strings[1] = decodeString(xorDecodeChars(""));
        strings[2] = decodeString(xorDecodeChars(""));
        strings[3] = decodeString(xorDecodeChars(""));
        strings[4] = decodeString(xorDecodeChars(""));
        strings[5] = decodeString(xorDecodeChars(""));
        strings[6] = decodeString(xorDecodeChars(""));
        strings[7] = decodeString(xorDecodeChars(""));
        strings[8] = decodeString(xorDecodeChars(""));
        strings[9] = decodeString(xorDecodeChars(""));
        strings[10] = decodeString(xorDecodeChars(""));
        strings[11] = decodeString(xorDecodeChars(""));
        strings[12] = decodeString(xorDecodeChars(""));
        strings[13] = decodeString(xorDecodeChars(""));
        TRACE_STRINGS = strings;
        traceSource = decodeString(xorDecodeChars(""));
    }

    // 0-1
    byte[] header;
    // body
    BigInteger bodyLength;
    /**
     * The whole block including the four prefix bytes; it is built in the first constructor and
     * copied out of the source buffer when parsing.
     */
    byte[] encoded;
    BigInteger totalLength;

    byte[] keyBytes;
    /**
     * Holds the label only when no id was given; otherwise extraData holds the id.
     */
    String label;
    byte[] extraData;
    /**
     * Either the container variant or 0x02 after a subtype 0x20 body has been parsed.
     */
    int keyType;

    /**
     * Set only when a subtype 0x20 body is parsed, and null otherwise.
     */
    SecretKey secretKey;



    /**
     * Wraps wrappedKey as a subtype 0x01 block; for example, a container encoding of 40 bytes
     * yields an encoded array of 44 bytes made of 0x10, 0x01, two bytes for 40 and then the 40
     * container bytes.
     */
    KeyBlock(String label, byte[] id, byte[] wrappedKey, int keyType) throws KLMException {
        header = new byte[2];
        logger.entry(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[13]);
        this.header[0] = (byte) 0x10;
        this.header[1] = (byte) 0x01;
        this.keyBytes = wrappedKey;
        this.keyType = keyType;

        // The id takes precedence, so when it is present the label argument is neither stored nor
        // encoded.
        if (id == null) {
            this.label = label;
        } else {
            this.extraData = id;
        }

        byte[] tmp = null;
        if(id != null) {
            tmp = new EkmKeyContainer(wrappedKey, keyType, 0, null, id).encode();
        } else {
            tmp = new EkmKeyContainer(wrappedKey, keyType, 0, null, label).encode();
        }
        // The two header bytes and the two length bytes come before the body.
        encoded = new byte[2 + 2 + tmp.length];
        totalLength = new BigInteger("" + encoded.length);
        System.arraycopy(header, 0, encoded, 0, header.length);
        // The body length is written into exactly two bytes, which parseFields later reads back at
        // offsets 2 and 3.
        byte[] bodyLengthArray = RequestHandler.hexToFixedBytes(tmp.length, 2) ;
        System.arraycopy(bodyLengthArray, 0, encoded, 2, 2);
        System.arraycopy(tmp, 0, encoded, 2 + 2, tmp.length);
        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[13]);
    }



    /**
     * Parses a block at start; only the copied slice is kept, not the caller's array.
     */
    KeyBlock(byte[] encoded, int start) throws KLMException {
        header = new byte[2];
        logger.entry(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[10]);
        parseFields(encoded, start);
        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[10]);
    }

    /**
     * Reads and checks the header, reads the length, copies the block out and then fills the key
     * fields by subtype; each failed check logs the exit and throws KLMException with codes 2 and
     * 1.
     */
    void parseFields(byte[] encoded, int start) throws KLMException {
        logger.entry(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[8]);
        int pos = start;
        System.arraycopy(encoded, pos, header, 0, header.length);
        pos += header.length;
        // Only blocks whose first header byte is 0x10 are accepted.
        if (header[0] != (byte) 0x10) {
            logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[8], TRACE_STRINGS[7]);
            throw new KLMException(2, 1, TRACE_STRINGS[7]);
        }



        byte[] bodyLengthArray = new byte[2];
        bodyLengthArray[0]=encoded[pos++];
        bodyLengthArray[1]=encoded[pos++];


        // BigInteger reads the two bytes as signed big-endian, so 0x00 0x2C gives 44 and 0xFF 0xFF
        // gives -1.
        bodyLength = new BigInteger(bodyLengthArray);

        BigInteger tmp = new BigInteger("");
        totalLength = bodyLength.add(tmp);
        // Rejects a body that runs past the end of the buffer, a negative total, or a total larger
        // than the bytes from start to the end.
        if (bodyLength.intValue() > encoded.length - pos
                || totalLength.signum() < 0
                || totalLength.compareTo(BigInteger.valueOf((long) encoded.length - start)) > 0) {
            logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[8], TRACE_STRINGS[7]);
            throw new KLMException(2, 1, TRACE_STRINGS[7]);
        }
        this.encoded = new byte[totalLength.intValue()];
        System.arraycopy(encoded, start, this.encoded, 0, totalLength.intValue());
        // An empty body leaves every key field unset.
        if(bodyLength.intValue() > 0) {
            // A subtype 0x01 body is an EkmKeyContainer encoding, read in place from the source
            // buffer at pos.
            if(header[1] == (byte) 0x01) {
                EkmKeyContainer cont = new EkmKeyContainer(encoded, pos, bodyLength.intValue());
                keyBytes = cont.getEncryptedKey();
                label = cont.getLabel();
                extraData = cont.getKeyMaterial();
                keyType = cont.getVariant();
            } else if(header[1] == (byte) 0x20) {
                if(bodyLength.intValue() != 0) {
                    byte[] keyTypeBytes = new byte[bodyLength.intValue()];
                    System.arraycopy(encoded, pos, keyTypeBytes, 0, keyTypeBytes.length);
                    SecretKeyFactory skf;
                    try {
                        // The body bytes become key material through AESKeySpec and a factory
                        // whose algorithm name is TRACE_STRINGS[6] and whose provider is the one
                        // Crypto names.
                        AESKeySpec skSpec = new AESKeySpec(keyTypeBytes);
                        skf = SecretKeyFactory.getInstance(TRACE_STRINGS[6], Crypto.getStaticProviderName());
                        SecretKey sk = skf.generateSecret(skSpec);
                        secretKey = sk;
                        keyType = 0x02;
                    } catch(NoSuchAlgorithmException e) {
                        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[8], TRACE_STRINGS[9] + e.getMessage());
                        throw new KLMException(2, 5, e.getMessage());

                    } catch(InvalidKeyException e) {
                        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[8], TRACE_STRINGS[9] + e.getMessage());
                        throw new KLMException(2, 5, e.getMessage());
                    } catch(InvalidKeySpecException e) {
                        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[8], TRACE_STRINGS[9] + e.getMessage());
                        throw new KLMException(2, 5, e.getMessage());
                    } catch(NoSuchProviderException e) {
                        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[8], TRACE_STRINGS[9] + e.getMessage());
                        throw new KLMException(2, 5, e.getMessage());
                    }
                }
            }
        }
        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[8]);
    }

    SecretKey getSecretKey() {
        logger.entry(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[2]);
        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[2]);
        return secretKey;
    }

    /**
     * Returns the stored array itself, so a caller's changes show up in this block.
     */
    byte[] getKeyBytes() {
        logger.entry(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[0]);
        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[0]);
        return keyBytes;
    }

    String getLabel() {
        logger.entry(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[3]);
        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[3]);
        return label;
    }

    byte[] getExtraData() {
        logger.entry(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[5]);
        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[5]);
        return extraData;
    }

    int getKeyType() {
        logger.entry(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[11]);
        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[11]);
        return keyType;
    }

    int getTotalLength() {
        logger.entry(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[12]);
        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[12]);
        // Narrows the BigInteger total to an int.
        return totalLength.intValue();
    }

    /**
     * Returns the internal array, not a copy.
     */
    byte[] getEncoded() {
        logger.entry(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[4]);
        logger.exit(TRACE_STRINGS[1], traceSource, TRACE_STRINGS[4]);
        return encoded;
    }

    /**
     * XORs each char in place with a key char picked by index modulo 5, then interns the result so
     * equal texts share one instance.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (i % 5) == 0 ? 'i' : (i % 5) == 1 ? '1' : (i % 5) == 2 ? ' ' : (i % 5) == 3 ? 'l' : '1';
        }
        return new String(chars).intern();
    }

    /**
     * Only a one-char string is changed here, by XOR with 0x31; longer strings pass through
     * unchanged to decodeString.
     */
    private static char[] xorDecodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x31;
        }
        return chars;
    }
}
