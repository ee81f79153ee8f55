/*
 * Builds and reads one fixed-layout binary message. The four-byte constructor lays out a fresh
 * buffer. The buffer constructor delegates to parse, which checks a two-byte marker, the length
 * field, the type byte and the count byte before filling the fields. Both paths use the same
 * offsets, so a change to one layout must be mirrored in the other. The getters expose the parsed
 * fields and the raw message copy, and the two static helpers produce the strings used by the
 * trace calls and exceptions.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class SpikeResponse2
{
    /**
     * For tracing 
     */
    private KMSDebug debug = KMSDebug.getInstance();
    private static final String string = decodeString(xorChars(""));
    private static final String string1 = decodeString(xorChars(""));
    private static final String string2 = decodeString(xorChars(""));
    private static final String string3 = decodeString(xorChars(""));
    private static final String string4 = decodeString(xorChars(""));
    private static final String string5 = decodeString(xorChars(""));
    private static final String string6 = decodeString(xorChars(""));
    private static final String string7 = decodeString(xorChars(""));
    private static final String string8 = decodeString(xorChars(""));
    private static final String string9 = decodeString(xorChars(""));
    private static final String string10 = decodeString(xorChars(""));
    private static final String string11 = decodeString(xorChars(""));
    private static final String string12 = decodeString(xorChars(""));
    private static final String string13 = decodeString(xorChars(""));
    private static final String string14 = decodeString(xorChars(""));
    private static final String string15 = decodeString(xorChars(""));
    private static final String string16 = decodeString(xorChars(""));
    private static final String string17 = decodeString(xorChars(""));
    private static String className = decodeString(xorChars(""));



    /**
     * Holds the two marker bytes; parse copies them from the input and rejects anything but 34
     * followed by 0.
     */
    byte[] header = new byte[2];
    BigInteger length;
    byte type;
    byte mode;
    /**
     * Filled only by parse; the building constructor leaves these four bytes, and buffer offsets 9
     * to 12, at zero.
     */
    byte[] sessionId = new byte[4];
    BigInteger count;
    byte major;
    byte minor;
    byte[] buffer;
    /**
     * Length field plus 6, covering the two leading bytes, the marker and the two length bytes
     * themselves; a length of 18 gives 24.
     */
    BigInteger totalLength;


    SpikeResponse2(byte type, byte mode, byte major, byte minor) throws KLMException
    {
        debug.entry(string12, className, string11);
        length = new BigInteger(string10);
        count = new BigInteger(string9);
        totalLength = new BigInteger("" + (length.intValue() + 6));
        buffer = new byte[totalLength.intValue()];
        // Offsets 0 and 1 stay zero; the message body starts at offset 2, the same place parse
        // starts reading.
        int index = 2;

        header[0] = (byte) 34;
        header[1] = 0;
        this.type = type;
        this.major = major;
        this.mode = mode;
        this.minor = minor;

        System.arraycopy(header, 0, buffer, index, header.length);
        index += header.length;
        buffer[index++] = 0;
        buffer[index++] = 18;
        buffer[index++] = type; 
        // Offset 7 is skipped here and in parse.
        index++;
        buffer[index++] = this.mode;
        index += 4;//sessionid
        buffer[index++] = 10;
        // Offsets 14 to 17 stay zero before the version bytes at 18 and 19.
        index += 4;
        buffer[index++] = major;
        buffer[index++] = minor;
        debug.exit(string12, className, string11);
    }

    SpikeResponse2(byte[] buffer, int offset) throws KLMException
    {
        debug.entry(string12, className, string3);
        debug.trace(string12, className, string3, string2+ offset);
        parse(buffer, offset);
        debug.exit(string12, className, string3);
    }

    void parse(byte[] buffer, int offset) throws KLMException
    {
        int index = 0;
        debug.entry(string12, className, string);
        // All reads are relative to offset; the input must hold at least offset plus totalLength
        // bytes or the final copy throws.
        index += offset + 2;

        System.arraycopy(buffer, index, header, 0, 2);
        index += 2;
        if ((header[0] != (byte) 34) || (header[1] != (byte) 0))
        {
            debug.exit(string12, className, string, string5);
            throw new KLMException(2, 1,string4, new Object[]
                {
                    string8
                });

        }
        byte[] lengthTmp = new byte[2];
        lengthTmp[0] = buffer[index++];
        lengthTmp[1] = buffer[index++];
        // BigInteger reads the two bytes as a signed big-endian value, so a first byte of 0x80 or
        // above gives a negative length, which the next check rejects; bytes 0x00 0x12 give 18,
        // the smallest accepted.
        length = new BigInteger(lengthTmp);
        if (length.intValue() < 18)
        {
            debug.exit(string12, className, string, string7);
            throw new KLMException(2, 14,className + string17 + ErrorMessages.getBundle().getString(string16)); 
        }
        type = buffer[index];
        // Only type 'p' (0x70) is accepted; any other value is traced with the exit call and
        // rejected.
        if (type != (byte)'p')
        {	        	
            debug.exit(string12, className, string, string15 + type);
            throw new KLMException(2, 21,className + string17 + ErrorMessages.getBundle().getString(string14)); 
        }
        index++;//type
        index++;
        // Keeps the low four bits and sign-extends them: 0x2F becomes 0xF0 after the shift and
        // cast, then -1 after the arithmetic shift, while 0x25 gives 5, so mode ranges from -8 to
        // 7.
        mode = (byte) ((byte) (buffer[index] << 4) >> 4);
        index++;//mode
        System.arraycopy(buffer, index, sessionId, 0, 4);
        index += 4;//sessionId
        byte[] countTmp = new byte[1];
        countTmp[0] = buffer[index++];
        // A single signed byte, so values 0x80 and above are negative and fail the check below.
        count = new BigInteger(countTmp);
        if (count.intValue() < 10)
        {
            debug.trace(string12, className, string, string6);
            throw new KLMException(2, 21,className + string17 + ErrorMessages.getBundle().getString(string16)); 
        }
        // Skips four bytes after the count, matching the gap the building constructor leaves.
        index += 4;
        major = buffer[index++];
        minor = buffer[index++];
        debug.trace(string12, className, string, string13 + major + string1 + minor);
        totalLength = new BigInteger("" + (length.intValue() + 6));
        this.buffer = new byte[totalLength.intValue()];

        // Copies the whole message from offset, including the two leading bytes, so getBuffer
        // returns it in the same shape the building constructor produces.
        System.arraycopy(buffer, offset, this.buffer, 0, totalLength.intValue());
        debug.exit(string12, className, string);
    }

    byte getType()
    {
        return type;
    }

    byte getMode()
    {
        return mode;
    }

    byte[] getSessionId()
    {
        return sessionId;
    }

    byte getMajor()
    {
        return major;
    }

    byte getMinor()
    {
        return minor;
    }

    int getTotalLength()
    {
        return totalLength.intValue();
    }

    /**
     * Returns the array held by this object, not a copy.
     */
    byte[] getBuffer()
    {
        return buffer;
    }

    // Helpers that decode the obfuscated string constants
    private static char[] xorChars(String string){
        char[] output;
        char[] input = string.toCharArray();
        int len = input.length;
        switch (len) {
        case 1:
            output = input;
            // Only a single-character input is changed here; any other length passes through
            // unchanged.
            output[0] ^= 'R';
            break;
        default:
            output = input;
            break;
        }

        return output;
    }

    private static String decodeString(char[] input){
        char[] chars= input;
        int length = input.length;
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // positions 0, 5 and 10 share a key.
        for(int index=0; index<length;index++){
            int modInt = index%5;
            switch (modInt) {
            case 0:
                chars[index] = (char)(input[index] ^ 'e');
                break;
            case 1:	
                chars[index] = (char)(input[index] ^ 'y');
                break;
            case 2:	
                chars[index] = (char)(input[index] ^ '\u001c');
                break;
            case 3:	
                chars[index] = (char)(input[index] ^ 'q');
                break;
            default:
                chars[index] = (char)(input[index] ^ 'R');
                break;
            }
        }
        // intern returns the pooled instance for equal text.
        return new String(chars).intern();	
    }
}
