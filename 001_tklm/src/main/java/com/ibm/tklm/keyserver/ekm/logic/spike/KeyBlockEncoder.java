/*
 * Builds an outgoing packet around a key buffer. encode derives a sub-header from the given
 * packet's SpikeMessage2 and sizes the whole array first. It then writes a four-byte total length,
 * a four-byte payload length, the sub-header, two count bytes, two nested length fields and the
 * key bytes. A SpikePacket2 is computed over the payload that starts at index 8, using KeyCrypto
 * and the sub-header's code, and is copied in after the key. The filled array is wrapped in a
 * SpikePacket, and the array, that packet and both lengths are read back through the getters.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.KeyCrypto;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class KeyBlockEncoder {
    
    /**
     * Sub-header built in encode; its code is what SpikePacket2 receives.
     */
    SpikeMessage2 header;
    SpikePacket body;
    byte[] bytes;
    
    /**
     * Size of everything after the leading four-byte total length field, including the
     * SpikePacket2 part.
     */
    BigInteger totalLength;
    /**
     * Bytes from index 8 through the end of the key bytes, the span that SpikePacket2 covers.
     */
    BigInteger payloadLength;

    private KMSDebug debug = KMSDebug.getInstance();
    
    private static String logSource;
    private static final String[] strings;
    
    static {
        int index = 0;
        String[] buf = new String[7];
        buf[index++] = decode("");
        buf[index++] = decode("");
        buf[index++] = decode("");
        buf[index++] = decode("");
        buf[index++] = decode("");
        buf[index++] = decode("");
        buf[index] = decode("");
        strings = buf;

        logSource = decode("");

    }
    
    KeyBlockEncoder(SpikePacket header, byte[] keybuf, KeyCrypto km) throws KLMException {
        debug.entry(strings[1], logSource, strings[0]);
        encode(header, keybuf, km);
        debug.exit(strings[1], logSource, strings[0]);
    }

    void encode(SpikePacket packet, byte[] keybuf, KeyCrypto km) throws KLMException {
        
        int offset = 0, totalLen, len;
        
        String methodName = strings[2];

        debug.entry(strings[4], logSource, methodName);

        SpikeMessage2 origHeader = packet.getBlob();
        SpikeMessage2 subhdr = new SpikeMessage2(origHeader, (byte) -95, true);
        
        // This pass only counts sizes: four bytes for the payload length field, the sub-header,
        // eight bytes of counts and length fields, and the key. With a 10-byte sub-header and
        // 32-byte key, offset reaches 54 and totalLen is 50.
        offset += 4;
        offset += subhdr.getLength();
        offset += 2 + 2 + 2 + 2;
        offset += keybuf.length;
        
        header = subhdr;

        totalLen = offset - 4;
        int packetLength = offset + SpikePacket2.headerLength(1073);
        // Four more bytes for the total length field itself; in the example above the array holds
        // 58 bytes plus the SpikePacket2 header length.
        bytes = new byte[packetLength + 4];
        
        totalLength = new BigInteger("" + packetLength);
        payloadLength = new BigInteger("" + totalLen);
        
        byte[] l;
        
        // Total Length

        offset = 0;

        len = 4;

        l = RequestHandler.hexToFixedBytes(packetLength, len);
        
        System.arraycopy(l, 0, bytes, offset, len);
        offset += len;

        // Payload Length

        l = RequestHandler.hexToFixedBytes(totalLen, 4);

        System.arraycopy(l, 0, bytes, offset, 4);
        offset += 4;
        
        // SubString

        byte[] sub = subhdr.getPayload();
        
        len = subhdr.getLength();
        System.arraycopy(sub, 0, bytes, offset, len);
        offset += len;

        // Counts
        
        bytes[offset++] = 0x20;
        
        bytes[offset++] = 0x20;
        
        // Inner Packet Length
        len = keybuf.length + 4;
        // Covers the key plus four bytes: the two unset bytes and the two-byte object length that
        // follow.
        l = RequestHandler.hexToFixedBytes(len, 2);
        System.arraycopy(l, 0, bytes, offset, 2);
        offset += 2;
        
        // Two bytes left unset
        offset += 2;
        
        // The skipped bytes stay zero because the array was newly allocated.
        debug.trace(strings[4], logSource, strings[6], String.valueOf(offset));
        
        // Imbedded Object Length
        len = keybuf.length;
        
        l = RequestHandler.hexToFixedBytes(len, 2);
        
        System.arraycopy(l, 0, bytes, offset, 2);
        offset += 2;
        
        debug.trace(strings[4], logSource, strings[5], String.valueOf(offset));
        
        // Payload
        
        System.arraycopy(keybuf, 0, bytes, offset, keybuf.length);
        offset += keybuf.length;

        // The span from index 8 for totalLen bytes ends exactly at the current offset, so it
        // covers everything written after the two four-byte length fields.
        SpikePacket2 subBody = new SpikePacket2(bytes, 8, totalLen, 1073, km,
                header.getCode());
        
        debug.trace(strings[4], logSource, strings[3], String.valueOf(offset));
        
        // The array was sized with headerLength(1073), so getTotalLength has to be no larger than
        // that for this copy to fit.
        System.arraycopy(subBody.getEncoded(), 0, bytes, offset, subBody.getTotalLength());

        // Save the values

        body = new SpikePacket(bytes);
        
        debug.exit(strings[4], logSource, methodName);
        
    }

    SpikePacket getBlock() {
        return(body);
    }
    
    BigInteger getTotalLength() {
        return(totalLength);
    }

    BigInteger getPayloadLength() {
        return(payloadLength);
    }
    
    /**
     * Returns the internal array, not a copy.
     */
    byte[] getBytes() {
        return(bytes);
    }

    int getSize() {
        return(bytes.length);
    }

    // Unmasks each character with a five-value rolling key
    private static final String decode(String s) {

        // A single character is masked with 0x1B in toXorChars and then with 0x07 here.
        char[] c = toXorChars(s);
        
        int i = 0, l = c.length;

        if (l > 0) do {
                
            switch(i % 5) {

            case 0:
                c[i] ^= 0x07;
                break;

            case 1:
                    c[i] ^= 0x74;
                    break;

                case 2:
                    c[i] ^= 0x11;
                    break;

                case 3:
                    c[i] ^= 0x76;
                    break;

                default:
                    c[i] ^= 0x1B;
                    break;

            }

            i++;
            
        } while (i < l);

        return(new String(c).intern());
        
    }
    
    // One-character strings get an extra mask on the first character
    private static char[] toXorChars(String s) {
        
        char[] c = s.toCharArray();
        int len;

        // Lengths other than 1, including 0, return at once; only a one-character array gets the
        // extra mask.
        do {

            len = c.length;

            if(len != 1)
                return(c);

        } while(len == 0);

        c[0] ^= 0x1B;
        return(c);
        
    }
    
}
