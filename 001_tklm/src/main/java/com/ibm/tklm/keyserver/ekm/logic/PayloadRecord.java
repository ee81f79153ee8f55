/*
 * Reads one marker-tagged payload record out of a received byte array. The constructor allocates a
 * two-byte marker and sets payload to null, then calls parse. Parse takes the marker from
 * offset2+4 and a signed two-byte length from offset2+6. It copies that many bytes from offset2+8
 * into payload, but only when both marker bytes are non-zero and the length fits. The getters
 * return marker and payload, logging entry and exit.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class PayloadRecord {

    private KMSDebug logger = KMSDebug.getInstance();

    private static String className;

    private static final String[] strings = new String[5];
    static {
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        className = decodeString(decodeChars(""));
    }

    /**
     * Parse copies into this array, so the constructor must allocate it before calling parse.
     */
    byte[] marker;

    byte[] payload;

    BigInteger length;

    PayloadRecord(byte buffer2[], int offset2)
    throws KLMException {
        logger.entry(strings[0], className, strings[1]);

        marker = new byte[2];
        payload = null;

        parse(buffer2, offset2);
        logger.exit(strings[0], className, strings[1]);
    }

    void parse(byte buffer2[], int offset2)
    throws KLMException {
        int bufferOffset = 0;
        logger.entry(strings[0], className, strings[4]);

        byte[] bigIntegerbuffer = null;
        // The four bytes at offset2 to offset2+3 are skipped without being read.
        bufferOffset = offset2 + 4;
        System.arraycopy(buffer2, bufferOffset, marker, 0, 2);
        bufferOffset += 2;
        bigIntegerbuffer = new byte[2];
        bigIntegerbuffer[0] = buffer2[bufferOffset];
        bufferOffset++;
        bigIntegerbuffer[1] = buffer2[bufferOffset];
        bufferOffset++;
        // Signed big-endian: 0x00 0x10 gives 16, 0xFF 0xFF gives -1.
        length = new BigInteger(bigIntegerbuffer);

        // If either marker byte is zero, no length check is made and payload keeps the null set by
        // the constructor.
        if ((marker[0] != 0x00) && (marker[1] != 0x00)) {
            // Example: a length of 16 needs at least 16 bytes after offset2+8; a negative or
            // larger length throws KLMException(2, 14) before any allocation.
            if ((length.intValue() < 0)
                    || (length.intValue() > buffer2.length - bufferOffset)) {
                String exceptionMessage = "Invalid payload length: "
                        + length.intValue();
                logger.exit(strings[0], className, strings[4], exceptionMessage);
                throw new KLMException(2, 14, exceptionMessage);
            }
            payload = new byte[length.intValue()];
            System.arraycopy(buffer2, bufferOffset, payload, 0,
                    length.intValue());
        }
        logger.exit(strings[0], className, strings[4]);
    }

    /**
     * May return null, as described in parse; otherwise it returns the field array itself.
     */
    byte[] getPayload() {
        logger.entry(strings[0], className, strings[3]);
        logger.exit(strings[0], className, strings[3]);
        return payload;
    }

    byte[] getMarker() {
        logger.entry(strings[0], className, strings[2]);
        logger.exit(strings[0], className, strings[2]);
        return marker;
    }

    /**
     * Only a one-character array is changed, by XOR with 0x4F; any other length comes back as it
     * is.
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
        chars[0] = (char) (chars[0] ^ 0x4F);
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by position mod 5, so position 3 uses 100, then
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
                    key = 33;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}
