package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class PaddedKeyBlob extends BlobHeader {
	
	byte[] header2 = new byte[2];
    BigInteger keyLength;
	BigInteger serial;
    byte flags;
    byte usage;
    byte type;
    byte reserved;
	byte[] padded;
	BigInteger paddedLength;
	
	/**
	 * Constructor for PaddedKeyBlob, builds the header bytes followed by padding.
	 * 
	 * @exception KLMException Thrown if there was an error building the blob.
	 */
	PaddedKeyBlob() throws KLMException {
		debug2.entry(_strings[0], tag2, _strings[2]);

		appendPadding();

		debug2.exit(_strings[0], tag2, _strings[2]);
	}

	/**
	 * Copies the header bytes and appends four zero bytes.
	 */
	void appendPadding() throws KLMException {

		debug2.entry(_strings[0], tag2, _strings[1]);

		byte[] tmp = null;
		try {
			tmp = super.getBytes();
		} catch (Exception e) {
			debug2.trace(_strings[0], tag2, _strings[1], e);
			throw new KLMException(e);
		}
		paddedLength = new BigInteger("" + (tmp.length + 4));
		padded = new byte[paddedLength.intValue()];

		int pos = 0;
		System.arraycopy(tmp, 0, padded, pos, tmp.length);
		pos += tmp.length;

		for (int i = 0; i < 4; i++)
			padded[pos++] = 0;

		debug2.exit(_strings[0], tag2, _strings[1]);
	}

	/**
	 * Returns length.
	 * 
	 * @return Returns length.
	 */
	@Override
	int getHeaderSize() {
		return paddedLength.intValue();
	}

	/**
	 * Returns blob.
	 * 
	 * @return Returns blob.
	 */
	byte[] getPaddedBytes() {
		return padded;
	}

	/**
	 * Returns type
	 * 
	 * @return Returns type
	 */
	
	public byte getType() {
		return type;
	}
	
	/**
	 * Returns flags
	 * 
	 * @return Returns flags
	 */
	
	public byte getFlags() {
		return flags;
	}
		
	/**
	 * Returns usage
	 * 
	 * @return Returns usage
	 */
	
	public byte getUsage() {
		return usage;
	}
	
	/**
	 * Returns serial
	 * 
	 * @return Returns serial
	 */

	public BigInteger getSerial() {
		return serial;
	}	
	
	private KMSDebug debug2 = KMSDebug.getInstance();
	private static String tag2;
	private static final String[] _strings;
	static {
		String[] strings = new String[3];
		strings[0] = _unmaskString( _unmaskChars("") );
		strings[1] = _unmaskString( _unmaskChars("") );
		strings[2] = _unmaskString( _unmaskChars("") );
		_strings = strings;
		tag2 = _unmaskString( _unmaskChars("") );
	}
	// Decodes an obfuscated string constant.
	private static char[] _unmaskChars( String s ) {
		char[] cs=s.toCharArray();
		while(cs.length==1) {
			if(cs.length!=0) {
				cs[0]^=0x5;
				break;
			}
		}
		return cs;
	}
	private static String _unmaskString( char[] cs ) {
		int i=0;
		if (cs.length > 0) do {
			switch(i%5) {
				case 0: cs[i]^=0x49; break;
				case 1: cs[i]^=0x74; break;
				case 2: cs[i]^=0x38; break;
				case 3: cs[i]^=0x51; break;
				default: cs[i]^=0x5; break;
			}
			i++;
		} while(i<cs.length);
		return new String(cs).intern();
	}
}
