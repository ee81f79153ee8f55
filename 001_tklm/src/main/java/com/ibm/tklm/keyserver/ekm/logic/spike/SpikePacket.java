/*
 * Builds and reads a packet that has two 4-byte values followed by the payload of a SpikeMessage2.
 * The layout is bytes 0–3 for the first value, 4–7 for the second and the payload from 8. Building
 * takes the values and an existing blob; parsing rebuilds both values and the blob from a byte
 * array.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class SpikePacket {

	private static final String[] strings = {
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars(""))
	};

	private KMSDebug logger = KMSDebug.getInstance();

	private static String className = unmask(toChars(""));

	byte[] encoded;

	BigInteger firstValue;
	BigInteger secondValue;
	SpikeMessage2 blob = null;

	SpikePacket(SpikeMessage2 blob, int ip, int second) throws KLMException {
		String methodName = strings[1];

		logger.entry(methodName, className, strings[0]);

		byte[] ipBytes = RequestHandler.hexToFixedBytes(ip, 4);
		byte[] secondBytes = RequestHandler.hexToFixedBytes(second, 4);
		int i = 0;
		this.blob = blob;

		// The buffer is sized as the blob length plus the 8 header bytes.
		encoded = new byte[blob.getLength() + 8];
		System.arraycopy(ipBytes, 0, encoded, i, ipBytes.length);
		i = i + ipBytes.length;
		System.arraycopy(secondBytes, 0, encoded, i, secondBytes.length);
		i += secondBytes.length;
		System.arraycopy(blob.getPayload(), 0, encoded, i, blob.getLength());
		this.blob = blob;

		logger.exit(methodName, className, strings[0]);

	}

	public SpikePacket(byte[] encoded) throws KLMException {
		String methodName = strings[1];

		logger.entry(methodName, className, strings[3]);

		this.encoded = new byte[encoded.length];

		// The caller's array is copied into encoded, but parse reads the caller's array directly.
		System.arraycopy(encoded, 0, this.encoded, 0, encoded.length);
		parse(encoded);

		logger.exit(methodName, className, strings[3]);

	}

	void parse(byte[] b) throws KLMException {
		String methodName = strings[1];

		logger.entry(methodName, className, strings[2]);
		byte[] c = new byte[4];
		// Input shorter than 8 bytes makes System.arraycopy throw. Reusing c is fine because
		// BigInteger keeps its own copy, and the signed reading turns a first byte of 0x80 or more
		// into a negative value.
		System.arraycopy(b, 0, c, 0, 4);

		firstValue = new BigInteger(c);

		System.arraycopy(b, 4, c, 0, 4);
		secondValue = new BigInteger(c);
		blob = new SpikeMessage2(b, 8);

		logger.exit(methodName, className, strings[2]);
	}

	public byte[] getEncoded() {
		return encoded;
	}

	public SpikeMessage2 getBlob() {
		return blob;
	}

	public BigInteger getFirstValue() {
		return firstValue;
	}

	public BigInteger getSecondValue() {
		return secondValue;
	}

	public int getEncodedLength() {
		// The length comes from the blob, not from encoded.length: a 20-byte blob gives 28, even
		// if a parsed array had trailing bytes.
		return blob.getLength() + 8;
	}

	// first step of decoding the masked string constants
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		// Only single-character inputs reach this XOR.
		chars[0] ^= 0x3d;
		return chars;
	}

	// second step of decoding the masked string constants
	private static String unmask(char[] chars) {
		int index = 0;
		if (chars.length > 0) do {
			int key;
			switch (index % 5) {
				case 0:
					key = 118;
					break;
				case 1:
					key = 22;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 48;
					break;
				default:
					key = 61;
					break;
			}
			chars[index] ^= key;
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
