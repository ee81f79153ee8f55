/*
 * Builds and reads one framed key message: an optional 4-byte prefix, two 4-byte lengths, a key
 * descriptor, an embedded packet, a typed body and a trailing KeyHeader signature. The building
 * constructor first adds up the part sizes, then allocates raw and writes the parts in order, and
 * signs last because the signed span includes the body. The byte-array constructors call parse
 * (with the prefix) or parseShort (without it), which read the same layout back. Both reject
 * lengths that overrun the input and signatures that fail to verify. Getters log under labels from
 * a static string table filled at class load.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

/**
 * Lengths are held as BigInteger and turned into int only by the getters.
 */
public class EkmMessage2 {
    
    /**
     * When parsed, the low six bits of the first byte; the builder always sets 37 (0x25).
     */
    byte marker;
    byte version;
    /**
     * Parsed from the 2-byte field after marker and version; built as rawLength plus 4.
     */
    BigInteger totalLength;
    BigInteger dataLength;
    /**
     * Byte count the signature covers, starting 12 bytes into raw with the prefix, or 8 without
     * it.
     */
    BigInteger signedLength;
    KeyDescriptor header;
    EkmPacket2 keyBlock;
    /**
     * The two bytes before the 2-byte body length; the second one chooses the body class.
     */
    byte[] typeBytes = new byte[2];
    BigInteger bodyLength;
    KeyHeader signature;
    Object body = null;
    byte[] raw;
    BigInteger rawLength;
    
    private KMSDebug logger = KMSDebug.getInstance();
    private static String logName;
    byte extraA;
    byte extraB;
    boolean valid = false;

    EkmMessage2(KeyDescriptor header, EkmPacket2 keyBlock, byte version,
	    String[] alias, byte[][] certificates, byte[][] privateKeys,
	    KeyAttributeSet attributes, byte marker, byte[] publicExponent,
	    int nBits, byte[] group, byte[] private_value, byte format,
	    byte extraA, byte extraB, byte extraC, byte extraD, KeyCrypto keyCrypto)
	    throws KLMException {

	logger.entry(strings[0], logName, strings[10]);
	// Starts at 4 so that, once the parts are added, rawLength - 4 is exactly the signed span:
	// descriptor, packet, type bytes, body length and body.
	int rawLength = 4;
	boolean hasCrypto = false;
	// Only version 0xfe builds the descriptor without crypto.
	if (version == (byte) 0xfe) {
	    hasCrypto = false;
	} else {
	    hasCrypto = true;
	}

	this.header = new KeyDescriptor(header, format, hasCrypto);
	rawLength += this.header.getLengthInt();
		
	// put a byte array around keyblock
	byte[] keyBlockBytes = new byte[keyBlock.getTotalLength()];
	// The packet is copied into a private array; that copy is parsed again below and is also what
	// gets written into raw.
	System.arraycopy(keyBlock.getRaw(), 0, keyBlockBytes, 0,
		keyBlockBytes.length);
	
	EkmPacket2 tempPack = new EkmPacket2(keyBlockBytes, 0);

	// The two 2s are the type bytes and the 2-byte body length that are written before the body.
	rawLength += tempPack.getTotalLength() + 2 + 2;
		
	// var to hold buffer
	byte[] buffer;

	// The version selects the body; any other version throws before raw is allocated.
	if (version == (byte) 0xe0) {
	    // generate normal keyblock
	    KeyBlock2 kb = new KeyBlock2(alias, certificates, privateKeys,
		    publicExponent, nBits, group, private_value);
	    rawLength += kb.getLength();
	    // get buffer
	    body = kb;
	    buffer = kb.getEncoded();
	} else if (version == (byte) 0xfe) {
	    // generate key message block
	    KeyMessage kMsg = new KeyMessage(extraA, extraB, extraC, extraD);
	    rawLength += kMsg.getTotalLength();
	    // get buffer
	    body = kMsg;
	    buffer = kMsg.getBuffer();
	} else if (version == (byte) 0xe1) {
	    // generate wrapped keyblock
	    WrappedKeyMessage kb = new WrappedKeyMessage(alias, certificates,
		    privateKeys, attributes, marker, nBits, group, private_value);
	    rawLength += kb.getTotalLength();
	    // get buffer
	    body = kb;
	    buffer = kb.getBuffer();
	} else {
	    logger.exit(strings[0], logName, strings[10], strings[9]);
	    throw new KLMException(2, 6, strings[8]);
	}

    	// headerSize(1024) matches the 0x400 passed to KeyHeader further down.
    	int signedLength = rawLength - 4; // subtract off the header size
    	int signatureLength;
	if (keyCrypto == null) { // unsigned
	    signatureLength = KeyHeader.headerSize(0);
	} else { // signed
	    signatureLength = KeyHeader.headerSize(1024);
	}
	rawLength = rawLength + signatureLength;
	
	// Example with descriptor 10, packet 20, body 30 and signature 40: rawLength 4+10+20+4+30=68,
	// signedLength 64, rawLength becomes 108, totalLength 112, and raw is 112 bytes for 0xfe or
	// 116 otherwise.
	int totalLength = rawLength + 4; // add 4 byte header
	
	// create raw buffer
	if (version == (byte) 0xfe) { // No header for key message is required
	    this.raw = new byte[totalLength]; // allocate space for raw packet
	} else {
	    // The 8 extra bytes hold the 4-byte prefix and the length field that rawLength does not
	    // count.
	    this.raw = new byte[rawLength + 8]; // allocate space for raw packet
	    // with header
	}

	this.rawLength = new BigInteger("" + this.raw.length);
	this.bodyLength = new BigInteger("" + buffer.length);
	this.signedLength = new BigInteger("" + signedLength);
	this.dataLength = new BigInteger("" + rawLength);
	this.totalLength = new BigInteger("" + totalLength);
	int index = 0;
	this.marker = (byte) 37;
	this.version = version;
	// Mirrors the 0x21 and version bytes written before the body, so typeBytes matches raw.
	typeBytes[0] = (byte) 33;
	typeBytes[1] = version;
	// place cream and filling on raw
	if (version != (byte) 0xfe) {
	    // 0x65 has its top bit clear, the next bit set and low six bits 0x25, which is exactly
	    // what parse checks in the first byte.
	    raw[index] = (byte) 0x65;
	    index++;
	    raw[index] = this.version;
	    index++;
	    System.arraycopy(RequestHandler.hexToFixedBytes(totalLength, 2), 0,
		    raw, index, 2);
	    index = index + 2;
	}

	// For version 0xfe these two length fields start at offset 0 because no prefix was written.
	System.arraycopy(RequestHandler.hexToFixedBytes(rawLength, 4), 0, raw,
		index, 4);
	index = index + 4;
	System.arraycopy(RequestHandler.hexToFixedBytes(signedLength, 4), 0,
		raw, index, 4);
	index = index + 4;
	  
	System.arraycopy(this.header.getData(), 0, raw, index, this.header
		.getLengthInt());
	index += this.header.getLengthInt();
	System.arraycopy(keyBlockBytes, 0, raw, index, keyBlockBytes.length);
	index += keyBlockBytes.length;
	raw[index] = (byte) 0x21;
	index++;
	raw[index] = version;
	index++;

	System.arraycopy(RequestHandler.hexToFixedBytes(buffer.length, 2), 0,
		raw, index, 2);
	index = index + 2;

	System.arraycopy(buffer, 0, raw, index, buffer.length);
	index += buffer.length;
	// The body must already be in raw because it lies inside the signed span; KeyHeader reads
	// signedLength bytes after the prefix and both length fields (offset 12, or 8 without the
	// prefix).
	KeyHeader kh = null;
	if (version != (byte) 0xfe) {
	    if (keyCrypto == null) {
		kh = new KeyHeader(raw, 4 + 8, signedLength, 0, keyCrypto);
	    } else {
		kh = new KeyHeader(raw, 4 + 8, signedLength, 0x400, keyCrypto);
	    }
	} else {
	    if (keyCrypto == null) {
		kh = new KeyHeader(raw, 4 + 4, signedLength, 0, keyCrypto);
	    } else {
		kh = new KeyHeader(raw, 4 + 4, signedLength, 0x400, keyCrypto);
	    }
	}

	// The encoded signature goes right after the body, filling the space reserved by
	// signatureLength.
	System.arraycopy(kh.getEncoded(), 0, raw, index, kh.getTotalLength());
 
	logger.exit(strings[0], logName, strings[10]);
    }

    EkmMessage2(byte[] pktBytes, int offset, KeyCrypto keyCrypto)
	    throws KLMException {
	logger.entry(strings[0], logName, strings[12]);
	parse(pktBytes, offset, keyCrypto);
	logger.exit(strings[0], logName, strings[12]);

    }

    /**
     * The extra boolean only picks this overload; it reads the form with no 4-byte prefix.
     */
    EkmMessage2(byte[] pktBytes, int offset, boolean isShort,
	    KeyCrypto keyCrypto) throws KLMException {
	logger.entry(strings[0], logName, strings[12]);
	parseShort(pktBytes, offset, keyCrypto);
	logger.exit(strings[0], logName, strings[12]);

    }

    void parse(byte[] pktBytes, int offset, KeyCrypto keyCrypto)
	    throws KLMException {
	logger.entry(strings[0], logName, strings[24]);
	int index = offset;
	// Byte arithmetic promotes to int with sign extension, so >>7 gives 0 only when the top bit is
	// clear; (b<<1)>>7 then yields bit 6. For 0x65 this gives 0, 1 and marker 0x25, so the byte is
	// accepted.
	byte compareMarker = (byte) (pktBytes[index] >> 7);
	byte compareXX = (byte) (((pktBytes[index] << 1) >> 7));
	marker = (byte) (pktBytes[index] & 0x3f);
	index++;
	if (!((compareMarker == (byte) 0) && compareXX == (byte) 0x01 && marker == (byte) 0x25)) {
	    logger.exit(strings[0], logName, strings[24], strings[23]);
	    throw new KLMException(2, 1, strings[21]);
	}

	version = pktBytes[index];
	index++;
	byte[] temp = new byte[2];
	temp[0] = pktBytes[index];
	index++;
	temp[1] = pktBytes[index];
	index++;
	// new BigInteger reads the two bytes as signed big-endian, so 0x8000 and above become negative
	// and fitsIn rejects them.
	totalLength = new BigInteger(temp);
	rawLength = totalLength.add(new BigInteger(""));

	if (!fitsIn(pktBytes, offset, rawLength)) {
	    logger.exit(strings[0], logName, strings[24], strings[23]);
	    throw new KLMException(2, 1, strings[21]);
	}
	// raw is a copy of the whole message from offset; the signature is checked against this copy.
	raw = new byte[rawLength.intValue()];
	System.arraycopy(pktBytes, offset, raw, 0, rawLength.intValue());

	byte[] temp2 = new byte[4];
	temp2[0] = pktBytes[index];
	index++;
	temp2[1] = pktBytes[index];
	index++;
	temp2[2] = pktBytes[index];
	index++;
	temp2[3] = pktBytes[index];
	index++;
	dataLength = new BigInteger(temp2);

	byte[] temp3 = new byte[4];
	temp3[0] = pktBytes[index];
	index++;
	temp3[1] = pktBytes[index];
	index++;
	temp3[2] = pktBytes[index];
	index++;
	temp3[3] = pktBytes[index];
	index++;
	signedLength = new BigInteger(temp3);

	// get headerblock
	header = new KeyDescriptor(pktBytes, index);
	// Descriptor and embedded packet each report their own size, and that size moves index to the
	// next part.
	index += header.getLengthInt();
	keyBlock = new EkmPacket2(pktBytes, index);
	index += keyBlock.getTotalLength();

	System.arraycopy(pktBytes, index, typeBytes, 0, 2);
	index += 2;
	temp3 = new byte[2];
	temp3[0] = pktBytes[index];
	index++;
	temp3[1] = pktBytes[index];
	index++;
	bodyLength = new BigInteger(temp3);
	// The declared body length must fit in the input that remains before any body class reads it.
	if (!fitsIn(pktBytes, index, bodyLength)) {
	    logger.exit(strings[0], logName, strings[24], strings[23]);
	    throw new KLMException(2, 1, strings[21]);
	}

	// Body types not listed here throw KLMException with codes 2 and 6.
	switch (typeBytes[1]) {
	case (byte) 0xd6:// PayLoadRecord
	    body = new PayloadRecord(pktBytes, index);
	    break;
	case (byte) 0xdf:// HeaderBlock
	    body = new HeaderBlock(pktBytes, index);
	    break;
	case (byte) 0xe3:// KeyBlock
	    body = new KeyBlock(pktBytes, index);
	    break;
	case (byte) 0xee:// KeyPairBlock
	    body = new KeyPairBlock(pktBytes, index);
	    break;
	case (byte) 0xef:// PayLoadBlock
	    body = new PayloadBlock(pktBytes, index);
	    break;
	case (byte) 0xfe:// KeyMessage
	    body = new KeyMessage(pktBytes, index);
	    break;
	default:
	    logger.exit(strings[0], logName, strings[24], strings[19]);
	    throw new KLMException(2, 6, strings[19]);

	}
	// position index at end of index + bodyLength
	index += bodyLength.intValue();
	// get keyheader at this position
	signature = new KeyHeader(pktBytes, index);
	// Offsets are relative to raw, so 12 skips the prefix and both length fields of the copied
	// message.
	if (!signature.verify(raw, 12, signedLength.intValue(), keyCrypto)) {
	    logger.exit(strings[0], logName, strings[24], strings[17]);
	    throw new KLMException(2, 2, strings[18]);

	}
	logger.exit(strings[0], logName, strings[22]);

    }

    /**
     * The input starts directly with the two 4-byte lengths, and dataLength is taken as the size
     * of the whole message.
     */
    void parseShort(byte[] pktBytes, int offset, KeyCrypto keyCrypto)
	    throws KLMException {
	logger.entry(strings[0], logName, strings[16]);
	int index = offset;

	byte[] temp2 = new byte[4];
	temp2[0] = pktBytes[index];
	index++;
	temp2[1] = pktBytes[index];
	index++;
	temp2[2] = pktBytes[index];
	index++;
	temp2[3] = pktBytes[index];
	index++;
	dataLength = new BigInteger(temp2);

	byte[] temp3 = new byte[4];
	temp3[0] = pktBytes[index];
	index++;
	temp3[1] = pktBytes[index];
	index++;
	temp3[2] = pktBytes[index];
	index++;
	temp3[3] = pktBytes[index];
	index++;
	signedLength = new BigInteger(temp3);

	rawLength = dataLength.add(new BigInteger(""));
	if (!fitsIn(pktBytes, offset, rawLength)) {
	    logger.exit(strings[0], logName, strings[16], strings[19]);
	    throw new KLMException(2, 6, strings[18]);
	}
	raw = new byte[rawLength.intValue()];
	System.arraycopy(pktBytes, offset, raw, 0, rawLength.intValue());

	// get headerblock
	header = new KeyDescriptor(pktBytes, index);
	index += header.getLengthInt();
	keyBlock = new EkmPacket2(pktBytes, index);
	index += keyBlock.getTotalLength();

	System.arraycopy(pktBytes, index, typeBytes, 0, 2);
	index += 2;
	temp3 = new byte[2];
	temp3[0] = pktBytes[index];
	index++;
	temp3[1] = pktBytes[index];
	index++;
	bodyLength = new BigInteger(temp3);
	if (!fitsIn(pktBytes, index, bodyLength)) {
	    logger.exit(strings[0], logName, strings[16], strings[19]);
	    throw new KLMException(2, 6, strings[18]);
	}

	// Only the KeyMessage body is accepted in this form.
	switch (typeBytes[1]) {
	case (byte) 0xfe:// KeyMessage
	    body = new KeyMessage(pktBytes, index);
	    break;

	default:
	    logger.exit(strings[0], logName, strings[16], strings[19]);
	    throw new KLMException(2, 6, strings[18]);

	}
	// position index at end of index + bodyLength
	index += bodyLength.intValue();
	// get keyheader at this position
	signature = new KeyHeader(pktBytes, index);
	// Offset 8 skips only the two length fields, because this form has no prefix.
	if (!signature.verify(raw, 8, signedLength.intValue(), keyCrypto)) {
	    logger.exit(strings[0], logName, strings[16], strings[17]);
	    throw new KLMException(2, 2, strings[18]);
	}

	logger.exit(strings[0], logName, strings[16]);
    }

    /**
     * Returns true only for a non-negative length, a start between 0 and bytes.length, and length
     * no greater than bytes.length - start. With 100 bytes and start 90, a length of 10 passes and
     * 11 fails.
     */
    private static boolean fitsIn(byte[] bytes, int start, BigInteger length) {
	if (length.signum() < 0 || start < 0 || start > bytes.length) {
	    return false;
	}
	return length.compareTo(BigInteger.valueOf(bytes.length - start)) <= 0;
    }

    /**
     * Each getter logs entry and exit under its own table label. getTypeBytes and getRaw return
     * the arrays themselves, so changes made by the caller reach this object; the int getters use
     * intValue, which keeps only the low 32 bits.
     */
    byte getMarker() {
	logger.entry(strings[0], logName, strings[15]);
	logger.exit(strings[0], logName, strings[15]);
	return marker;
    }

    byte getVersion() {
	logger.entry(strings[0], logName, strings[1]);
	logger.exit(strings[0], logName, strings[1]);
	return version;
    }

    int getTotalLength() {
	logger.entry(strings[0], logName, strings[13]);
	logger.exit(strings[0], logName, strings[13]);
	return totalLength.intValue();
    }

    int getDataLength() {
	logger.entry(strings[0], logName, strings[3]);
	logger.exit(strings[0], logName, strings[3]);
	return dataLength.intValue();
    }

    int getSignedLength() {
	logger.entry(strings[0], logName, strings[5]);
	logger.exit(strings[0], logName, strings[5]);
	return signedLength.intValue();
    }

    KeyDescriptor getHeader() {
	logger.entry(strings[0], logName, strings[4]);
	logger.exit(strings[0], logName, strings[4]);
	return header;
    }

    EkmPacket2 getKeyBlock() {
	logger.entry(strings[0], logName, strings[14]);
	logger.exit(strings[0], logName, strings[14]);
	return keyBlock;
    }

    byte[] getTypeBytes() {
	logger.entry(strings[0], logName, strings[20]);
	logger.exit(strings[0], logName, strings[20]);
	return typeBytes;
    }

    Object getBody() {
	logger.entry(strings[0], logName, strings[7]);
	logger.exit(strings[0], logName, strings[7]);
	return body;
    }

    int getBodyLength() {
	logger.entry(strings[0], logName, strings[2]);
	logger.exit(strings[0], logName, strings[2]);
	return bodyLength.intValue();
    }

    int getRawLength() {
	logger.entry(strings[0], logName, strings[6]);
	logger.exit(strings[0], logName, strings[6]);
	return rawLength.intValue();
    }

    byte[] getRaw() {
	logger.entry(strings[0], logName, strings[11]);
	logger.exit(strings[0], logName, strings[11]);
	return raw;
    }

    /**
     * All 25 entries pass through xorChars and then xorString; strings[0] is the first argument of
     * every log call.
     */
    private static final String[] strings;
    static {
	String[] decoded = new String[25];
	for (int i = 0; i < decoded.length; i++) {
	    decoded[i] = xorString(xorChars(""));
	}
	strings = decoded;
	EkmMessage2.logName = xorString(xorChars(""));
    }

    // strings shorter than two characters only get their first character xored
    private static char[] xorChars(String word) {
	// A one-character string is xored with 27 here and again with 27 at position 0 in xorString,
	// so it comes out unchanged.
	char[] x = word.toCharArray();
	if (x.length >= 2)
	    return x;
	if (x.length != 0)
	    x[0] ^= 27 /* '\033' */;
	return x;
    }

    /**
     * Each char is xored with a key picked by its position mod 5 (27, 91, 1, 81, 27), so position
     * 7 uses 1. The array changes in place, and interning makes equal results share one String.
     */
    private static String xorString(char mraz[]) {
	for (int i = 0; i < mraz.length; i++) {
	    char c = mraz[i];
	    char c1;
	    switch (i % 5) {
	    case 0:
		c1 = 27 /* '\033' */;
		break;

	    case 1:
		c1 = 91 /* '[' */;
		break;

	    case 2:
		c1 = 1;
		break;

	    case 3:
		c1 = 81 /* 'Q' */;
		break;

	    default:
		c1 = 27 /* '\033' */;
		break;
	    }
	    c ^= c1;
	    mraz[i] = c;
	}
	return new String(mraz).intern();
    }

}
