/*
 * Builds and reads a fixed-layout key request message held in a byte array. The first constructor
 * writes header 0x22 0x00, length bytes, type, mode, level 0x0a, group id and sequence at fixed
 * offsets into a zeroed buffer sized six bytes beyond the length value. The second constructor
 * passes a received array to parse, which checks header, length, type and level at the same
 * offsets, fills the fields and copies the message bytes into buffer. The getters then expose the
 * fields and the raw buffer, and every method brackets its work with entry and exit calls on the
 * debug logger.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class KeyMessage {

    private KMSDebug logger = KMSDebug.getInstance();

    private static String className;

    /**
     * Filled once by the static block below, each entry passing through decodeChars and then
     * decodeString; the entries serve only as arguments to the logger calls.
     */
    private static final String[] strings = new String[18];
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
        strings[11] = decodeString(decodeChars(""));
        strings[12] = decodeString(decodeChars(""));
        strings[13] = decodeString(decodeChars(""));
        strings[14] = decodeString(decodeChars(""));
        strings[15] = decodeString(decodeChars(""));
        strings[16] = decodeString(decodeChars(""));
        strings[17] = decodeString(decodeChars(""));
        className = decodeString(decodeChars(""));
    }

    /**
     * The building constructor sets 0x22 0x00 here; parse copies the received pair in before
     * checking it, so a rejected message leaves its bad bytes here.
     */
    byte[] header = new byte[2];

    byte type;

    byte mode;

    /**
     * Four bytes that parse copies from offset1+9; the building constructor never writes them, so
     * there they stay zero.
     */
    byte[] data = new byte[4];

    BigInteger length;

    BigInteger level;

    byte groupId;

    byte sequence;

    /**
     * Set to length plus six by both the constructor and parse, and used as the size of buffer; a
     * length of 18 gives 24.
     */
    BigInteger totalLength;

    byte[] buffer;

    /**
     * Writes reach index 19, so the buffer sized from length must hold at least 20 bytes, which
     * needs a length of at least 14.
     */
    KeyMessage(byte type, byte mode, byte groupId, byte sequence)
            throws KLMException {
        logger.entry(strings[1], className, strings[5]);

        length = new BigInteger(strings[7]);
        level = new BigInteger(strings[6]);
        totalLength = new BigInteger("" + (length.intValue() + 6));
        buffer = new byte[totalLength.intValue()];

        header[0] = 0x22;
        header[1] = 0x00;
        this.type = type;
        this.groupId = groupId;
        this.sequence = sequence;
        this.mode = mode;

        // Assembles the message
        // -----------------------------------------------
        // buffer is filled with the following format:
        // - 2 bytes: left as 0x00
        // - 2 bytes: Header: 0x22 0x00
        // - 2 bytes: Length: 0x00 0x12
        // - 1 byte: type
        // - 1 byte: Always 0x00
        // - 1 byte: Key requested mode
        // - 4 byte: Always 0x00
        // - 1 byte: Level: 0x0a
        // - 4 byte: Always 0x00
        // - 1 byte: groupId
        // - 1 byte: sequence
        // -----------------------------------------------

        int bufferOffset = 2;
        // Writing starts at index 2, so buffer[0] and buffer[1] keep Java's default zero and the
        // header lands at indexes 2 and 3.
        System.arraycopy(header, 0, buffer, bufferOffset, header.length);
        bufferOffset = bufferOffset + header.length;
        // The length bytes written are the fixed pair 0x00 0x12 (18), not taken from the length
        // field.
        buffer[bufferOffset] = 0x00;
        bufferOffset++;
        buffer[bufferOffset] = 0x12;
        bufferOffset++;
        buffer[bufferOffset] = type;
        bufferOffset++;
        bufferOffset++; // skip 0x00
        buffer[bufferOffset] = this.mode;
        bufferOffset++;
        bufferOffset = bufferOffset + 4; // skip 0x00
        // Index 13 gets level 0x0a (10), the smallest level parse accepts; groupId and sequence
        // then land at indexes 18 and 19.
        buffer[bufferOffset] = (byte) 0x0a;
        bufferOffset++;
        bufferOffset = bufferOffset + 4; // skip 0x00 0x00 0x00 0x00
        buffer[bufferOffset] = this.groupId;
        bufferOffset++;
        buffer[bufferOffset] = this.sequence;
        logger.exit(strings[1], className, strings[5]);
    }

    /**
     * All reading and every failure come from parse.
     */
    KeyMessage(byte buffer1[], int offset1) throws KLMException {
        logger.entry(strings[1], className, strings[3]);
        parse(buffer1, offset1);
        logger.exit(strings[1], className, strings[3]);
    }

    /**
     * Reads at fixed offsets from offset1 and throws at the first failed check, logging it first.
     */
    void parse(byte buffer1[], int offset1) throws KLMException {
        int bufferOffset = 0;
        String exceptionMessage = null;
        logger.entry(strings[1], className, strings[9]);

        // Reads the format written by the constructor above,
        // with the header starting 2 bytes after offset1

        bufferOffset = offset1 + 2;
        System.arraycopy(buffer1, bufferOffset, header, 0, 2);
        bufferOffset = bufferOffset + 2;

        // A header other than 0x22 0x00 ends in KLMException(2, 1).
        if ((header[0] == 0x22) && (header[1] == 0x00)) {

            byte[] bigIntegerBuffer = new byte[2];
            bigIntegerBuffer[0] = buffer1[bufferOffset];
            bufferOffset++;
            bigIntegerBuffer[1] = buffer1[bufferOffset];
            bufferOffset++;
            // Signed big-endian: 0x00 0x12 gives 18, while 0x80 0x00 gives -32768, which the next
            // check rejects.
            length = new BigInteger(bigIntegerBuffer);
            // Requiring length >= 18 and length + 6 bytes from offset1 means at least 24 bytes
            // remain, which covers every fixed read up to offset1+19 and the final copy; failing
            // gives KLMException(2, 14).
            if ((length.intValue() >= 18)
                    && (length.intValue() + 6 <= buffer1.length - offset1)) {
                type = buffer1[bufferOffset];

                // A type byte of 64 is refused with KLMException(2, 21) before any later field is
                // read.
                if ((type == 64)) {
                    exceptionMessage = strings[10];
                    logger.exit(strings[1], className, strings[9], strings[11]);
                    throw new KLMException(2, 21, exceptionMessage);
                }

                bufferOffset++; // Skip 0x00
                bufferOffset++;
                // Example: 0x0A becomes (byte) 0xA0 = -96 after the left shift, and -96 >> 4 gives
                // -6; 0x05 gives 5.
                mode = (byte) ((byte) (buffer1[bufferOffset] << 4) >> 4); // low 4 bits, sign-extended
                bufferOffset++;
                System.arraycopy(buffer1, bufferOffset, data, 0, 4);
                bufferOffset = bufferOffset + 4; // skip data
                byte[] bigIntegerBuffer1 = new byte[1];
                bigIntegerBuffer1[0] = buffer1[bufferOffset];
                bufferOffset++;
                // One signed byte, so 0x80 to 0xFF read as negative and fail the check below, like
                // any value under 10, with KLMException(2, 21).
                level = new BigInteger(bigIntegerBuffer1);
                if (level.intValue() >= 10) {
                    bufferOffset = bufferOffset + 4; // skip 0x00 0x00 0x00 0x00
                    groupId = buffer1[bufferOffset];
                    bufferOffset++;
                    sequence = buffer1[bufferOffset];
                    bufferOffset++;
                } else {
                    exceptionMessage = strings[14];
                    logger.trace(strings[1], className, strings[9],
                            exceptionMessage);
                    throw new KLMException(2, 21, exceptionMessage);
                }
            } else {
                exceptionMessage = strings[12];
                logger.exit(strings[1], className, strings[9], exceptionMessage);
                throw new KLMException(2, 14, exceptionMessage);
            }
        } else {
            exceptionMessage = strings[13];
            logger.exit(strings[1], className, strings[9], exceptionMessage);
            throw new KLMException(2, 1, exceptionMessage);
        }

        // The copy starts at offset1 and so keeps the two leading bytes, making buffer match the
        // layout the building constructor writes.
        totalLength = new BigInteger("" + (length.intValue() + 6));
        buffer = new byte[totalLength.intValue()];
        System.arraycopy(buffer1, offset1, buffer, 0, totalLength.intValue());
        logger.exit(strings[1], className, strings[9]);
    }

    /**
     * Like the other getters, this only logs entry and exit around returning the field.
     */
    byte getType() {
        logger.entry(strings[1], className, strings[17]);
        logger.exit(strings[1], className, strings[17]);
        return type;
    }

    byte getMode() {
        logger.entry(strings[1], className, strings[8]);
        logger.exit(strings[1], className, strings[8]);
        return mode;
    }

    /**
     * Returns the field array itself, not a copy, so writes by the caller change this message.
     */
    byte[] getData() {
        logger.entry(strings[1], className, strings[16]);
        logger.exit(strings[1], className, strings[16]);
        return data;
    }

    byte getGroupId() {
        logger.entry(strings[1], className, strings[2]);
        logger.exit(strings[1], className, strings[2]);
        return groupId;
    }

    byte getSequence() {
        logger.entry(strings[1], className, strings[15]);
        logger.exit(strings[1], className, strings[15]);
        return sequence;
    }

    int getTotalLength() {
        logger.entry(strings[1], className, strings[4]);
        logger.exit(strings[1], className, strings[4]);
        return totalLength.intValue();
    }

    /**
     * Also the field itself; its length equals getTotalLength().
     */
    byte[] getBuffer() {
        logger.entry(strings[1], className, strings[0]);
        logger.exit(strings[1], className, strings[0]);
        return buffer;
    }

    /**
     * Only a one-character array is changed, by XOR with 0x4F; arrays of any other length return
     * unchanged on the loop's first pass.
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
     * XORs each char in place with a key chosen by its position mod 5, so position 7 gives 7 % 5 =
     * 2 and key 60, then returns the interned string.
     */
    private static String decodeString(char[] encryptedString) {
        int i = 0;
        char[] chars = encryptedString;
        int length = chars.length;
        if (length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 63;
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
