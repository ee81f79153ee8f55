/*
 * Joins a KeyBlock header and an EkmRecord payload into one byte array. It either builds both from
 * an id, a credential and key material, or parses them from a buffer one after the other. In both
 * cases the header bytes come first and the payload starts at index header.getTotalLength(). When
 * parsing, the payload is read from the offset just past the header, so a header that reports a
 * wrong total length shifts where the payload is read.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class KeyRecord {
    KeyBlock header;
    EkmRecord payload;
    byte[] data;
    private KMSDebug debug = KMSDebug.getInstance();
    BigInteger encoded;
    private static String logClass;
       
    /**
     * aes and zIndex go only to the header. The payload is built from id and credential alone.
     */
    KeyRecord(String id,
                byte[] credential,
                byte[] aes,
                int zIndex)
    throws KLMException
    {
            debug.entry(strings[1],logClass,strings[7]);
            header = new KeyBlock(
                            id,
                            credential,
                            aes,
                            zIndex);
            payload = new EkmRecord(
                            id,
                            credential);
            // For example, a 36-byte header and a 100-byte payload give a 136-byte array with the
            // payload starting at index 36.
            data = new byte[header.getTotalLength() + payload.getTotalLength()];
            System.arraycopy(header.getEncoded(),0,data,0,header.getTotalLength());
            System.arraycopy(payload.getEncoded(),0,data,header.getTotalLength(),payload.getTotalLength());
            debug.exit(strings[1],logClass,strings[7]);
         
    }
    /**
     * All parsing happens in parse. getLength then gives the number of bytes this record took from
     * the buffer.
     */
    KeyRecord(byte[] data, int offset)
    throws KLMException
    {
            
            debug.entry(strings[1],logClass,strings[0]);
            parse(data, offset);
            debug.exit(strings[1],logClass,strings[0]);
    }
    /**
     * Replaces header, payload and data on each call. If the payload throws after the header
     * parsed, the new header stays and the old payload remains.
     */
    void parse(byte[] data, int offset)
    throws KLMException
    {
         
            debug.entry(strings[1],logClass,strings[5]);
            header = new KeyBlock(data,offset);
            // With offset 10 and a 36-byte header, the payload is read from index 46.
            int next=offset+header.getTotalLength();
            payload = new EkmRecord(data, next);
            this.data = new byte[header.getTotalLength() + payload.getTotalLength()];
            // Copies from the parsed objects' encoded arrays, not from the input buffer.
            System.arraycopy(header.getEncoded(),0,this.data,0,header.getTotalLength());
            System.arraycopy(payload.getEncoded(),0,this.data,header.getTotalLength(),payload.getTotalLength());
            debug.exit(strings[1], logClass, strings[5]);
            
    }
    KeyBlock getHeader() {
                debug.entry(strings[1], logClass, strings[6]);
            	debug.exit(strings[1], logClass, strings[6]);
                return header;
    }

    EkmRecord getPayload() {

            debug.entry(strings[1], logClass, strings[2]);
            debug.exit(strings[1], logClass, strings[2]);
            return payload;
    }
    /**
     * Computed from both parts on each call, not from data.length.
     */
    int getLength() {
        debug.entry(strings[1], logClass, strings[4]);
        debug.exit(strings[1], logClass, strings[4]);
        return payload.getTotalLength()+header.getTotalLength();
    }
    /**
     * Returns the internal array itself, not a copy.
     */
    byte[] getBytes()
    {
        debug.entry(strings[1], logClass, strings[3]);
        debug.exit(strings[1], logClass, strings[3]);
        return data;
    }
    
    /**
     * Trace text indexed by the debug calls; filled by the static block.
     */
    private static final String[] strings = new String[8]; 

    // Decodes the obfuscated string table used for trace output.
    static {
        String[] literals = { "", "", "", "", "", "", "", "" };
        for (int i = 0; i < literals.length; i++) {
            strings[i] = decodeString(decodeChars(literals[i]));
        }
        logClass = decodeString(decodeChars(""));
    }

	/**
	 * Applies the extra XOR with 0xb only to one-character strings.
	 */
	private static char[] decodeChars(String s) {
		char []c = s.toCharArray();
		if(c.length == 1){
			c[0] ^= 0xb;
		}
		return c;
	}
	
	/**
	 * XORs each char with a key that repeats every five positions (106, 47, 95, 115, 11), then
	 * interns the result.
	 */
	private static String decodeString(char []a) {
		for(int i = 0 ; 
		    i < a.length; 
		    i ++) {
			char k = 0;
			switch(i % 5) {
			case 0: k = 106; break;
			case 1: k = 47; break;
			case 2: k = 95; break;
			case 3: k = 115; break;
			default: k = 11;
			}
			a[i] ^= k;
		}
		return new String(a).intern();
	}
}
