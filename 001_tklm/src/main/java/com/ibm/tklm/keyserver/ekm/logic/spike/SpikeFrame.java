/*
 * Builds and parses one framed message as a byte buffer: two 4-byte length fields, a header block,
 * a KeyData body behind a 0x21 0xFE leader, and a trailing MAC made with spec 0x0439. The sending
 * constructor calls build, which sizes the buffer in one pass and then writes each part in order,
 * computing the MAC last over bytes already written. The receiving constructor copies the input
 * into data and calls parse, which reads the header through SpikePacket, checks the leader, reads
 * the KeyData and verifies the MAC, throwing KLMException on a bad leader or MAC. The static
 * initializer fills the shared string table used for debug labels and message keys.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.logic.KeyCrypto;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class SpikeFrame
{
	/**
	 * Packet view over the whole frame buffer; build sets it last, parse sets it first.
	 */
	SpikePacket frame;
	/**
	 * Set only by build: the count of bytes after the first 4-byte field, which is data.length -
	 * 4.
	 */
	BigInteger  totalLength;
	/**
	 * Set only by build: the bytes from offset 8 up to the trailing MAC, the same range the MAC is
	 * computed over.
	 */
	BigInteger  bodyLength;
	/**
	 * Stays null until build or parse assigns it, so getHeaderLength needs one of them to have
	 * run.
	 */
	SpikeMessage2 header = null;
	KeyData    body;
	/**
	 * Whole frame: written in place by build, or a separate copy of the buffer given to the
	 * receiving constructor.
	 */
	byte[] data;

    private KMSDebug debug = KMSDebug.getInstance();
    private static String tag;
    /**
     * Filled once by the static initializer and shared by all instances for debug labels and
     * message keys.
     */
    private static final String[] strings;
    
	static {
        String[] values = new String[16];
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
                 target = values;
                 index  = 8;
                 input  = "";
                 state  = 7;
                 continue;
             case 7:
                 target[index] = decoded;
                 target = values;
                 index  = 9;
                 input  = "";
                 state  = 8;
                 continue;
             case 8:
                 target[index] = decoded;
                 target = values;
                 index  = 10;
                 input  = "";
                 state  = 9;
                 continue;
             case 9:
                 target[index] = decoded;
                 target = values;
                 index  = 11;
                 input  = "";
                 state  = 10;
                 continue;
             case 10:
                 target[index] = decoded;
                 target = values;
                 index  = 12;
                 input  = "";
                 state  = 11;
                 continue;
             case 11:
                 target[index] = decoded;
                 target = values;
                 index  = 13;
                 input  = "";
                 state  = 12;
                 continue;
             case 12:
                 target[index] = decoded;
                 target = values;
                 index  = 14;
                 input  = "";
                 state  = 13;
                 continue;
             case 13:
                 target[index] = decoded;
                 target = values;
                 index  = 15;
                 input  = "";
                 state  = 14;
                 continue;
             case 14:
                 target[index] = decoded;
                 // The table is published only after the last slot is filled, and tag is set from
                 // the same helpers.
                 strings = values;
                 tag = decodeString(decodeChars(""));
                 break;
             // Taken on the first pass because state starts at -1: fills slot 0 and moves to state
             // 0.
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
	// Create a new SpikeFrame (in a buffer) given the various blocks.
	// NOTE: This ctor is not responsible for encryption.
	//
	SpikeFrame(SpikeMessage2 msghdr, SpikeMessage3 resthdr, SpikeRecord2 rec, byte pagecode, byte typecode, byte res1, byte res2,
               KeyCrypto keyCrypto)
    throws KLMException {
		debug.entry(strings[2], tag, strings[14]);

		// build sets data, header, body, frame and both length fields; no other code here sets
		// totalLength or bodyLength.
		build(msghdr, resthdr, rec, pagecode, typecode, res1, res2, keyCrypto);
		
		debug.entry(strings[2], tag, strings[13]);
	}

	SpikeFrame(byte[] buffer, KeyCrypto keyCrypto, ProtocolSession session)
    throws KLMException {
		debug.entry(strings[1], tag, strings[0]);

		// After this copy data no longer shares the caller's array; parse still reads the caller's
		// buffer, not the copy.
		data = new byte[buffer.length];
		System.arraycopy(buffer, 0, data, 0, buffer.length);
		
		parse(buffer, keyCrypto, session);
		
		debug.exit(strings[1], tag, strings[0]);
	}
	
	/**
	 * Example: a 20-byte header and a 100-byte body give i = 4 + 20 + 104 = 128, bodyLen = 124,
	 * totalLength = 128 + M and a buffer of 132 + M bytes, where M is
	 * SpikePacket2.headerLength(0x0439).
	 */
	void build(SpikeMessage2 msghdr, SpikeMessage3 resthdr, SpikeRecord2 rec,
                      byte pagecode, byte typecode, byte res1, byte res2,
                      KeyCrypto keyCrypto)
    throws KLMException {
		debug.entry(strings[1], tag, strings[15]);
		
		int len = 0;
		int i = 4;	// 4 for the frame length
		int bodyLen = 0;

		header = new SpikeMessage2(msghdr, (byte) 0x21,false);

		i += header.getLength();

		// if either reserved byte is set, the block gets the 0x70 flag
		int maclen = 0;
		if (res1 != 0 || res2 != 0) {
			maclen = 112;
		}
		
		body = new KeyData(resthdr, rec, pagecode, (byte) 0x21,
							  (byte) maclen, typecode, res1, res2, keyCrypto);
		i += 2 + 2 + body.getBufferLength();	// second mac leader (2) + length (2) + the block

		// Removing the initial 4 leaves header, leader, length and body, which are the bytes
		// starting at offset 8 that the MAC covers.
		bodyLen = i - 4;
		
		// add the trailing mac. note that we use spec 0x0439 (i.e, 1073)
		i += SpikePacket2.headerLength(0x0439);
		
		// The extra 4 bytes hold the total length field itself, which totalLength does not count.
		data = new byte[i + 4];
		totalLength = new BigInteger("" + i);
		bodyLength = new BigInteger("" + bodyLen);
		
		// copy the total frame length
		i = 0;
		System.arraycopy(RequestHandler.hexToFixedBytes(totalLength.intValue(), 4), 0, data,
						 i, 4);
		i += 4;
		
		// copy the body length
		System.arraycopy(RequestHandler.hexToFixedBytes(bodyLen, 4), 0, data,
						 i, 4);
		i += 4;

		// copy the header
		System.arraycopy(header.getPayload(), 0, data, i, header.getLength());
		i += header.getLength();

		// copy the second MAC leader
		data[i++] = 0x21;
		// Stores the byte 0xFE; parse accepts only 0x21 followed by 0xFE at this position.
		data[i++] = (byte) (0xfe & 0xff);	
		// The 2-byte value is the body length plus 4, covering the leader and this length field.
		len = body.getBufferLength() + 4;
		System.arraycopy(RequestHandler.hexToFixedBytes(len, 2), 0, data, i, 2);
		i += 2;

		// copy the body buffer
		System.arraycopy(body.getBuffer(), 0, data, i, body.getBufferLength());
		// After this step i equals 8 + bodyLen, where the MAC goes; the MAC reads bodyLen bytes
		// from offset 8, so everything before it must already be written.
		i += body.getBufferLength();
		
		// construct and copy the spike packet for the second mac
		SpikePacket2 mac2 = new SpikePacket2(data, 8, bodyLen, 0x0439, keyCrypto, header.getCode());

		// copy the mac2 to the data buffer
		System.arraycopy(mac2.getEncoded(), 0, data, i, mac2.getTotalLength());
		
		// The MAC bytes are copied in before this, so the packet wraps the finished frame.
		frame = new SpikePacket(data);
		
		debug.exit(strings[1], tag, strings[15]);
	}

	/**
	 * Reads the parts in the order build writes them; the data parameter is the caller's buffer
	 * and hides the field of the same name.
	 */
	void parse(byte[] data, KeyCrypto keyCrypto, ProtocolSession session)
    throws KLMException {
		debug.entry(strings[1], tag, strings[12]);
		debug.entry(strings[2], tag, strings[11] + data.length);
		
		// construct the spike packet from the data buffer
		frame = new SpikePacket(data);
		
		// get the header
		header = frame.getBlob();

		// get the offset just past the encoded packet
		int i = frame.getEncodedLength();
		debug.trace(strings[1], tag, strings[12], strings[10] + i);
		
		// Any leader pair other than 0x21 0xFE ends in KLMException(2, 1, ...) in the else branch.
		if (data[i] == 0x21 && data[i + 1] == (byte) (0xfe & 0xff)) {
			i += 2; // skip the mac leader bytes
			// get the length of the data
			byte[] intBytes = new byte[2];
			System.arraycopy(data, i, intBytes, 0, 2);
			BigInteger bi = new BigInteger(intBytes);
			i += 2;

			// get the record block
			body = new KeyData(data, i, true, keyCrypto, session);
			// Moves i past the body to where the MAC begins, as build lays it out.
			i += body.getBufferLength();

			// verify the mac
			SpikePacket2 mac2 = new SpikePacket2(data, i);
			// Checks from offset 8 over the length the packet reports as its second value, keyed
			// by the header code; a mismatch throws KLMException(2, 2, ...).
			if (!mac2.verify(data, 8, frame.getSecondValue().intValue(),
						keyCrypto, header.getCode())) {
				debug.trace(strings[1], tag, strings[6], strings[5]);
				debug.exit(strings[1], tag, strings[4]);
				throw new KLMException(2, 2, ErrorMessages.getBundle().getString(strings[3]));
			}
		} else {
			debug.trace(strings[1], tag, strings[12],
                        strings[9] + data[i] + "" +
                        data[i+1]);
			debug.exit(strings[1], tag, strings[12]);
			throw new KLMException(2, 1,
                                   strings[8],
                                   new Object[] {strings[7]});
		}

		debug.exit(strings[1], tag, strings[12]);
	}
    
    SpikePacket getFrame() {
        return frame;
    }

    BigInteger getTotalLength () {
        return totalLength;
    }

    BigInteger getBodyLength () {
        return bodyLength;
    }
    
    KeyData getBody () {
        return body;
    }
    
    byte[] getData () {
        return data;
    }

    /**
     * Adds the two 4-byte length fields that precede the header in the frame.
     */
    int getHeaderLength () {
        return header.getLength() + 8; // Frame Length + Data Length
    }

    /**
     * Leaves the array unchanged unless it holds exactly one char, which is XORed with a fixed
     * constant; the loop body runs once.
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
        current[0] ^= 0x33;
        return result;
    }

    /**
     * XORs each char in place with one of five keys picked by its position mod 5, then returns the
     * interned String.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int check;
        // With one char, check starts at 0 so that char is changed before the bound test;
        // otherwise the bound is tested first, which returns a zero-length array untouched.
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
                // Keys repeat every five positions: positions 0 and 5 use the same key, as do 1
                // and 6.
                switch (index % 5) {
                    case 0:
                        key = 66;
                        break;
                    case 1:
                        key = 58;
                        break;
                    case 2:
                        key = 71;
                        break;
                    case 3:
                        key = 117;
                        break;
                    default:
                        key = 51;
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
