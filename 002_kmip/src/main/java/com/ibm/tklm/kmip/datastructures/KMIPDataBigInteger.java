/*
 * Holds a big integer item as a two's-complement byte array, as produced by
 * BigInteger.toByteArray, and keeps a null value as null. Equality and hashing decode the bytes
 * through BigInteger, so {0x00, 0x05} and {0x05} both decode to 5, compare equal and hash the
 * same. Null and empty arrays both count as no value.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

import java.math.BigInteger;

public class KMIPDataBigInteger extends KMIPDataTypeObject {
    private byte[] value;  

    public KMIPDataBigInteger(int tag, BigInteger theBigInteger) {
        super(tag);
        if (theBigInteger == null) {
        	this.value = null;
        } else {
        	this.value = theBigInteger.toByteArray();
        }
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through this item.
     */
    public KMIPDataBigInteger(int tag, byte[] value) {
        super(tag);
        this.value = value;
    }
    
    @Override
    public byte getType() {
        return 4;
    }
    
    public byte[] getValue() {
        return value;
    }
    
    /**
     * Decodes the bytes as signed big-endian. The BigInteger constructor throws on an empty array,
     * so hashCode and equals check the length before calling this.
     */
    public BigInteger getBigInteger(){
    	if (value == null) {
    		return null;
    	}
    	return new BigInteger(value);
    }

    @Override
    public int hashCode() {
        int result = 5903 * super.tag; 

        if (value != null && value.length != 0) {
            result = 31 * result + getBigInteger().hashCode();
        }

        return result;
    }

    @Override
    public boolean equals(Object obj){
        if (!super.equals(obj)) return false;

        if ((obj != null) && ((obj instanceof KMIPDataBigInteger))) {
            KMIPDataBigInteger date = (KMIPDataBigInteger)obj;

            // This branch runs when at least one side has a non-empty value. Two sides that are
            // each null or empty are equal through the else branch.
            if ( (value != null && value.length != 0) || ((date.getValue() != null) && (date.getValue().length != 0))) {
            	// Only one side holds a value
            	if (value == null || value.length == 0 || date.getValue() == null || date.getValue().length == 0) {
            		return false;
            	}
            	return getBigInteger().equals(date.getBigInteger());
            } else {
                return true;
            }

        } else {
            return false;
        }
    }

    @Override
    public String getValueAsString() {

        if( value == null) return null;

        StringBuilder result = new StringBuilder();

        result.append(Utilities.byteArrayToHexString(getValue()));

        // Skips the decimal part for an empty array, since decoding it would throw. For {0xFF},
        // the hex string from Utilities is followed by " (-1)".
        BigInteger bi = (value.length == 0) ? null : new BigInteger(value);

        if (bi != null){
        	result.append(" (");
        	result.append(bi.toString());
        	result.append(")");
        }

        return result.toString();
    }

    /**
     * Copies the bytes so the clone never shares an array with this item.
     */
    @Override
    public KMIPDataBigInteger clone() {
        byte[] cloneValue = null;

        if (value != null) {
            cloneValue = new byte[value.length];
            for ( int i = 0; i < value.length; i++) cloneValue[i] = value[i];
        }

        return new KMIPDataBigInteger(super.tag, cloneValue);
    }
}
