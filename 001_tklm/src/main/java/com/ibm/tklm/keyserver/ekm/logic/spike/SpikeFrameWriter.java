/*
 * Builds an outgoing frame around a record buffer: a SpikePacket made from the header and both
 * lengths, then a 0x20 0x10 leader, a 2-byte length, a 2-byte zero MAC header, the record's own
 * 2-byte length, the record bytes and a trailing MAC with spec 0x0439. The constructor runs build,
 * which sizes data and writes each part in order, computing the MAC last over the bytes from
 * offset 8. There is no parsing path; callers take the finished bytes through getData. The static
 * initializer fills the shared string table before any instance is made.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.KeyCrypto;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

class SpikeFrameWriter
{
	BigInteger  totalLength;
	/**
	 * Set by build: the bytes from offset 8 up to the trailing MAC, which is the range the MAC
	 * covers.
	 */
	BigInteger  bodyLength;
	SpikeMessage2 header = null;
	byte[] buffer;
	byte[] data;

    private KMSDebug debug = KMSDebug.getInstance();
    
    private static String tag;
    /**
     * Filled once by the static initializer and shared by all instances for debug labels.
     */
    private static final String[] strings;
    
    static {
        String[] values = new String[8];
        String[] target = values;
        int index = 0;
        String input = "";
        int state = -1;
        String decoded = "";
        
        for (;;) {
            decoded = decodeString(decodeChars(input));
            switch(state) {
             case 0:
                 target[index] = decoded;
                 target = values;
                 index  = 2;
                 input  = "";
                 state  = 1;
                 continue;
             case 1:
                 target[index] = decoded;
                 target = values;
                 index  = 3;
                 input  = "";
                 state  = 2;
                 continue;
             case 2:
                 target[index] = decoded;
                 target = values;
                 index  = 4;
                 input  = "";
                 state  = 3;
                 continue;
             case 3:
                 target[index] = decoded;
                 target = values;
                 index  = 5;
                 input  = "";
                 state  = 4;
                 continue;
             case 4:
                 target[index] = decoded;
                 target = values;
                 index  = 6;
                 input  = "";
                 state  = 5;
                 continue;
             case 5:
                 target[index] = decoded;
                 target = values;
                 index  = 7;
                 input  = "";
                 state  = 6;
                 continue;
             case 6:
                 target[index] = decoded;
                 strings = values;
                 tag = decodeString(decodeChars(""));
                 break;
             default:
                 target[index] = decoded;
                 target = values;
                 index  = 1;
                 input  = "";
                 state  = 0;
                 continue;
            }
            break;
        }
    }
    //
    // Create a new SpikeFrameWriter (in a buffer) given the message header
    // and the record buffer.
    //
    // NOTE: This ctor is not responsible for encryption.
    //
    SpikeFrameWriter(SpikePacket msghdr, byte[] b, 
                             byte typecode, KeyCrypto keyCrypto)
    throws KLMException {
        debug.entry(strings[1], tag, strings[0]);
        // b.length is read here before build, so a null record buffer fails at this line.
        debug.trace(strings[1], tag, strings[0], strings[2] + b.length);

        build(msghdr, b, typecode, keyCrypto);
        
        debug.exit(strings[1], tag, strings[0]);
    }
    
    /**
     * Example: a 20-byte header and a 50-byte record give bodyLen = 8 + 20 + 50 = 78, blen = 82 +
     * M and a buffer of 86 + M bytes, M being SpikePacket2.headerLength(0x0439).
     */
    void build(SpikePacket msghdr, byte[] b,
                      byte typecode, KeyCrypto keyCrypto)
    throws KLMException {
        debug.entry(strings[1], tag, strings[5]);
		
		int len = 0;
		int i = 0;
		int bodyLen = 0;

		// Takes the blob from msghdr with the caller's typecode; its getCode() is later passed to
		// the MAC.
		header = new SpikeMessage2(msghdr.getBlob(), typecode, true);

		int hdrlen = header.getLength();
		
		// The 8 covers the 2-byte leader, 2-byte length, 2-byte MAC header and 2-byte record
		// length written below, so bodyLen spans the header through the record.
		bodyLen = 8 + hdrlen + b.length;
		bodyLength = new BigInteger("" + bodyLen);
        
        debug.trace(strings[1], tag, strings[5], strings[3] + bodyLength.intValue());
        debug.trace(strings[1], tag, strings[5], strings[7] + SpikePacket2.headerLength(0x0439));

		
		// blen adds 4 and the MAC size to bodyLen and is passed to SpikePacket as the total; data
		// gets 4 more bytes for the field that holds blen itself.
		int blen = bodyLength.intValue() + 4 + SpikePacket2.headerLength(0x0439);
		data = new byte[blen + 4];
		
		// construct the header packet to go inside the spike frame
		SpikePacket packet = new SpikePacket(header, blen, bodyLen);
		
		i = 0;
		// Places the encoded packet, built from header, blen and bodyLen, at the start of data.
		System.arraycopy(packet.getEncoded(), 0, data, i, packet.getEncodedLength());
		i += packet.getEncodedLength();
		
		// copy the mac leader for the clear mac
		data[i++] = 0x20;
		data[i++] = (byte) (0x10 & 0xff);
		// The leader's length is the record size plus 4, covering the MAC header and the record
		// length field.
		len = b.length + 4;
		
		System.arraycopy(RequestHandler.hexToFixedBytes(len, 2), 0, data, i, 2);
		i += 2;
		
		// add the mac header
		data[i++] = (byte) (0 & 0xff);
		data[i++] = (byte) (0 & 0xff);
        
        debug.trace(strings[1], tag, strings[5], strings[6] + i + strings[4] + b.length);
		
		// copy the record length and the record buffer
		System.arraycopy(RequestHandler.hexToFixedBytes(b.length, 2), 0, data, i, 2);
		i += 2;
		
		System.arraycopy(b, 0, data, i, b.length);
		// i now marks where the MAC goes; the MAC reads bodyLen bytes from offset 8, so every byte
		// before it must be written first.
		i += b.length;
		
		// construct and copy the mac for the clear data
		SpikePacket2 msgmac = new SpikePacket2(data, 8, bodyLen, 0x0439,
						keyCrypto, header.getCode());

		// copy the msgmac to the data buffer
		System.arraycopy(msgmac.getEncoded(), 0, data, i, msgmac.getTotalLength());

        debug.exit(strings[1], tag, strings[5]);
    }

    BigInteger getTotalLength () {
        return totalLength;
    }

    BigInteger getBodyLength () {
        return bodyLength;
    }
    
    /**
     * Adds the two 4-byte fields before the header; header is set by build, which the constructor
     * always runs.
     */
    int getHeaderLength () {
        return header.getLength() + 8; // totalFrameLength + bodyLength
    }

    byte[] getData () {
        return data;
    }

    /**
     * Same rule as in SpikeFrame with its own constant: only a one-char array is changed.
     */
    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        char[] current = chars;
        int length;
        char[] result;
        do {
            length = current.length;
            result = chars;
            if (length != 1) {
                return result;
            }
            chars = result;
            current = result;
        } while (length == 0);
        result = chars;
        current[0] ^= 0x1d;
        return result;
    }

    /**
     * Same in-place XOR with a five-key cycle by position as in SpikeFrame, using its own keys,
     * then returns the interned result.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int check;
        if (length == 1) {
            check = 0;
        } else {
            check = 1;
        }
        while (true) {
            if (check != 0) {
                if (limit <= index) {
                    return new String(buffer).intern();
                }
                check = 0;
                continue;
            }
            char[] target = buffer;
            int position = index;
            while (true) {
                char c = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 8;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 97;
                        break;
                    case 3:
                        key = 49;
                        break;
                    default:
                        key = 29;
                        break;
                }
                target[position] = (char) (c ^ key);
                index++;
                if (limit != 0) {
                    check = 1;
                    break;
                }
                target = buffer;
                position = limit;
            }
        }
    }
}
