/*
 * Builds a 16-byte blob header once, in the constructor, and returns it from getBytes. Fields go
 * into one array at a running offset: marker, version, two-byte header type, flags, four-byte
 * length and four padding bytes, with skipped positions left zero.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class BlobHeader  {

	public BlobHeader() throws KLMException {		
		marker = MARKER;
		flagsByte = ZERO;
		length = 32;

		// Must match HEADER_SIZE: the writes below end at exactly offset 16.
		header = new byte[16];		
		int offset = 0;
		// The cast gives -94, equal to MARKER.
		header[offset] = (byte)'\u00A2'; 		offset++;
		header[offset] = VERSION;               offset++;          

		System.arraycopy(RequestHandler.hexToFixedBytes(headerType, 2), 0, header, offset, 2);		
		offset += 2;
		header[offset] = flagsByte;				offset++;
		// Byte 5 stays zero, so the length fills bytes 6 to 9.
		offset++;
		new BigInteger(""+length);
		System.arraycopy(RequestHandler.hexToFixedBytes(length, 4), 0, header, offset, 4);		
		offset += 4;
		offset++; // skip one byte
		// Byte 11 is zero and the four padding bytes fill 12 to 15.
		header[offset] = ZERO; 					offset++;
		System.arraycopy(padding, 0, header, offset, padding.length);		
		offset += padding.length;
	}

	byte[] getBytes() {
		return header;
	}

	/**
	 * Returns the constant, not header.length, so the two must be kept in step.
	 */
	int getHeaderSize() {
		return HEADER_SIZE;
	}

	private static final int HEADER_SIZE = 16;

	private static final byte MARKER = -94;
	private static final byte ZERO = 0;

    public static final int DEFAULT_LENGTH = 32;
      
	protected static final byte VERSION = 32;
	protected static final byte HEADER_TYPE = 33;

	protected byte marker;
	protected byte version = VERSION;
	protected short headerType = HEADER_TYPE;
	protected byte flagsByte;
	byte[] header;
	protected int length;

	private KMSDebug debug = KMSDebug.getInstance();
	private static String tag;
	protected final static byte[] padding;
	static {
		tag = _unmaskString( "".toCharArray() );
		padding = new byte[4];
	}
	// Decodes an obfuscated string constant.
	private static String _unmaskString( char[] cs ) {
		int i=0;
		if (cs.length > 0) do {
			switch(i%5) {
				case 0: cs[i]^=0x4a; break;
				case 1: cs[i]^=0x7e; break;
				case 2: cs[i]^=0x4f; break;
				case 3: cs[i]^=0x7a; break;
				default: cs[i]^=0x3a; break;
			}
			i++;
		} while(i<cs.length);
		return new String(cs).intern();
	}
}
