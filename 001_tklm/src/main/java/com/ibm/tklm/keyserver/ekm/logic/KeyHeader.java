/*
 * Builds and reads a header laid out as a two-byte tag, a two-byte length and a value, where the
 * value is a digest or HMAC that a KeyCrypto computes over a slice of a caller's buffer. The first
 * two constructors write the header bytes into data for output. The parsing constructor reads tag,
 * length and value from a buffer at an offset and keeps a copy of the header. verify and
 * verifyWithType read tag, dataLength and encoded, which only the parsing constructor sets, then
 * recompute the value and compare it. A static block fills the trace string table and logClass
 * before any instance uses them.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class KeyHeader {
    private KMSDebug debug = KMSDebug.getInstance();

    /**
     * First two header bytes; only the parsing constructor fills them, and the verify methods
     * compare them to choose a check.
     */
    byte[] tag = new byte[2];
    /**
     * Two length bytes read with new BigInteger, which treats them as big-endian two's complement:
     * 0x00 0x20 gives 32, and a first byte of 0x80 or above gives a negative length.
     */
    BigInteger dataLength;
    BigInteger totalLength;
    /**
     * The header as stored bytes; getEncoded returns this array, not encoded.
     */
    byte[] data;
    /**
     * The value bytes that follow the four prefix bytes; stays null when the length field is zero.
     */
    byte[] encoded;
    private static String logClass;

    /**
     * For algo 1024 (0x0400), writes tag 0x04 0x00 and length 0x00 0x20 (32), then the digest of
     * mac[offset, offset+length). For algo 0 the header is four zero bytes. For any other algo,
     * data and totalLength stay null.
     */
    KeyHeader(byte[] mac,
                int offset,
                int length,
                int algo,
                KeyCrypto kc
    ) throws KLMException {

            debug.entry(strings[0], logClass, strings[18]);
            if (algo == 1024) {
                int i = 0;
                // 36 bytes are 4 prefix bytes plus a 32-byte digest, matching headerSize(0x0400).
                // A longer digest makes arraycopy throw, and a shorter one leaves trailing zeros.
                data = new byte[36];
                totalLength = new BigInteger(strings[17]);
                data[i++] = 0x04;
                data[i++] = 0x00;
                data[i++] = 0x00;
                data[i++] = 0x20;
                byte[] result = kc.digest(strings[7], mac, offset, length);
                System.arraycopy(result, 0, data, i, result.length);
            } else if (algo == 0) {
                // Matches headerSize(0): a four-byte all-zero header with no value.
                this.data = new byte[4];
                totalLength = new BigInteger("");
            }
            debug.exit(strings[0], logClass, strings[18]);

    }
    /**
     * HMAC key picked from macAlg or type. It is instance state shared by the second constructor
     * and verifyWithType, and each call overwrites it.
     */
    byte[] keyBytes = null;
    /**
     * For algo 1073, picks the HMAC key by macAlg, writes tag 0x04 0x31 and length 0x00 0x14 (20),
     * then copies the HMAC of mac[offset, offset+length) from index 4. A null macAlg throws
     * NullPointerException when the switch unboxes it.
     */
    KeyHeader(byte[] mac,
                int offset,
                int length,
                int algo,
                KeyCrypto kc, Byte macAlg
    ) throws KLMException {

            debug.entry(strings[0], logClass, strings[18]);
            if (algo == 1073) {
                int i = 0;
                switch(macAlg){
                case 0 :
                	 keyBytes = CharWhitelist.emptyBytesA;
                     break;
                case 1: 
                     keyBytes = CharWhitelist.emptyBytesB;
                     break;
                case 2:
                	keyBytes = CharWhitelist.emptyBytesC;
                    break;
                default:
                	keyBytes = CharWhitelist.fromHex(strings[21]);
                }
       
                data = new byte[36];
                totalLength = new BigInteger(strings[17]);
                data[i++] = 0x04;
                data[i++] = 0x31;
                data[i++] = 0x00;
                data[i++] = 0x14;
                byte[] result = kc.hmac(strings[20], keyBytes, mac, offset, length);
                System.arraycopy(result, 0, data, i, result.length);
            } 
            debug.exit(strings[0], logClass, strings[18]);

    }
	
    /**
     * Parses a header that starts at data[offset] and rejects tags it does not accept before
     * reading the length.
     */
    KeyHeader(byte[] data, int offset)
    throws KLMException
    {

            debug.entry(strings[0], logClass, strings[16]);
            // Rejects tag 0x00 0x00 with any nonzero length byte, e.g. 00 00 00 20.
            if(data[offset] == 0 &&  data[offset + 1] == 0 && 
                    (data[offset + 2] != 0 || data[offset + 3] != 0)){
                    debug.exit(strings[0],logClass,strings[16],strings[15]);
                    throw new KLMException(2, 1, strings[14]);
            }
            int next = offset;
            tag[0]=data[next++];
            tag[1]=data[next++];

            // The HMAC tag gets its own branch first, because the general check below would reject
            // it: 0x31 is positive.
            if (tag[0] == 0x04 && tag[1] == 0x31) {
                byte[] firstByte = new byte[2];
                firstByte[0] = data[next++];
                firstByte[1] = data[next++];
                this.dataLength = new BigInteger(firstByte);

                // A zero length leaves encoded null. A length past the end of the buffer makes
                // arraycopy throw.
                if (this.dataLength.intValue() != 0) {
                    this.encoded = new byte[this.dataLength.intValue()];
                    System.arraycopy(data, next, this.encoded, 0, this.dataLength.intValue());
                }

                this.totalLength = dataLength.add(new BigInteger(""));
                this.data = new byte[this.totalLength.intValue()];
                // Copies totalLength bytes starting at offset, so the copy begins at the tag
                // rather than at the value.
                System.arraycopy(data, offset, this.data, 0, this.totalLength.intValue());
                debug.exit(strings[0], logClass, strings[16]);
                return;
            }

            // Java bytes are signed, so a second tag byte of 0x80 or above is negative and passes
            // this test.
            if ((tag[0] != 0x04 && tag[0] != 0x00) || tag[1] > 0x00 ) {
                debug.exit(strings[0],logClass,strings[16],strings[13]);
                throw new KLMException(2, 20, strings[12]);
            }

            // Uses the same length decoding as the HMAC branch, here for tags such as 0x04 0x00
            // and 0x00 0x00.
            byte[] firstByte = new byte[2];
            firstByte[0] = data[next++];
            firstByte[1] = data[next++];
            this.dataLength = new BigInteger(firstByte);

            if (this.dataLength.intValue() != 0) {
                this.encoded = new byte[this.dataLength.intValue()];
                System.arraycopy(data, next, this.encoded, 0, this.dataLength.intValue());
            }

            this.totalLength = dataLength.add(new BigInteger(""));
            this.data = new byte[this.totalLength.intValue()];
            System.arraycopy(data, offset, this.data, 0, this.totalLength.intValue());

            debug.exit(strings[0], logClass, strings[16]);
    }
    /**
     * Throws NullPointerException if the constructor left totalLength unset, which happens for an
     * unhandled algo.
     */
    int getTotalLength()
    {
            debug.entry(strings[0], logClass, strings[10]);
            debug.exit(strings[0], logClass, strings[10]);
            return totalLength.intValue();
    }
    /**
     * Returns the whole header with its prefix, not the value alone.
     */
    byte[] getEncoded() {

            debug.entry(strings[0], logClass, strings[1]);
            debug.exit(strings[0], logClass, strings[1]);
            return data;
    }

    /**
     * Throws NullPointerException on a header from a building constructor, because those never set
     * dataLength.
     */
    int getDataLength() {
        debug.entry(strings[0], logClass, strings[19]);
        debug.exit(strings[0], logClass, strings[19]);
        return this.dataLength.intValue();
    }

    /**
     * Returns the internal array itself, so a caller that changes it changes the tag that verify
     * tests.
     */
    byte[] getTag()
    {
        debug.entry(strings[0], logClass, strings[9]);
        debug.exit(strings[0], logClass, strings[9]);
        return tag;
    }
    /**
     * Returns 4 for algo 0 and 4+32=36 for 0x0400. Any other algo throws, 1073 included.
     */
    static int headerSize(int algo)
    throws KLMException
    {
        int i=4;
        switch (algo) {
                    case 0 :
                         break;
                    case 0x0400 :
                        i+=32;
                        break;
                    default :
                    	throw new KLMException(2, 20, strings[11]+algo);
            }
            return i;
    }
    
    /**
     * With tag 0x04 0x00, returns true only if the recomputed digest has dataLength bytes and each
     * one matches encoded. Tag 0x00 0x00 passes with no check, and any other tag fails.
     */
    boolean verify(byte[] mac,
                            int offset,
                            int length,

            KeyCrypto kc
    ) throws KLMException {

            debug.entry(strings[0], logClass, strings[5]);
            if (tag[0] == 0x04 && tag[1] == 0x00) {

                    byte[] result = kc.digest(strings[7], mac, offset, length);
                    if (result.length == dataLength.intValue()) {

                            // Returns false at the first differing byte.
                            for (int i = 0; i < result.length; i++) {
                                    
                                    if (result[i] != encoded[i]) {
                                            debug.exit(strings[0], logClass, strings[3],strings[2]);
                                    		return false;
                                    }
                            }
                    }
                    else{
                    	 debug.exit(strings[0], logClass, strings[5],strings[2]);
                         return false;
                    }
                    debug.exit(strings[0], logClass, strings[8],strings[6]);
                    return true;

            }
            else if (tag[0] == 0x00 && tag[1] == 0x00) {
                 
                     debug.exit(strings[0], logClass, strings[4],strings[6]);
                     return true;
            }
            debug.exit(strings[0], logClass, strings[5],strings[2]);
            return false;
    }
    
    /**
     * Type 0 returns true before the tag or any MAC is checked. A null type throws
     * NullPointerException on unboxing.
     */
    boolean verifyWithType(byte[] data,int offset,int length,KeyCrypto kc, Byte type) 
    throws KLMException
    {   
			debug.entry(strings[0], logClass, strings[5]);
			if(type == 0) {
				 return true;
			}
            switch(type){
            case 0 :
                 keyBytes = CharWhitelist.emptyBytesA;
                 break;
            case 1: 
                 keyBytes = CharWhitelist.emptyBytesB;
                 break;
            case 2:
            	 keyBytes = CharWhitelist.emptyBytesC;
            	 break;
            default:
            	keyBytes = CharWhitelist.fromHex(strings[21]);
            	// This trace runs only when no fixed key matches the type.
            	debug.trace(strings[23], logClass, strings[3],strings[22]);
            	debug.trace(strings[23], logClass, strings[3],strings[25]+type);
            	}
            // Only the HMAC tag gets a MAC check. For other tags keyBytes is still replaced before
            // false is returned.
            if (tag[0] == 0x04 && tag[1] == 0x31) {
            	debug.exit(strings[0], logClass, strings[3],strings[24]);
                // Passes verifyMac its own copy of data[offset, offset+length).
                byte[] hmac = new byte[length];    
                System.arraycopy(data, offset, hmac, 0, length);
                return kc.verifyMac(strings[20],keyBytes,hmac,this.encoded);
            } 
            debug.exit(strings[0], logClass, strings[5],strings[2]);
            return false;
    }
    
    /**
     * Trace text, indexed by the debug calls above and filled once in the static block.
     */
    private static final String[] strings = new String[26]; 

    // Decodes the obfuscated string table used for trace output.
    static {
        String[] literals = {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Each entry, and logClass after it, goes through decodeChars and then decodeString.
        for (int i = 0; i < literals.length; i++) {
            strings[i] = decodeString(decodeChars(literals[i]));
        }
        logClass = decodeString(decodeChars(""));
    }
    
    /**
     * A one-character string first has its char XORed with ';', so decodeString's XOR at position
     * 0 adds to that. Longer strings pass unchanged.
     */
    private static char[] decodeChars(String s) {
		char []c = s.toCharArray();
		if(c.length == 1){
			c[0] ^= ';';
		}
		return c;
	}
	
	/**
	 * XORs each char in place with a key that repeats every five positions (35, 95, 104, 101,
	 * ';'), then interns the result. Running it twice gives back the input.
	 */
	private static String decodeString(char []a) {
		for(int i = 0 ; 
		    i < a.length; 
		    i ++) {
			char k = 0;
			switch(i % 5) {
			case 0: k = 35; break;
			case 1: k = 95; break;
			case 2: k = 104; break;
			case 3: k = 101; break;
			default: k = ';';
			}
			a[i] ^= k;
		}
		return new String(a).intern();
	}    
}
