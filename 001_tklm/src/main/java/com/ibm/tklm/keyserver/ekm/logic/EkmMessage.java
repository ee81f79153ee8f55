package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;

import java.math.BigInteger;

public class EkmMessage {
	
	private KMSDebug debug = KMSDebug.getInstance();
	
	KeyMaterialBlock header = null;
	ByteReader buffer;
	
	BigInteger totalLength;		// Length of the whole message, including the signature block
	BigInteger bodyLength;			// Length of the body of the message.
	EkmHeader signature;
	
	EkmMessage2 info;
	byte[] payload;
	
	byte[] encoded;

	private static String logTag;

	private static PropertyResource messages;

	private static final String[] strings;

	static {
		String[] table = new String[16];
		table[0] = decode(prepare(""));
		table[1] = decode(prepare(""));
		table[2] = decode(prepare(""));
		table[3] = decode(prepare(""));
		table[4] = decode(prepare(""));
		table[5] = decode(prepare(""));
		table[6] = decode(prepare(""));
		table[7] = decode(prepare(""));
		table[8] = decode(prepare(""));
		table[9] = decode(prepare(""));
		table[10] = decode(prepare(""));
		table[11] = decode(prepare(""));
		table[12] = decode(prepare(""));
		table[13] = decode(prepare(""));
		table[14] = decode(prepare(""));
		table[15] = decode(prepare(""));
		strings = table;
		logTag = decode(prepare(""));
		messages = new PropertyResource(strings[15]);
	}

	// Used to create a new message.
	EkmMessage(KeyMaterialBlock header, KeyDescriptor deviceData, 
			EkmPacket2 keyContext, 
			byte revision, String[] profileParams, 
			byte[][] xBytes, byte[][] yBytes, 
			KeyAttributeSet keyAttributes, byte u, 
			byte[] driverData, int av, byte[] eData, 
			byte[] dateData, byte[] payloadData,
			KeyCrypto crypto) throws KLMException {

		String methodName = strings[13];
		
		debug.entry(methodName, logTag, strings[11]);
		
		init(header, deviceData, keyContext, revision, profileParams, 
				xBytes, yBytes, keyAttributes, u, 
				driverData, av, eData, dateData, payloadData,
				crypto);

		debug.entry(methodName, logTag, strings[12]);
	}

	// Used to process an existing message
	EkmMessage(byte[] xmlData, KeyCrypto crypto) throws KLMException {

		String methodName = strings[1];
		
		debug.entry(methodName, logTag, strings[14]);
				
		encoded = new byte[xmlData.length];
		System.arraycopy(xmlData, 0, encoded, 0, xmlData.length);

		parse(xmlData, crypto) ;
		
		debug.exit(methodName, logTag, strings[14]);
	}

	void init(KeyMaterialBlock header, KeyDescriptor deviceData, 
			EkmPacket2 keyContext, byte revision, String[] profileParams, 
			byte[][] xBytes, byte[][] yBytes, 
			KeyAttributeSet keyAttributes, byte u, 
			byte[] driverData, int av, byte[] dData, 
			byte[] dateData, byte[] payloadData, KeyCrypto crypto) 
	throws KLMException {
		
		String methodName = strings[1];
		
		debug.entry(methodName, logTag, strings[0]);
		
		int totalLen = 0, mainLen = 0, bodyLen = 0;
		
		this.payload = payloadData;
		this.header = header;
		
		KeyMaterialBlock emptyHeader = new KeyMaterialBlock(header, (byte)0x80, true);
		
		// Length prefix and key material block
		int position = 4 + emptyHeader.getLength();
		
		// Start by getting length of EkmMessage2 initialized. 
		info = new EkmMessage2(deviceData, keyContext,
			revision, profileParams, xBytes, yBytes, 
			keyAttributes, u, driverData, av, dData, dateData, 
			(byte)0x80, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, crypto);
		
		// Assemble header information and integers
		totalLen = position + info.getRawLength();

		// Create EKM wrapper set signature field.
		signature = new EkmHeader(info.getRawLength() + payloadData.length);
		mainLen = totalLen + 2 + 2 + 2 + 2 + signature.getLength() + payloadData.length ;
		
		// Body length of the message, without the 4-byte length prefix
		bodyLen = mainLen - 4;
		
		// Header, length, values and signature
		mainLen = mainLen + KeyHeader.headerSize(1024);  // Sig header
		
		// Create space for a 4-byte length prefix that will precede the message.
		encoded = new byte[mainLen + 4];
		
		// *****************************
		// This is the main total length of the message.
		totalLength = new BigInteger("" + mainLen);
		
		// Body length
		bodyLength = new BigInteger(("" + bodyLen));
		
		// Add the 4-byte length prefix
		System.arraycopy(RequestHandler.hexToFixedBytes(mainLen,4), 0, encoded, 0, 4);
		position = 4;
		
		// Add the 4-byte body length
		System.arraycopy(RequestHandler.hexToFixedBytes(bodyLen,4), 0, encoded, position, 4);
		position += 4;

		// Add the key material block
		System.arraycopy(emptyHeader.getEncoded(), 0, encoded, position, emptyHeader.getLength());
		position += emptyHeader.getLength();
		
		// Add the marker bytes
		encoded[position] = (byte)32;
		position++;
		encoded[position] = (byte)32;
		position++;
				
		// Add the <EkmMessage2> Length
		int ekmMessage2Length = signature.getLength() + payload.length + info.getRawLength() + 4;
		System.arraycopy(RequestHandler.hexToFixedBytes(ekmMessage2Length,2), 0, encoded, position, 2);
		position += 2 + 2;
		
		// Add the signature length
		System.arraycopy(RequestHandler.hexToFixedBytes(signature.getLength(),2), 0, encoded, position, 2);
		position += 2;

		// Add the signature
		System.arraycopy(signature.getData(), 0, encoded, position, signature.getLength());
		position += signature.getLength();

		// Add the payload
		System.arraycopy(payloadData, 0, encoded, position, payloadData.length);
		position += payloadData.length;
		
		// Add the encrypted portion
		System.arraycopy(info.getRaw(), 0, encoded, position, info.getRawLength());
		position += info.getRawLength();
		
		// *****************************
		// Calculate the signature
		KeyHeader keyHeader = null;
	
		keyHeader = new KeyHeader(encoded, 8, bodyLen, 1024, crypto);					

		// Add the signature
		System.arraycopy(keyHeader.getEncoded(), 0, encoded, position, keyHeader.getTotalLength());
		
		buffer = new ByteReader(encoded);
		
		debug.exit(methodName, logTag, strings[0]);
	}
	
	// Parse passed message.
	void parse(byte[] xmlData, KeyCrypto crypto) throws KLMException {
		
		String methodName = strings[1];
		
		debug.entry(methodName, logTag, strings[10]);
		
		buffer = new ByteReader(xmlData);
		header = buffer.getKeyBlock();

		int position = buffer.getHeaderLength();
		
		checkBounds(xmlData, position, 2 + 2 + 2 + 2, methodName);
		
		// Check the marker bytes
		if ((xmlData[position] != (byte)32) || 
				(xmlData[position + 1] != (byte)32)) {
			
			String msg = strings[9];
			
			debug.trace(methodName, logTag, strings[10], msg);
			
			debug.exit(methodName, logTag, strings[10]);
			
			String eMsg = messages.getFormattedString(strings[8], new Object[] {strings[7]});
			
			throw new KLMException(2, 
					1, 
					eMsg);
		}
	
		// Position is now at start of EkmMessage2 length field.
		position += 2;
		byte[] tempArray = new byte[2];
		System.arraycopy(xmlData, position, tempArray, 0, 2);
		new BigInteger(tempArray);
		position += 2 + 2;
		// Parse signature length
		tempArray = new byte[2];
		System.arraycopy(xmlData, position, tempArray, 0, 2);
		position += 2;
		BigInteger evLength = new BigInteger(tempArray);
		checkBounds(xmlData, position, evLength.intValue(), methodName);
		signature = new EkmHeader(xmlData, position, evLength.intValue());

		// Position at beginning of the payload
		position = position + evLength.intValue();
		checkBounds(xmlData, position, 8, methodName);
		payload = new byte[8];
		System.arraycopy(xmlData, position, payload, 0, 8);
		 
		position += 8;
	
		info = new EkmMessage2(xmlData, position, crypto);
		position += info.getRawLength();

		checkBounds(xmlData, position, 2, methodName);
		checkBounds(xmlData, 8, buffer.getBodyLength().intValue(), methodName);

		if ((xmlData[position] == (byte)0x30) && (xmlData[position + 1] == (byte)0x10)) {
			// Tagged signature block
			checkBounds(xmlData, position, 20, methodName);
			tempArray = new byte[2];
			byte type = xmlData[position + 19]; // signature type byte
			System.arraycopy(xmlData, position + 2, tempArray, 0, 2);
			BigInteger headerLength = new BigInteger(tempArray);
			checkBounds(xmlData, position + 4, headerLength.intValue(), methodName);
			KeyHeader keyHeader = 
				new KeyHeader(xmlData, 
						position + 4 + headerLength.intValue());
			if (!keyHeader.verifyWithType(xmlData, 8,
						buffer.getBodyLength().intValue(), crypto, new Byte(type))) {
				debug.trace(methodName, logTag, strings[10], strings[6] + TKLMUtil.byteArrayToHexString(buffer.keyBlock.getIv()));
				debug.trace(methodName, logTag, strings[10], strings[5]);
				debug.exit(methodName, logTag, strings[10]);
				String eMsg = strings[4];
				throw new KLMException(2, 
						2,eMsg);
			}
		} else {
			// Untagged signature block
			KeyHeader sigHeader = new KeyHeader(xmlData, position);
			if (!sigHeader.verify(xmlData, 8, buffer.getBodyLength().intValue(), crypto)) {
				debug.trace(methodName, logTag, strings[10], strings[3]);
				debug.exit(methodName, logTag, strings[10]);
				String eMsg = strings[2];
				throw new KLMException(2, 
						2,eMsg);
			}
		}

		debug.exit(methodName, logTag, strings[10]);
	}

	ByteReader getBuffer() {
		return buffer;
	}

	BigInteger getTotalLength() {
		return totalLength;
	}

	BigInteger getBodyLength() {
		return bodyLength;
	}
	
	EkmHeader getSignature() {
		return signature;
	}

	EkmMessage2 getInfo() {
		return info;
	}

	byte[] getPayload() {
		return payload;
	}

	byte[] getEncoded() {
		return encoded;
	}
	
	int getHeaderLength() {
		return (header.getLength() + 8);
	}

	private void checkBounds(byte[] data, int offset, int length, String methodName) 
	throws KLMException {
		if (offset < 0 || length < 0 || offset > data.length - length) {
			debug.exit(methodName, logTag, strings[10]);
			String eMsg = messages.getFormattedString(strings[8], new Object[] {strings[7]});
			throw new KLMException(2, 
					1, 
					eMsg);
		}
	}

	// Single-character entries get an extra mask before decoding.
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x5d;
		return chars;
	}

	private static String decode(char[] chars) {
		int index = 0;
		if (chars.length > 0) do {
			int key;
			switch (index % 5) {
				case 0:
					key = '4';
					break;
				case 1:
					key = '\u001e';
					break;
				case 2:
					key = '\u0001';
					break;
				case 3:
					key = '/';
					break;
				default:
					key = ']';
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
