/*
 * Reads a record that starts with marker bytes 13 and 1, then a signed two-byte body length, then
 * a body of either zero or exactly 40 bytes. The constructor checks the marker and the length
 * bounds and copies the whole record into raw. For a 40-byte body it calls parseHeader, which
 * reads kind, flags and a bit-field byte and copies 32 salt bytes. decodeText then turns the salt
 * into text. Setters overwrite only the unpacked bit fields, never raw.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class SpikeRecord2 {

	private static final String[] strings = {
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars(""))
	};

	private KMSDebug logger = KMSDebug.getInstance();

	private static String className = unmask(toChars(""));

	BigInteger totalLength;  // 4 + bodylength

	byte salt[] = new byte[32];
	String text;
	BigInteger bodyLength;
	byte[] raw;

	byte flags;
	byte kind;

	byte type;
	byte level;

	byte flag;
	byte version;

	SpikeRecord2(byte[] raw, int i) throws KLMException {
		String methodName = strings[3];

		logger.entry(methodName, className, strings[13]);

		// The marker is checked before any length is read, so a record needs at least two bytes at
		// i.
		if ((raw[i] != 13) || (raw[i + 1] != 1)) {
			logger.exit(methodName, className, strings[12], strings[11] + raw[i] + raw[i + 1]);
			throw new KLMException(2, 1, strings[4],
					new Object[] { strings[1] });
		}

		// parse the length value
		byte[] b = new byte[2];
		b[0] = raw[i + 2];
		b[1] = raw[i + 3];

		bodyLength = new BigInteger(b);
		totalLength = new BigInteger("" + (bodyLength.intValue() + 4));

		// A first length byte of 0x80 or more makes the length negative, and a body that runs past
		// the end of raw is also rejected.
		if (bodyLength.signum() < 0 || totalLength.intValue() > raw.length - i) {
			logger.exit(methodName, className, strings[17], strings[15]);
			throw new KLMException(2, 14, ErrorMessages.getBundle().getString(strings[14]));
		}

		logger.trace(strings[3], className, strings[17], strings[16] + bodyLength);
		this.raw = new byte[totalLength.intValue()];
		System.arraycopy(raw, i, this.raw, 0, totalLength.intValue());

		// An empty body returns here without a header parse, so kind, flags, type, version and
		// flag stay 0, salt stays all zeros and text stays null.
		if (bodyLength.intValue() == 0) {
			return;
		}
		else {

			// Any body length other than 0 or 40 is rejected, because parseHeader reads up to
			// offset i+43.
			if (bodyLength.intValue() != 40) {

				logger.exit(methodName, className, strings[17], strings[15]);

				throw new KLMException(2, 14, ErrorMessages.getBundle().getString(strings[14]));

			}

			parseHeader(raw, i);
		}

		logger.exit(methodName, className, strings[13]);
	}

	void parseHeader(byte[] b, int inIdx) throws KLMException {

		int i = inIdx;
		String methodName = strings[3];
		logger.entry(methodName, className, strings[0]);

		byte[] c = new byte[2];

		c[0] = b[i++];
		c[1] = b[i++];

		if ((c[0] != 13) | (c[1] != 1)) {
			logger.exit(methodName, className, strings[5], strings[2] + c[0] + " " + c[1]);

			throw new KLMException(2, 1, strings[4],
					new Object[] { strings[1] });
		}

		c = new byte[2];
		c[0] = b[i++];
		c[1] = b[i++];

		kind = b[i++];
		flags = b[i++];

		// Moving from i+6 to i+11 skips five bytes, so the bit-field byte sits at i+11 and the
		// 32-byte salt at i+12..i+43.
		i = i + 5; // skip to the bit-field byte

		// The shifts sign-extend, and the masks keep only the wanted bits: 0xB0 gives type 2,
		// version 1 and flag 1.
		type = (byte) ((b[i] >> 6) & 0x03);
		version = (byte) ((b[i] >> 5) & 0x01);
		flag = (byte) ((b[i] >> 4) & 0x01);
		i++;

		System.arraycopy(b, i, salt, 0, salt.length);

		decodeText();
		logger.exit(methodName, className, strings[0]);
	}

	private void decodeText() {
		String mn = strings[3];
		if (salt != null) {
			// check to see if salt is all 0's
			boolean allZeros = true;
			for (int i = 0; i < salt.length; i++) {
				if (salt[i] != 0) {
					allZeros = false;
					break;
				}
			}
			// Text is built only from non-zero salt. When flag is 1, a second named charset is
			// tried first; if a name is not supported, decoding falls back to the next option and
			// finally to the platform default.
			if (allZeros) {
				text = strings[6];
			}
			else {
				if (flag == 1) {
					logger.trace(mn, className, strings[10], strings[9]);
					try {
						text = new String(salt, strings[8]);
					} catch (Exception e) {
						logger.trace(mn, className, strings[10], e);
						try {
							text = new String(salt, strings[7]);
						} catch (Exception e1) {
							text = new String(salt);
						}
					}
				}
				else {
					try {
						text = new String(salt, strings[7]);
					} catch (Exception e) {
						text = new String(salt);
					}
				}
			}
		}
	}

	int getTotalLength() {
		return totalLength.intValue();
	}

	byte[] getRaw() {
		return raw;
	}

	byte getKind() {
		return kind;
	}

	byte getFlags() {
		return flags;
	}

	public byte getFlag() {
		return flag;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	byte getLevel() {
		return level;
	}

	byte[] getSalt() {
		return salt;
	}

	String getText() {
		return text;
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
		// Only single-character arrays are changed here.
		chars[0] ^= 0x78;
		return chars;
	}

	// second step of decoding the masked string constants
	private static String unmask(char[] chars) {
		int index = 0;
		if (chars.length > 0) do {
			int key;
			// Keys repeat every five characters.
			switch (index % 5) {
				case 0:
					key = 55;
					break;
				case 1:
					key = 22;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 58;
					break;
				default:
					key = 120;
					break;
			}
			chars[index] ^= key;
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
