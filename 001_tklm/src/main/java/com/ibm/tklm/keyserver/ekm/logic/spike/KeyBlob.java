package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * The KeyBlob class is used to parse an array of bytes representing a spike key blob. The
 * KeyBlob object is only valid if the parse completes successfully. 
 */

class KeyBlob {
	/*
	 * Spike KEY blob
	 * 
	 * unsigned char	 magic[2];				0x00 0x21 
	 * unsigned char	 bytesToFollow[2];		Length of blob 
	 * unsigned char	 serialNumber[8]; 		binary serial number
	 * unsigned char     keytype;				high nibble: key type, low nibble: key flags
	 * unsigned char	 keyUsageflags;			Usage flags
	 * unsigned char	 rsvd[2];	
	 *
	 * Followed by attributes until bytesToFollow is reached.
	 * An attribute of type 0x01 is the ALIAS attribute.
	 */
	
	byte[] header = new byte[2];
	BigInteger keyLength;
	BigInteger serial;
	byte keyType;
	byte keyFlags;
	byte keyUsage;
	byte reserved;
	byte[] blob;
	BigInteger length; // length of key blob
	ArrayList attributes = new ArrayList();

	/**
	 * Constructor for KeyBlob.
	 * 
	 * @param data Array of bytes containing the key blob.
	 * @param offset Offset of the key blob within data.
	 * @exception KLMException Thrown if there was an error parsing the blob.
	 */
	KeyBlob(byte[] data, int offset) throws KLMException {
		debug.entry(_strings[1], tag, _strings[5]);

		parse(data, offset);

		debug.exit(_strings[1], tag, _strings[5]);
	}

	/**
	 * Parses the key blob starting at offset.
	 */
	void parse(byte[] data, int offset) throws KLMException {
		int pos = offset;
		debug.entry(_strings[1], tag, _strings[4]);

		if( offset < 0 || data.length - offset < 16 ) {
			debug.exit(_strings[1], tag, _strings[4]);
			throw new KLMException(2,
					1,
					_strings[2]);
		}

		System.arraycopy(data, pos, header, 0, 2);		
		pos += 2;

		if( header[0] != (byte)0 || header[1] != (byte)33 ) {
			debug.exit(_strings[1], tag, _strings[4], _strings[3]+header[0]+header[1]);
			throw new KLMException(2,
					1,
					_strings[2]);
		}

		byte[] tmp = new byte[2];
		tmp[0] = data[pos]; pos++; 
		tmp[1] = data[pos]; pos++;
		
		keyLength = new BigInteger( tmp );

		if( keyLength.intValue() < 0 || keyLength.intValue() > data.length - offset - 4 ) {
			debug.exit(_strings[1], tag, _strings[4]);
			throw new KLMException(2,
					1,
					_strings[2]);
		}
		
		byte[] serialBytes = new byte[8];
		System.arraycopy(data, pos, serialBytes, 0, 8);
		pos += 8;
		
		serial = new BigInteger(serialBytes);
		
		keyType = (byte)( data[pos] >> 4 );
		keyFlags = (byte)( data[pos] << 4 );
		pos += 1;
		keyUsage = data[pos];
		pos += 1;
		pos += 2;
				
		SpikeMessage msg;
		while( (pos - offset < keyLength.intValue() ) ) {
			msg = new SpikeMessage(data, pos);	
			if( msg.getTotalLength() <= 0 ) {
				debug.exit(_strings[1], tag, _strings[4]);
				throw new KLMException(2,
						1,
						_strings[2]);
			}
			attributes.add(msg);
			pos += msg.getTotalLength();					 
		}
		
		debug.trace(_strings[1], tag, _strings[4], _strings[0]+attributes.size());
		
		length = new BigInteger(""+(keyLength.intValue() + 4)); 
		
		blob = new byte[length.intValue()];
		System.arraycopy(data, offset, blob, 0, length.intValue());
		
		debug.exit(_strings[1], tag, _strings[4]);
	}

	/**
	 * Returns length.
	 * 
	 * @return Returns length.
	 */
	int getLength() {
		return length.intValue();
	}

	/**
	 * Returns blob.
	 * 
	 * @return Returns blob.
	 */
	byte[] getBlob() {
		return blob;
	}

	/**
	 * Returns attributes.
	 * 
	 * @return Returns attributes.
	 */
	ArrayList getAttributes() {
		return attributes;
	}

	String name;
	
	byte[] value;
	
	/**
	 * Returns keyUsage
	 * 
	 * @return Returns keyUsage
	 */
	
	public byte getKeyUsage() {
		return keyUsage;
	}
	
	/**
	 * Returns keyType
	 * 
	 * @return Returns keyType
	 */
	
	public byte getKeyType() {
		return keyType;
	}
	
	/**
	 * Returns keyFlags
	 * 
	 * @return Returns keyFlags
	 */
	
	public byte getKeyFlags() {
		return keyFlags;
	}
	
	/**
	 * Returns serial
	 * 
	 * @return Returns serial
	 */

	public BigInteger getSerial() {
		return serial;
	}	
	
	/**
	 * Returns the data of the ALIAS attribute as a hex string, or null
	 * if there is no ALIAS attribute.
	 * 
	 * @return Returns name
	 */
	
	public String getName() {
		
 		if(name != null)
			return name;
		
		if(attributes != null) {
			for(int i=0; i < attributes.size(); i++) {
				SpikeMessage attr = (SpikeMessage)attributes.get(i);
				if(attr.getType() == 1)  {
					name = RequestHandler.bytesToHexString(attr.getData());
				}
			} 
		}		
		return name;
	}
	
	/**
	 * Returns the data of the ALIAS attribute, or null if there is no
	 * ALIAS attribute. The name is set as well.
	 * 
	 * @return Returns value
	 */
	
	public byte[] getValue() {
		
 		if(value != null)
			return value;
		
		if(attributes != null) {
			for(int i=0; i < attributes.size(); i++) {
				SpikeMessage attr = (SpikeMessage)attributes.get(i);
				if(attr.getType() == 1)  {
					value = attr.getData();
					name = RequestHandler.bytesToHexString(value);
				}
			} 
		}		
		return value;
	}
	
	private KMSDebug debug = KMSDebug.getInstance();
	private static String tag;
	private static final String[] _strings;
	static {
		String[] strings = new String[6];
		strings[0] = _unmaskString( _unmaskChars("") );
		strings[1] = _unmaskString( _unmaskChars("") );
		strings[2] = _unmaskString( _unmaskChars("") );
		strings[3] = _unmaskString( _unmaskChars("") );
		strings[4] = _unmaskString( _unmaskChars("") );
		strings[5] = _unmaskString( _unmaskChars("") );
		_strings = strings;
		tag = _unmaskString( _unmaskChars("") );
	}
	// Decodes an obfuscated string constant.
	private static char[] _unmaskChars( String s ) {
		char[] cs=s.toCharArray();
		while(cs.length==1) {
			if(cs.length!=0) {
				cs[0]^=0x25;
				break;
			}
		}
		return cs;
	}
	private static String _unmaskString( char[] cs ) {
		int i=0;
		if (cs.length > 0) do {
			switch(i%5) {
				case 0: cs[i]^=0x6; break;
				case 1: cs[i]^=0x5F; break;
				case 2: cs[i]^=0x52; break;
				case 3: cs[i]^=0x47; break;
				default: cs[i]^=0x25; break;
			}
			i++;
		} while(i<cs.length);
		return new String(cs).intern();
	}
}
