/*
 * Builds one outgoing block in memory. The constructor fixes the protocol version and message type
 * inherited from BaseKeyBlock, then assemble joins four parts: the superclass header bytes, a
 * two-byte type marker, a two-byte length, and the authenticated bytes from
 * computeAuthenticatedBytes. That method pads the source data, encrypts data plus padding with an
 * IV through KeyCrypto, and computes a MAC with the same secret key over the sequence number,
 * counter, IV, plaintext data and padding. The finished array and its length stay in fields read
 * through getBlock and getBlockLength, and the static block sets the log strings and hashLength
 * before any instance is built.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.handshake.BaseKeyBlock;
import com.ibm.tklm.keyserver.ekm.handshake.KeyBlock;
import com.ibm.tklm.keyserver.ekm.logic.KeyCrypto;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

class FileHeader extends BaseKeyBlock {
    
    /**
     * Complete encoded block, set once by assemble; getBlock hands out this array itself.
     */
    byte[] block;

    private static final byte MESSAGE_TYPE = 0x11;
    private static final byte PROTOCOL_VERSION = 0x20;

    /**
     * Size of block: the preamble, the authenticated bytes, and four bytes for the type marker and
     * the length field.
     */
    int blockLength;
    /**
     * Two-byte type marker written after the preamble; assemble fills it with 0x00 followed by
     * MESSAGE_TYPE.
     */
    byte[] header = new byte[2];

    /**
     * Count of rising bytes at the start of the padding; with the value 10 set below, the padding
     * is 12 bytes long.
     */
    private static int hashLength;

    private KMSDebug debug = KMSDebug.getInstance();
    
    private static String logSource;
    /**
     * Log text picked by index; index 9 is the first argument of every debug call here, and index
     * 10 is the constructor's method name.
     */
    private static final String[] strings;
    
    static {
        int index = 0;
        String[] buf = new String[11];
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
        // Has to be set here, before any constructor runs, because computeAuthenticatedBytes sizes
        // its padding from it.
        hashLength = 10;

        logSource = decode("");
    }

    FileHeader(ByteSource data, KeyCrypto km, KeyBlock key) throws KLMException {
        
        // Both fields are set before assemble, so they are already in place when getHeaderBytes is
        // called.
        protocolVersion = PROTOCOL_VERSION;
        messageType = MESSAGE_TYPE;

        debug.entry(strings[9], logSource, strings[10]);

        assemble(data, km, key);
        
        debug.exit(strings[9], logSource, strings[10]);

    }
    
    private void assemble(ByteSource data, KeyCrypto km, KeyBlock key) throws KLMException {
     
        byte[] preamble = null;
        try {
            // Any failure from the superclass is wrapped, so the constructor only has to declare
            // KLMException.
            preamble = super.getHeaderBytes();
        } catch(Exception ex) {
            throw new KLMException(ex);
        }

        byte[] abuf = computeAuthenticatedBytes(data, km, key);

        // Example: a 6-byte preamble and 82 authenticated bytes give 6 + 82 + 4 = 92 bytes.
        blockLength = preamble.length + abuf.length + 4;
        block = new byte[blockLength];
        
        int offset = 0, len;
        
        System.arraycopy(preamble, 0, block, offset, preamble.length);
        offset += preamble.length;
        
        header[0] = 0x00;
        header[1] = MESSAGE_TYPE;
        len = header.length;
        System.arraycopy(header, 0, block, offset, len);
        offset += len;

        // The two-byte length counts only abuf, not the preamble or the marker before it.
        byte[] l = RequestHandler.hexToFixedBytes(abuf.length, 2);
        len = 2;
        System.arraycopy(l, 0, block, offset, len);
        offset += len;
        
        System.arraycopy(abuf, 0, block, offset, abuf.length);
        offset += abuf.length;
        
    }
    
    /**
     * Returns two zero bytes, four bytes of sequence number, eight bytes of the incremented
     * counter, the IV, the ciphertext of data plus padding, and the MAC, in that order.
     */
    private byte[] computeAuthenticatedBytes(ByteSource data, KeyCrypto crypto, KeyBlock key) throws KLMException {
        
        Mac mac;
        try {

            String method = strings[8];

            byte[] raw = data.getBytes();
            int dataLen = raw.length;

            byte[] uuid;
            int i, uuidLen;
            short uuidPad;
            
            // With hashLength 10 the padding is 1, 2, ... 10, then 10 again, then 0, which is 12
            // bytes; 20 bytes of data make a 32-byte remainder.
            uuidLen = hashLength + 2;
            uuid = new byte[uuidLen];

            for (i = 0, uuidPad = 1; i < hashLength; i++) {
                uuid[i] = (byte) (uuidPad++);
            }
            
            uuidPad = (short)hashLength;
            
            uuid[i++] = (byte)uuidPad;
            uuid[i] = 0x00;
            
            byte[] remainder = new byte[dataLen + uuid.length];
            
            int offset = 0, len = dataLen;
            
            System.arraycopy(raw, 0, remainder, offset, len);
            offset += len;
            
            len = uuid.length;
            System.arraycopy(uuid, 0, remainder, offset, len);
            offset += len;
            
            mac = null;
            
            SecretKey usekey = null;

            long esn = key.getSequenceNumber();
            byte[] id = new byte[4];
            byte[] id1;
            // The counter that is sent and authenticated is one more than the key's current
            // counter.
            long esn1 = key.getCounter() + 1L;
            
            BigInteger esn2 = new BigInteger("" + esn);
            
            try {
                
                byte[] tmp = RequestHandler.longToPaddedBytes(esn, 8);
                
                debug.trace(strings[9], logSource, method, strings[7] + tmp.length);
                
                // Only the last four of the eight bytes from longToPaddedBytes are kept for the
                // sequence number, while the counter keeps all eight.
                System.arraycopy(tmp, 4, id, 0, 4);
                id1 = RequestHandler.longToPaddedBytes(esn1, 8);
                
            } catch (Exception ex) {
                
                debug.trace(strings[9], logSource, method, ex);
                throw new KLMException(ex);
                
            }
            
            byte[] h1 = id;
            
            debug.trace(strings[9], logSource, method, strings[6] + key.getKeyAlias() + strings[5] + key.getKeyTypeName());

            byte[][] result = null;
            byte[] ebuf = null;
            byte[] iv = null;

            // The same secret key is used both to encrypt and to key the MAC below.
            usekey = key.getSecretKey();
            
            try {

                // result[0] is taken as the ciphertext of data plus padding and result[1] as the
                // IV.
                result = crypto.encryptWithIv(key.getKeyAlias(), usekey, remainder, false);
                ebuf = result[0];
                iv = result[1];
                
            } catch(KLMException ex) {
                
                debug.trace(strings[9], logSource, method, ex);
                throw(ex);
                
            }

            // MAC over the sequence numbers, IV, data and padding
            byte[] bytes = null;
            
            try {
                
                // The MAC algorithm is named by the key's type name and comes from the provider
                // Crypto reports. It covers the plaintext data, not the ciphertext, so a checker
                // must feed the same fields in this order: four sequence bytes, eight counter
                // bytes, the IV if present, the data, then the padding.
                mac = Mac.getInstance(key.getKeyTypeName(), Crypto.getStaticProviderName());
                mac.init(usekey, null);
                mac.update(h1);
                mac.update(id1);
                if (iv != null) {
                    mac.update(iv);
                }
                mac.update(raw);
                mac.update(uuid);
                
                bytes = mac.doFinal();
                
            } catch(Exception ex) {
                
                debug.exit(strings[9], logSource, method, strings[4] + ex);
                // Only the message text of the failure goes into the new KLMException, not the
                // exception itself.
                throw new KLMException(ex.getMessage());
                
            }

            debug.trace(strings[9], logSource, method, strings[3] + bytes.length);
            debug.trace(strings[9], logSource, method, strings[2] + ebuf.length);
            debug.trace(strings[9], logSource, method, strings[1] + iv.length);
            
            // 2 reserved bytes, 4 bytes of sequence number, 8 bytes of counter
            int length = 14 + iv.length + ebuf.length + bytes.length;
            
            // With a 16-byte IV, 32-byte ciphertext and 20-byte MAC the message is 14 + 16 + 32 +
            // 20 = 82 bytes.
            debug.trace(strings[9], logSource, method, strings[0] + length);

            byte[] msg = new byte[length];
            
            offset = 0;
            
            // The first two bytes are skipped and stay zero, since a new Java array is
            // zero-filled.
            offset += 2;            
            len = h1.length;
            System.arraycopy(h1, 0, msg, offset, len);
            offset += len;
            
            // Exactly eight bytes, the width asked of longToPaddedBytes for the counter.
            len = 8;
            System.arraycopy(id1, 0, msg, offset, len);
            offset += len;

            if (iv != null) {
                
                len = iv.length;
                System.arraycopy(iv, 0, msg, offset, len);
                offset += len;
                
            }

            len = ebuf.length;
            System.arraycopy(ebuf, 0, msg, offset, len);
            offset += len;
            
            len = bytes.length;
            System.arraycopy(bytes, 0, msg, offset, len);
            offset += len;
            
            return(msg);
            
        } catch(Exception ex) {

            // Every exception in this method, including a KLMException thrown above, is wrapped
            // once more here.
            debug.trace(strings[9], logSource, strings[8], ex);
            throw new KLMException(ex);
            
        }
        
    }
    
    int getBlockLength() {
        return blockLength;
    }

    byte[] getBlock() {
        return block;
    }
    
    // Unmasks each character with a five-value rolling key
    private static final String decode(String s) {

        // For a single character the extra mask in toXorChars and the position-0 mask here are
        // both 0x0A, so that character comes back unchanged.
        char[] c = toXorChars(s);
        
        int i = 0, l = c.length;

        if (l > 0) do {
                
            // The mask is picked by position modulo 5; positions 0 and 4 use the same value.
            switch(i % 5) {

            case 0:
                c[i] ^= 0x0A;
                break;

            case 1:
                    c[i] ^= 0x02;
                    break;

                case 2:
                    c[i] ^= 0x68;
                    break;

                case 3:
                    c[i] ^= 0x7A;
                    break;

                default:
                    c[i] ^= 0xA;
                    break;

            }

            i++;
            
        } while (i < l);

        // Interned, so equal results share one String instance.
        return new String(c).intern();
        
    }
    
    // One-character strings get an extra mask on the first character
    private static char[] toXorChars(String s) {
        
        char[] c = s.toCharArray();
        int len;

        // The loop body runs once: any length other than 1, including 0, returns the array as it
        // is, and only a single character reaches the extra mask.
        do {

            len = c.length;

            if(len != 1)
                return(c);

        } while(len == 0);

        c[0] ^= 0xa;
        return(c);
        
    }
    
}
