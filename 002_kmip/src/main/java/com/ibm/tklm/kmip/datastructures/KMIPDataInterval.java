/*
 * Wraps an interval as an int under a tag. Equality needs the superclass check and the same value.
 * The hash is the tag times 19 plus the value, and the text form is the hex only.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataInterval extends KMIPDataTypeObject {
    private int value;  

    public KMIPDataInterval(int tag, int interval) {
        super(tag);
        // Boxes the int and unboxes it straight back on assignment, so the stored value is exactly
        // the interval.
        value = Integer.valueOf(interval);
    }

    @Override
    public byte getType() {
        return 10;
    }
    
    public int getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return super.tag * 19 + Integer.valueOf(value).hashCode(); 
    }
    
    @Override
    public boolean equals(Object obj){
        if (!super.equals(obj)) return false;
        
        if ((obj != null) && ((obj instanceof KMIPDataInterval))) {
            KMIPDataInterval interval = (KMIPDataInterval)obj;
            return Utilities.equals(Integer.valueOf(value), Integer.valueOf(interval.getValue()));
        } else {
            return false;
        }
    }

    @Override
    public String getValueAsString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Utilities.intToHex(value));

        return sb.toString();
    }
    
    @Override
    public KMIPDataInterval clone() {
        return new KMIPDataInterval(super.tag, value);
    }
}
