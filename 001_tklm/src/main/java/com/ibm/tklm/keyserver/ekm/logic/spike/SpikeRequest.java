package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class SpikeRequest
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
    private static String className = decodeString(xorChars(""));

    byte[] header = new byte[2];
    BigInteger length;
    byte type;
    byte mode;
    byte[] sessionId = new byte[4];
    BigInteger count;
    byte major;
    byte minor;
    byte[] buffer;
    BigInteger totalLength;


    SpikeRequest(byte type, byte mode, byte major, byte minor) throws KLMException
    {
        debug.entry(string10, className, string14);
        length = new BigInteger(string13);
        count = new BigInteger(string12);
        totalLength = new BigInteger("" + (length.intValue() + 6));
        buffer = new byte[totalLength.intValue()];
        int index = 2;

        header[0] = (byte) 34;
        header[1] = 0;
        this.type = type;
        this.major = major;
        this.minor = minor;
        this.mode = mode;
        System.arraycopy(header, 0, buffer, index, header.length);
        index += header.length;
        buffer[index++] = 0;
        buffer[index++] = 18;
        buffer[index++] = type; 
        index++;
        buffer[index++] = this.mode;
        index += 4;//sessionid
        buffer[index++] = 10;
        index += 4;
        buffer[index++] = major;
        buffer[index++] = this.minor;
        debug.exit(string10, className, string14);
    }

    SpikeRequest(byte[] buffer, int offset) throws KLMException
    {
        debug.entry(string10, className, string11);
        parse(buffer, offset);
        debug.exit(string10, className, string11);
    }

    void parse(byte[] buffer, int offset) throws KLMException
    {
        int index = 0;
        debug.entry(string10, className, string9);
        index += offset + 2;

        System.arraycopy(buffer, index, header, 0, 2);
        index += 2;
        if ((header[0] != (byte) 34) || (header[1] != (byte) 0))
        {
            debug.exit(string10, className, string9, string8);
            throw new KLMException(2, 1,string7, new Object[]
                {
                    string6
                });

        }
        byte[] lengthTmp = new byte[2];
        lengthTmp[0] = buffer[index++];
        lengthTmp[1] = buffer[index++];
        length = new BigInteger(lengthTmp);
        if (length.intValue() < 18)
        {
            debug.exit(string10, className, string9,string5);
            throw new KLMException(2, 14,className + string4 + ErrorMessages.getBundle().getString(string3)); 
        }
        type = buffer[index];
        if (type == '@')
        {
            debug.exit(string10, className, string9,string2);
            throw new KLMException(2, 21,className + string4 + ErrorMessages.getBundle().getString(string1)); 
        }
        index++;//type
        index++;
        mode = (byte) ((byte) (buffer[index] << 4) >> 4);
        index++;//mode
        System.arraycopy(buffer, index, sessionId, 0, 4);
        index += 4;//sessionId
        byte[] countTmp = new byte[1];
        countTmp[0] = buffer[index++];
        count = new BigInteger(countTmp);
        if (count.intValue() < 10)
        {
            debug.trace(string10, className, string9, string);
            throw new KLMException(2, 21,className + string4 + ErrorMessages.getBundle().getString(string3)); 
        }
        index += 4;
        major = buffer[index++];
        minor = buffer[index++];
        totalLength = new BigInteger("" + (length.intValue() + 6));
        this.buffer = new byte[totalLength.intValue()];
        System.arraycopy(buffer, offset, this.buffer, 0, totalLength.intValue());
        debug.exit(string10, className, string9);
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
            output[0] ^= 'P';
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
        for(int index=0; index<length;index++){
            int modInt = index%5;
            switch (modInt) {
            case 0:
                chars[index] = (char)(input[index] ^ '-');
                break;
            case 1:	
                chars[index] = (char)(input[index] ^ '7');
                break;
            case 2:	
                chars[index] = (char)(input[index] ^ '\u000b');
                break;
            case 3:	
                chars[index] = (char)(input[index] ^ 'x');
                break;
            default:
                chars[index] = (char)(input[index] ^ 'P');
                break;
            }
        }
        return new String(chars).intern();	
    }
}
