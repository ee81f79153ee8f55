/*
 * Wraps a byte array under a tag, and neither the constructor nor the getter copies it. Equality
 * compares contents with Arrays.equals but treats null and empty as the same no-value. Hashing
 * walks every byte, and clone makes a fresh copy so the clone never shares the array.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

import java.util.Arrays;

public class KMIPDataOctetString extends KMIPDataTypeObject {
    private byte[] value;  

    public KMIPDataOctetString(int tag, byte[] value) {
        super(tag);
        this.value = value;
    }

    @Override
    public byte getType() {
        return 8;
    } 

    public byte[] getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Leaves the tag out of the hash. Null and empty arrays both hash to the seed, which
        // matches equals treating them as equal.
        int result = 8765; 

        if (value != null) {
            for ( int i = 0; i < value.length; i++){
                // Bytes are signed, so 0xFF adds -1, and {0x01} hashes to 31*8765+1 = 271716.
                result = 31 * result + value[i];
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object obj){
        if (!super.equals(obj)) return false;
        
        if ((obj != null) && ((obj instanceof KMIPDataOctetString))) {
            KMIPDataOctetString string = (KMIPDataOctetString)obj;

            if ( (value != null && value.length != 0) || ((string.getValue() != null) && (string.getValue().length != 0))) {

                // Reached only when either side is non-empty, so a null array is never compared
                // against an empty one here. Arrays.equals then requires the same length and the
                // same bytes.
                return Arrays.equals(value, string.getValue());
            } else {
                return true;
            }

        } else {
            return false;
        }
    }

    @Override
    public String getValueAsString() {
        if( value != null) {
            return Utilities.byteArrayToHexString(value);
        } else {
            return "Null";
        }
    }
    
    @Override
    public KMIPDataOctetString clone() {
        byte[] cloneValue = null;
        
        if (value != null) {
            cloneValue = new byte[value.length];
            for ( int i = 0; i < value.length; i++) cloneValue[i] = value[i];
        }  
        
        return new KMIPDataOctetString(super.tag, cloneValue);
    }
}
