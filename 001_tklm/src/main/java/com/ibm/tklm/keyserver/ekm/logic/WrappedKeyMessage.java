/*
 * Encodes and decodes a message carrying one key block between a four-byte prefix and two
 * attribute sets. The building constructor encodes a WrappedKey from the payload and builds the
 * trailer from the name, tag and value lists with the header encoding of headerAttributes. It then
 * lays out type, a zero byte, count 0x00 0x01, the key block, the parameters and the trailer in
 * one buffer. The byte constructor passes received bytes to parse, which reads the same layout by
 * letting KeyBlock and KeyAttributeSet each report how many bytes they used. Getters expose the
 * parts, each call logged on entry and exit.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class WrappedKeyMessage {

    /**
     * Key server parameters, placed after the key block and before the trailer on both encode and
     * decode.
     */
    KeyAttributeSet parameters;

    BigInteger count;

    BigInteger totalLength;

    /**
     * Filled only by parse; the building constructor keeps its key block in a local variable
     * instead.
     */
    KeyBlock keyBlock;

    KeyAttributeSet trailer;

    byte type;

    byte[] buffer;

    private KMSDebug logger = KMSDebug.getInstance();

    private static String className;

    private static final String[] strings = new String[11];
    static {
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        strings[7] = decodeString(decodeChars(""));
        strings[8] = decodeString(decodeChars(""));
        strings[9] = decodeString(decodeChars(""));
        strings[10] = decodeString(decodeChars(""));
        className = decodeString(decodeChars(""));
    }

    WrappedKeyMessage(
            String[] nameList,
            byte[][] tagList,
            byte[][] valueList,
            KeyAttributeSet headerAttributes,
            byte type,
            int entryLength,
            byte[] payload,
            byte[] buffer1)
    throws KLMException {
        logger.entry(strings[0], className, strings[3]);

        this.type = type;
        this.parameters = headerAttributes;
        count = new BigInteger("");

        // Gets the payload and buffer1 together with the header encoding of headerAttributes, the
        // same header bytes given to the trailer below.
        WrappedKey keyBlock = new WrappedKey(
                payload,
                2,
                0,
                null, buffer1,
                headerAttributes.getHeader().getEncoded());

        byte[] keyBlockbuffer = keyBlock.getEncoded();
        trailer = new KeyAttributeSet(
                nameList,
                tagList,
                valueList,
                headerAttributes.getHeader().getEncoded(),
                entryLength);

        // Four prefix bytes plus the three encoded parts; a 40-byte key block, 12 bytes of
        // parameters and an 8-byte trailer give 64.
        int totalLength1 = 4 +
                keyBlockbuffer.length +
                trailer.getEncodedLength() +
                this.parameters.getEncodedLength();

        this.totalLength = new BigInteger("" + totalLength1);
        this.buffer = new byte[totalLength1];

        // Copy type, the byte after it is left as 0x00
        int bufferOffset = 0;
        // Index 1 keeps its default zero, matching the byte parse skips.
        buffer[bufferOffset] = type;
        bufferOffset += 2;

        // Copy number (1)
        buffer[bufferOffset] = (byte) 0x00;
        bufferOffset++;
        // The count is always written as 1, since exactly one key block follows.
        buffer[bufferOffset] = (byte) 0x01;
        bufferOffset++;

        // The key block starts at index 4, right after the count.
        System.arraycopy(keyBlockbuffer,
                0,
                this.buffer,
                bufferOffset,
                keyBlockbuffer.length);
        bufferOffset += keyBlockbuffer.length;

        // Copy key server parameters
        System.arraycopy(this.parameters.getEncoded(),
                0,
                this.buffer,
                bufferOffset,
                this.parameters.getEncodedLength());
        // After this step bufferOffset equals totalLength minus the trailer length, so the trailer
        // fills the buffer exactly to its end.
        bufferOffset += this.parameters.getEncodedLength();

        // Copy trailer
        System.arraycopy(this.trailer.getEncoded(),
                0,
                this.buffer,
                bufferOffset,
                this.trailer.getEncodedLength());
        logger.exit(strings[0], className, strings[3]);
    }

    WrappedKeyMessage(byte buffer1[], int offset1)
    throws KLMException {
        logger.entry(strings[0], className, strings[9]);
        parse(buffer1, offset1);
        logger.exit(strings[0], className, strings[9]);
    }

    /**
     * Each part reports its own length, so the order key block, parameters, trailer matters: a
     * part read before the offset moves past the previous one would start at the wrong byte.
     */
    void parse(byte buffer1[], int offset1)
    throws KLMException {
        int bufferOffset = 0;
        logger.entry(strings[0], className, strings[4]);

        // Extract type, then skip the byte after it
        bufferOffset = offset1;
        byte targetType = buffer1[bufferOffset];
        // Keeps the low two bits, sign-extended: 0x01 gives 1, 0x02 becomes (byte) 0x80 = -128 and
        // then -2, and 0x03 gives -1.
        type = (byte) ((byte) (buffer1[bufferOffset] << 6) >> 6);
        bufferOffset += 2;

        // Copy number
        byte[] bigIntegerbuffer = new byte[2];
        bigIntegerbuffer[0] = buffer1[bufferOffset];
        bufferOffset++;
        bigIntegerbuffer[1] = buffer1[bufferOffset];
        bufferOffset++;
        // Signed big-endian, so 0x00 0x01 gives 1; whatever this holds, only one key block is read
        // next.
        count = new BigInteger(bigIntegerbuffer);

        // Extract key block
        this.keyBlock = new KeyBlock(buffer1, bufferOffset);
        // Moving by the block's own total length is what places the parameters correctly.
        bufferOffset += this.keyBlock.getTotalLength();

        // Extract parameters
        this.parameters = new KeyAttributeSet(buffer1, bufferOffset);
        bufferOffset += this.parameters.getEncodedLength();

        // Extract trailer
        this.trailer = new KeyAttributeSet(buffer1, bufferOffset);

        // Set total length
        int totalLength1 = 4 +
                this.keyBlock.getTotalLength() +
                this.trailer.getEncodedLength() +
                this.parameters.getEncodedLength();
        this.totalLength = new BigInteger("" + totalLength1);
        this.buffer = new byte[totalLength1];
        // Copies the whole message from offset1, so buffer holds exactly the bytes the parts used;
        // the source must hold that many bytes from offset1 or the copy throws.
        System.arraycopy(buffer1, offset1, this.buffer, 0, totalLength1);

        logger.exit(strings[0], className, strings[4]);
    }

    int getTotalLength() {
        logger.entry(strings[0], className, strings[7]);
        logger.exit(strings[0], className, strings[7]);
        return totalLength.intValue();
    }

    byte[] getBuffer() {
        logger.entry(strings[0], className, strings[2]);
        logger.exit(strings[0], className, strings[2]);
        return buffer;
    }

    /**
     * Returns the count read by parse as an int.
     */
    int getCount() {
        logger.entry(strings[0], className, strings[5]);
        logger.exit(strings[0], className, strings[5]);
        return count.intValue();
    }

    /**
     * Null unless this object was built by parse.
     */
    KeyBlock getKeyBlock() {
        logger.entry(strings[0], className, strings[8]);
        logger.exit(strings[0], className, strings[8]);
        return keyBlock;
    }

    KeyAttributeSet getTrailer() {
        logger.entry(strings[0], className, strings[1]);
        logger.exit(strings[0], className, strings[1]);
        return trailer;
    }

    KeyAttributeSet getParameters() {
        logger.entry(strings[0], className, strings[10]);
        logger.exit(strings[0], className, strings[10]);
        return parameters;
    }

    byte getType() {
        logger.entry(strings[0], className, strings[6]);
        logger.exit(strings[0], className, strings[6]);
        return type;
    }

    /**
     * Only a one-character array is changed, here by XOR with 0x30; any other length comes back as
     * it is.
     */
    private static char[] decodeChars(String encryptedString) {
        char[] chars = encryptedString.toCharArray();
        int length;
        // One character gets masked
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] = ((char) (chars[0] ^ 0x30));
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by position mod 5, so position 4 uses 48, then
     * returns the interned string.
     */
    private static String decodeString(char[] encryptedString) {
        int i = 0;
        char[] chars = encryptedString;
        int length = chars.length;
        if (length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}
