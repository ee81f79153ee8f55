/*
 * Parses and checks one response buffer: a header read by SpikePacket, a fixed section that starts
 * with the marker bytes 0x20 0x20, an optional marked block, and a trailing SpikePacket2 signature
 * that must verify with the supplied keys. The constructor keeps its own copy of the bytes and
 * then calls parse. Parse fills the header, key block, nonce and certificate-info fields in buffer
 * order, each at the offset where the previous one ended. A marker mismatch, an out-of-range
 * length or a failed signature raises KLMException, so the constructor only returns after all of
 * these checks pass.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.logic.KeyCrypto;

import java.math.BigInteger;

public class SpikeResponse {

	SpikePacket      header;
    BigInteger       modulus;
    BigInteger       exponent;
    SpikeRecord      keyBlock;
    byte[]           nonce;     // 8 bytes
    KeyData       certInfo;
    /**
     * Assigned by parse; getLength relies on it.
     */
    SpikePacket2     signature = null;
    byte[]           rawBytes;
    private KMSDebug   debug = KMSDebug.getInstance();
    /**
     * Decoded once at class load; the indexes used in logging calls refer to positions in this
     * table.
     */
    private static final String[] strings = {
        xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
        xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
        xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
        xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
        xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
        xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars(""))
    };
    /**
     * The class name is decoded like the table entries, not taken from the Class object.
     */
    private static String className = xorToString(xorChars(""));
    
    SpikeResponse(byte[] buffer, KeyCrypto keys, ProtocolSession id) throws KLMException
    {
    	debug.entry(strings[1], className, strings[0]);
        // The copy keeps rawBytes independent of later changes to the caller's array, while parse
        // reads the caller's buffer directly.
        rawBytes = new byte[buffer.length];
        System.arraycopy(buffer, 0, rawBytes, 0, buffer.length);

        parse(buffer, keys, id);

        debug.exit(strings[1], className, strings[0]);
    }
    
    void parse(byte[] buffer, KeyCrypto keys, ProtocolSession id)
    throws KLMException
    {    	

    	debug.entry(strings[1], className, strings[17]);
    	// header
        header = new SpikePacket(buffer);
        // pos starts just past the header, and every later offset is counted from here.
        int pos = header.getEncodedLength();
        
        debug.trace(strings[1], className, strings[17], strings[16] + pos);
        
        // the fixed fields follow the marker bytes 0x20 0x20
        if ((pos >= 0) && (pos <= buffer.length - 2)
                && (buffer[pos] == 32) && (buffer[pos + 1] == 32))
        {
	        pos += 2;
	        // Six bytes are checked at once: the two-byte value, two bytes that are skipped, and
	        // the two-byte key block length.
	        checkBounds(buffer, pos, 6);
	        byte[] temp = new byte[2];
	        System.arraycopy(buffer, pos, temp, 0, 2);
	        // two-byte value that is read but not kept
	        new BigInteger(temp);
	
	        // length of the key block
	        pos += 4;
	        temp = new byte[2];
	        System.arraycopy(buffer, pos, temp, 0, 2);
	        // A two-byte BigInteger is signed big-endian: 0x01 0x00 gives 256, while a first byte
	        // of 0x80 or more gives a negative length that checkBounds rejects.
	        BigInteger keyBlockLength = new BigInteger(temp);
	
	        // KeyBlock
	        pos += 2;
	        debug.trace(strings[12], className, strings[17], strings[11] + pos);
	        debug.trace(strings[12], className, strings[17], strings[10] + keyBlockLength.intValue());
	        checkBounds(buffer, pos, keyBlockLength.intValue());
        	keyBlock = new SpikeRecord(buffer, pos, keyBlockLength.intValue());
	
	        // Nonce
	        pos += keyBlockLength.intValue();
	        debug.trace(strings[12], className, strings[17], strings[9] + pos);
	        nonce = new byte[8];
	        checkBounds(buffer, pos, nonce.length);
	        System.arraycopy(buffer, pos, nonce, 0, 8);
	
	        // Cert Block
	        pos += nonce.length;
	        debug.trace(strings[12], className, strings[17], strings[8] + pos);
	        // KeyData reports its consumed size through getBufferLength, which moves pos to the
	        // signature area.
	        certInfo = new KeyData(buffer, pos, keys, id);
	        pos += certInfo.getBufferLength();
        } else {
            debug.trace(strings[1], className, strings[17], strings[15]);
            // The same codes and arguments as in checkBounds, so a missing marker and a short
            // buffer raise identical exceptions.
            throw new KLMException(
                    2,
                    1,
                    strings[14],
                    new Object[] { strings[13] });
        }

        // signature; an optional length-prefixed block marked 0x30 0x10 may precede it
        SpikePacket2 signatureBlock;
        // Example: with pos 300 and this marker present, the length is read from 302 and 303, and
        // with a length of 20 the signature starts at 324.
        if ((pos >= 0) && (pos <= buffer.length - 2)
                && (buffer[pos] == 48) && (buffer[pos + 1] == 16)) {
			debug.trace(strings[1], className, strings[17], strings[7]);
			pos += 2;
			checkBounds(buffer, pos, 2);
			byte[] temp = new byte[2];
			System.arraycopy(buffer, pos, temp, 0, 2);
			pos += 2;
			BigInteger length = new BigInteger(temp);
			debug.trace(strings[1], className, strings[17], strings[6] + length.intValue());
			// Only the skipped block is bounds-checked here; the signature bytes are not checked
			// at this point.
			checkBounds(buffer, pos, length.intValue());
			signatureBlock = new SpikePacket2(buffer, pos + length.intValue());
		} else {
			signatureBlock = new SpikePacket2(buffer, pos);
		}
        signature = signatureBlock;

        // Verification covers the buffer from offset 8 for the length held in the header's second
        // value, using the keys and the header blob's code.
        boolean verified = signatureBlock.verify(buffer,
                                            8,
                                            header.getSecondValue().intValue(),
                                            keys,
                                            header.getBlob().getCode());
        
        if (!verified)
        {            
            debug.trace(strings[1], className, strings[17], strings[5] + header.getBlob().getCode());
            debug.trace(strings[1], className, strings[17], strings[4]);
            // A failed signature raises KLMException with codes 2 and 2 and a message taken from
            // the ErrorMessages bundle.
            throw new KLMException(2,
                    2,
                    ErrorMessages.getBundle().getString(strings[3]));
        }
        debug.exit(strings[1], className, strings[2]);
        debug.exit(strings[1], className, strings[17]);
    }

	/**
	 * @return header
	 */
	SpikePacket getHeader() {
		return header;
	}

    /**
     * @return modulus
     */
    BigInteger getModulus() {
        return modulus;
    }
    /**
     * @return exponent
     */
    BigInteger getExponent() {
        return exponent;
    }

    /**
     * @return key block
     */
    SpikeRecord getKeyBlock() {
        return keyBlock;
    }

    /**
     * @return certificate info block
     */
    KeyData getCertInfo() {
        return certInfo;
    }
    /**
     * @return nonce
     */
    byte[] getNonce() {
        return nonce;
    }

    byte[] getRawBytes()
    {
        return rawBytes;
    }

    int getLength() 
    {
        // Adds 8 to the signature block's total length, the same constant used as the start offset
        // for verification.
        return signature.getTotalLength() + 8;
    }

    private static void checkBounds(byte[] buffer, int pos, int length) throws KLMException
    {
        // Rejects a negative offset or length and any span that ends past the buffer; testing pos
        // > length - len avoids the overflow that pos + len could reach.
        if (pos < 0 || length < 0 || pos > buffer.length - length) {
            throw new KLMException(
                    2,
                    1,
                    strings[14],
                    new Object[] { strings[13] });
        }
    }

	/**
	 * Decoding of the stored strings: a single-character string has its
	 * character masked with 12, then every character is masked with a
	 * repeating five-value XOR key.
	 */
	private static char[] xorChars(String str){
		char[] chars = str.toCharArray();
		int g = 12;
		
		// Only one-character input gets this extra mask, applied in place to the fresh array from
		// toCharArray.
		if (chars.length == 1){ 
			chars[0] = (char)(chars[0]^g);
		}
		return chars;			    	    
	}

	private static String xorToString(char[] chars){
		// The array is masked in place, cycling through the key by index modulo 5.
		for (int i=0; i < chars.length; i++){
			int h = 0;
			switch(i%5){
			case 0:
				h = 95;
				break;
			case 1:
				h = 11;
				break;
			case 2:
				h = 31;
				break;
			case 3:
				h = 39;
				break;
			default:
				h = 12;
				break;
			}
			chars[i] = (char)(chars[i]^h);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();	
	}
}
