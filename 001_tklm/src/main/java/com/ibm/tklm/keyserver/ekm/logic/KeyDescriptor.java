/*
 * Parses a fixed-layout descriptor record and derives a device type from two of its bytes. A
 * record starts with the bytes 2 and 0 and a two-byte length. These are followed by an 8-byte
 * serial, a 12-byte UUID field and 4 tail bytes, and then single bytes for major and minor
 * version, family, model, class and subclass at offsets 28 to 33. One constructor reads a record
 * from a buffer; the other copies an existing descriptor, can add one to the 4-byte value at
 * offset 24, overwrites the class byte and parses again. parseFields fills the fields and ends by
 * calling resolveDeviceType, which sets the type name, ordinal and typeKnown flag from class and
 * subclass.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;

import java.math.BigInteger;

class KeyDescriptor {

    private KMSDebug logger = KMSDebug.getInstance();

    private static String traceSource;
    /**
     * Trace texts for the logger; index 0 is the first argument of every entry and exit call in
     * this class.
     */
    private static final String[] TRACE_STRINGS;

    byte[] serialBytes;        // bytes 4-11
    byte[] uuidBytes;          // bytes 12-23
    /**
     * Bytes 24-27, which the copy constructor's increment can change.
     */
    byte[] tailBytes;

    /**
     * Bytes 28 and 29.
     */
    byte majorVersion;
    byte minorVersion;
    /**
     * Bytes 30 and 31.
     */
    byte deviceFamily;
    byte deviceModel;
    /**
     * Byte 32 is the class byte the copy constructor overwrites, and byte 33 is the subclass.
     */
    byte deviceClass;
    byte deviceSubclass;



    /**
     * Copy of the first length bytes from the record start, prefix included.
     */
    byte[] data;
    /**
     * Signed big-endian value of bytes 2-3, counting the whole record including its four prefix
     * bytes.
     */
    BigInteger length;

    /**
     * Stays at its UNKNOWN defaults until resolveDeviceType runs, which every constructor path
     * reaches through parseFields.
     */
    boolean typeKnown = false;
    String deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName();
    int deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();


    /**
     * Name that resolveDeviceType assigns before any case matches, and keeps when none does.
     */
    public static final String defaultDeviceTypeName;

    // the trace strings are stored encoded and decoded once when the class loads
    static {
        defaultDeviceTypeName = decodeString(xorDecodeChars(""));
        String[] strings = new String[18];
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
        strings[14] = decodeString(xorDecodeChars(""));
        strings[15] = decodeString(xorDecodeChars(""));
        strings[16] = decodeString(xorDecodeChars(""));
        strings[17] = decodeString(xorDecodeChars(""));
        TRACE_STRINGS = strings;
        traceSource = decodeString(xorDecodeChars(""));
    }

    /**
     * Builds a descriptor from kd's bytes with a new class byte; kd's own array is copied first
     * and stays unchanged, and its data must hold at least 34 bytes for parseFields.
     */
    KeyDescriptor(KeyDescriptor kd, byte deviceClass, boolean appendToSN) throws KLMException {
        serialBytes = new byte[8];
        uuidBytes = new byte[12];
        tailBytes = new byte[4];

        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[3]);
        length = kd.getLength();


        data = new byte[kd.getLengthInt()];
        System.arraycopy(kd.getData(), 0, data, 0, kd.getLengthInt());

        // Reads bytes 24-27 as a signed big-endian int and adds one, so 5 becomes 6 and -1 becomes
        // 0 before hexToFixedBytes writes the value back as four bytes.
        if (appendToSN) {
            byte[] serial = new byte[4];
            System.arraycopy(data, 24, serial, 0, serial.length);
            BigInteger serialExt = new BigInteger(serial);
            serialExt = serialExt.add(BigInteger.ONE);
            int newSerialInt = serialExt.intValue();
            byte[] newSerial = RequestHandler.hexToFixedBytes(newSerialInt, 4);
            System.arraycopy(newSerial, 0, data, 24, 4);

        }
        // The class byte is overwritten before parsing, so deviceClass and the resolved type
        // follow the new value.
        data[32] = deviceClass;


        parseFields(data, 0);

        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[3]);
    }

    /**
     * Reads a record at start; a buffer shorter than 34 bytes from start makes the reads or copies
     * throw.
     */
    KeyDescriptor(byte[] encoded, int start) throws KLMException {
        serialBytes = new byte[8];
        uuidBytes = new byte[12];
        tailBytes = new byte[4];

        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[9]);
        // Only records that begin with the bytes 2 and 0 are accepted; any other start throws
        // KLMException with codes 2 and 1.
        if(encoded[start] != 2 || encoded[start + 1] != 0) {
            logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[8], TRACE_STRINGS[7]);
            throw new KLMException(2, 1, TRACE_STRINGS[10]);
        }
        byte[] lenBytes = new byte[2];
        lenBytes[0] = encoded[start + 2];
        lenBytes[1] = encoded[start + 3];
        length = new BigInteger(lenBytes);

        BigInteger tmp = new BigInteger("");
        length = length.add(tmp);
        // Rejects a negative length or one that runs past the end of the buffer.
        if (length.signum() < 0 || length.compareTo(BigInteger.valueOf((long) encoded.length - start)) > 0) {
            logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[8], TRACE_STRINGS[7]);
            throw new KLMException(2, 1, TRACE_STRINGS[10]);
        }
        data = new byte[length.intValue()];
        System.arraycopy(encoded, start, data, 0, length.intValue());
        // parseFields reads its 34 bytes from the source buffer at start, whatever the length
        // field says.
        parseFields(encoded, start);

        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[9]);
    }

    /**
     * Skips the four prefix bytes and reads the fields in layout order, so the caller must supply
     * at least 34 bytes from start.
     */
    void parseFields(byte[] encoded, int start) throws KLMException {
        int pos = start;
        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[12]);
        pos += 4;
        System.arraycopy(encoded, pos, serialBytes, 0, 8);
        pos += 8;
        System.arraycopy(encoded, pos, uuidBytes, 0, 12);
        pos += 12;
        System.arraycopy(encoded, pos, tailBytes, 0, 4);
        pos += 4;

        majorVersion = encoded[pos++];
        minorVersion = encoded[pos++];

        deviceFamily = encoded[pos++];
        deviceModel = encoded[pos++];

        deviceClass = encoded[pos++];
        // The subclass is the last byte read, at offset 33.
        deviceSubclass = encoded[pos];


        // The type fields are refreshed on every parse.
        resolveDeviceType();


        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[12], TRACE_STRINGS[11] + deviceTypeName);
    }


    int getLengthInt() {
        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[4]);
        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[4]);
        return length.intValue();
    }

    BigInteger getLength() {
        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[14]);
        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[14]);
        return length;
    }

    byte[] getSerialBytes() {
        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[13]);
        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[13]);
        return serialBytes;
    }

    byte[] getUuidBytes() {
        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[5]);
        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[5]);
        return uuidBytes;
    }

    byte[] getTailBytes() {
        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[2]);
        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[2]);
        return tailBytes;
    }

    byte getMajorVersion() {
        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[1]);
        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[1]);
        return majorVersion;
    }

    byte getMinorVersion() {
        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[15]);
        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[15]);
        return minorVersion;
    }

    byte getDeviceFamily() {
        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[16]);
        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[16]);
        return deviceFamily;
    }

    byte getDeviceModel() {
        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[17]);
        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[17]);
        return deviceModel;
    }

    byte[] getData() {
        logger.entry(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[6]);
        logger.exit(TRACE_STRINGS[0], traceSource, TRACE_STRINGS[6]);
        return data;
    }

    public byte getDeviceClass() {
        return deviceClass;
    }

    public byte getDeviceSubclass() {
        return deviceSubclass;
    }

    /**
     * Starts from defaultDeviceTypeName with typeKnown false, and a matching class and subclass
     * pair sets typeKnown and replaces the name and ordinal with those of a
     * KLMDeviceType.DefaultDeviceType constant; an unmatched pair leaves deviceTypeOrdinal at its
     * previous value.
     */
    public void resolveDeviceType() {
        // set this type
        deviceTypeName = defaultDeviceTypeName; // this is the default value
        typeKnown = false;
        // For example, class 0x11 matches LTO whatever the subclass, while class 0x21 with
        // subclass 0x20 matches no case and keeps the default name.
        switch (deviceClass) {
        case (byte) 0x00:
            switch (deviceSubclass) {
            case (byte) 0x00:
                deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName();
                deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
                typeKnown = true;
                break;
            }
            break;
        // Under class 0x10, the subclasses 0x10 with 0x11 and 0x20 with 0x21 share a case through
        // fall-through.
        case (byte) 0x10:
            switch (deviceSubclass) {
            case (byte) 0x00:
                typeKnown = true;
                deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName();
                deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
                break;
            case (byte) 0x10:
            case (byte) 0x11:
                typeKnown = true;
                deviceTypeName = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName();
                deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.TS3592.ordinal();
                break;
            case (byte) 0x20:
            case (byte) 0x21:
                typeKnown = true;
                deviceTypeName = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
                deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
                break;
            }
            break;
        case (byte) 0x11:
            typeKnown = true;
            deviceTypeName = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
            deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
            break;
        case (byte) 0x20:
            // Subclasses 0x00 and 0x10 fall through to the same constant.
            switch (deviceSubclass) {
            case (byte) 0x00:
            case (byte) 0x10:
                typeKnown = true;
                deviceTypeName = KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
                deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.DS8K.ordinal();
                break;
            case (byte) 0x20:
                typeKnown = true;
                deviceTypeName = KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
                deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.DS5K.ordinal();
                break;
            }
            break;
        case (byte) 0x21:
            switch (deviceSubclass) {
            case (byte) 0x21:
                typeKnown = true;
                deviceTypeName = KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
                deviceTypeOrdinal = KLMDeviceType.DefaultDeviceType.DS5K.ordinal();
                break;
            }
            break;
        }
    }

    public boolean getTypeKnown() {
        return typeKnown;
    }

    /**
     * Overrides the flag; the next resolveDeviceType call sets it again.
     */
    public void setTypeKnown(boolean typeKnown) {
        this.typeKnown = typeKnown;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }

    public int getDeviceTypeOrdinal() {
        return deviceTypeOrdinal;
    }

    /**
     * Overrides the name; the next resolveDeviceType call replaces it.
     */
    public void setDeviceTypeName(String deviceTypeName) {
        this.deviceTypeName = deviceTypeName;
    }
    /**
     * XORs each char in place with a key char picked by index modulo 5 and interns the result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (i % 5) == 0 ? '|' : (i % 5) == 1 ? 'v' : (i % 5) == 2 ? 'f' : (i % 5) == 3 ? '#' : '%';
        }
        return new String(chars).intern();
    }

    /**
     * Only a one-char string is changed here, by XOR with 0x25; longer strings pass through
     * unchanged.
     */
    private static char[] xorDecodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x25;
        }
        return chars;
    }
}
