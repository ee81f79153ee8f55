/*
 * Wraps an int enumeration value under a tag. Equality needs the superclass check and the same
 * int, and hashing combines tag and value. The text form is only the hex of the value, without the
 * decimal part that KMIPDataInteger adds.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataEnumeration extends KMIPDataTypeObject {
    private int value;  

    public KMIPDataEnumeration(int tag, int value) {
        super(tag);
        this.value = value;
    }
    
    @Override
    public byte getType() {
        return 5;
    }   
    
    public int getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Integer's hash is the int itself, so tag 2 with value 5 gives 2*31+5 = 67.
        return super.tag * 31 + Integer.valueOf(value).hashCode(); 
    }

    @Override
    public boolean equals(Object obj){
        if (!super.equals(obj)) return false;
        
        if ((obj != null) && ((obj instanceof KMIPDataEnumeration))) {
            KMIPDataEnumeration e = (KMIPDataEnumeration)obj;
            return Utilities.equals(Integer.valueOf(value), Integer.valueOf(e.getValue()));
        } else {
            return false;
        }
    }

    @Override
    public String getValueAsString() {
        return Utilities.intToHex(value);
    }

    @Override
    public KMIPDataEnumeration clone() {
        return new KMIPDataEnumeration(super.tag, value);
    }
}
