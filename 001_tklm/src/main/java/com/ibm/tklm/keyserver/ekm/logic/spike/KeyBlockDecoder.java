/*
 * Parses an incoming byte buffer in a fixed order. First comes a SpikePacket read from the start,
 * then the marker 0x21 0x00 and a two-byte length. Next is either a KeyBlob or a message handed to
 * the ProtocolSession, chosen by keyType, then an optional KeyBlobHeader marked by 0x30 0x10. Last
 * is a SpikePacket2 whose verify must succeed. One offset is advanced by the length each part
 * reports, so a wrong length shifts every later part; the constructor keeps a copy of the input
 * and runs parse once.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.handshake.EkmException;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.logic.KeyCrypto;

import java.math.BigInteger;

public class KeyBlockDecoder {
    
    /**
     * Packet read from offset 0; its getSecondValue gives the length passed to the final verify.
     */
    SpikePacket body;
    
    /**
     * Taken from body; its length feeds getHeaderLength and its code goes to verify.
     */
    SpikeMessage2 header = null;
    
    BigInteger dataLength;
    BigInteger macLength;
    
    /**
     * Holds the parsed KeyBlob only when keyType is 33; for any other key type it stays null.
     */
    Object parsedKey = null;
    
    /**
     * Copy of the constructor argument, made before parsing, so later changes to the caller's
     * array do not reach it.
     */
    byte[] raw;

    private KMSDebug debug = KMSDebug.getInstance();
    
    private static String logSource;
    private static final String[] strings;
    
    static {
        int index = 0;
        String[] buf = new String[13];
        buf[index++] = decode("");
        buf[index++] = decode("");
        buf[index++] = decode("");
        buf[index++] = decode("");
        buf[index++] = decode("");
        buf[index++] = decode("");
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

    KeyBlockDecoder(byte[] b, KeyCrypto km, ProtocolSession session, int keyType) throws EkmException, KLMException {
        
        String methodName = strings[12];

        debug.entry(strings[11], logSource, methodName);

        raw = new byte[b.length];
        System.arraycopy(b, 0, raw, 0, b.length);
        
        parse(b, km, session, keyType);
        
        debug.exit(strings[11], logSource, methodName);

    }
    
    void parse(byte[] b, KeyCrypto km, ProtocolSession session, int keyType) throws EkmException, KLMException {
        
        int offset = 0, len;
        String methodName = strings[10];
        
        debug.entry(strings[11], logSource, methodName);
        
        body = new SpikePacket(b);

        len = body.getEncodedLength();
        header = body.getBlob();
        // The offset now points just past the encoded SpikePacket.
        offset += len;

        debug.trace(strings[11], logSource, methodName, strings[9] + offset);

        // Any two bytes other than 0x21 0x00 end parsing with a KLMException.
        if((b[offset] != 0x21 || b[offset + 1] != 0x00)) {
            debug.exit(strings[11], logSource, methodName, strings[8]);
            throw new KLMException(2, 1, strings[7], new Object[] {strings[6]});
        }
        
        offset += 2;
        
        // This local shadows the field raw; the field keeps the full copy of the input.
        byte[] raw = new byte[2];

        System.arraycopy(b, offset, raw, 0, 2);
        offset += 2;

        // BigInteger reads the two bytes big-endian, so 0x01 0x00 gives 256.
        BigInteger blockLength = new BigInteger(raw);

        debug.trace(strings[11], logSource, methodName, strings[5] + blockLength.intValue());
        
        switch(keyType) {
        
        // Here the KeyBlob measures itself and blockLength is only logged.
        case 33:

            KeyBlob key = null;
            try {
                key = new KeyBlob(b, offset);
                parsedKey = key;
                offset += key.getLength();
                
            } catch (KLMException kex) {
                
                debug.trace(strings[11], logSource, methodName, kex);
                throw new KLMException(kex);
                
            }
            break;
        
        default:

            try {
                
                // The session reads the message in place at offset, and the offset then moves by
                // the two-byte length read above, not by anything the session reports.
                session.processMessage(b, offset);
                offset += blockLength.intValue();
                
                debug.trace(strings[11], logSource, methodName, strings[4] + session.getSessionId());

            } catch (EkmException eex) {
                
                debug.trace(strings[11], logSource, methodName, eex);
                // EkmException passes through unchanged, while every other exception is wrapped in
                // KLMException.
                throw(eex);

            } catch (Exception ex) {
                
                debug.trace(strings[11], logSource, methodName, ex);
                throw new KLMException(ex);
                
            }
                
            break;
            
        }
        
        // Only when the next two bytes are 0x30 0x10 is a KeyBlobHeader parsed, and it serves only
        // to skip its own length.
        if ((b[offset] == 0x30) && (b[offset + 1] == 0x10)) {
            
            debug.trace(strings[11], logSource, methodName, strings[3]);
            
            KeyBlobHeader hdr = new KeyBlobHeader(b, offset);
            
            offset += hdr.getLength();
            hdr = null;
            
        }
        
        else {
            
            debug.trace(strings[11], logSource, methodName, strings[2]);
            
        }

        SpikePacket2 body2 = new SpikePacket2(b, offset);
        
        // Verification starts at index 8 of the buffer, runs for the length taken from body, and
        // uses KeyCrypto and the header's code. A false result ends parsing with a KLMException
        // carrying a bundled message.
        if(!body2.verify(b, 8, body.getSecondValue().intValue(), km, header.getCode())) {
            debug.exit(strings[11], logSource, methodName, strings[1]);
            throw new KLMException(2, 2,
                    ErrorMessages.getBundle().getString(strings[0]));
        }

        debug.exit(strings[11], logSource, methodName);
        
    }

    Object getParsedKey() {
        return(parsedKey);
    }

    SpikePacket getBody() {
        return(body);
    }
    
    BigInteger getDataLength() {
        return(dataLength);
    }

    BigInteger getMacLength() {
        return(macLength);
    }

    /**
     * A fixed eight bytes plus the length of the SpikeMessage2.
     */
    int getHeaderLength() {
        return(8 + header.getLength());
    }
    
    // Unmasks each character with a five-value rolling key
    private static final String decode(String s) {

        char[] c = toXorChars(s);
        
        int i = 0, l = c.length;

        // A single character is masked with 0x6C in toXorChars and then with 0x4E here.
        if (l > 0) do {
                
            switch(i % 5) {

            case 0:
                c[i] ^= 0x4E;
                break;

            case 1:
                    c[i] ^= 0x57;
                    break;

                case 2:
                    c[i] ^= 0x64;
                    break;

                case 3:
                    c[i] ^= 0x49;
                    break;

                default:
                    c[i] ^= 0x6C;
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

        c[0] ^= 0x6c;
        return(c);
        
    }
        
}
