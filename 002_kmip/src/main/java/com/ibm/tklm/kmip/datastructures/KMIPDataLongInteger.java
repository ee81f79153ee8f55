/*
 * Wraps a 64-bit long under a tag. Equality, hashing and cloning follow the same pattern as the
 * int items. The text form gives the hex from Utilities.longToHex with the decimal in brackets.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataLongInteger extends KMIPDataTypeObject {
    private long value;  

    public KMIPDataLongInteger(int tag, long value) {
        super(tag);
        this.value = Long.valueOf(value);
    }
    
    @Override
    public byte getType() {
        return 3;
    }   
    
    public long getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Long's hash folds the high and low 32 bits together by XOR. So the value 1L<<32 hashes
        // as 1, the same as the value 1, and the two collide under one tag.
        return super.tag * 17 + Long.valueOf(value).hashCode(); 
    }

    @Override
    public boolean equals(Object obj){
        if (!super.equals(obj)) return false;
        
        if ((obj != null) && ((obj instanceof KMIPDataLongInteger))) {
            KMIPDataLongInteger l = (KMIPDataLongInteger)obj;
            return Utilities.equals(Long.valueOf(value),Long.valueOf(l.getValue()));
        } else {
            return false;
        }
    }

    @Override
    public KMIPDataLongInteger clone() {
        return new KMIPDataLongInteger(super.tag, value);
    }

    @Override
    public String getValueAsString() {
        StringBuilder sb = new StringBuilder();

        sb.append(Utilities.longToHex(value));
        sb.append(" (");  //$NON-NLS-1$
        sb.append(value);
        sb.append(")");  //$NON-NLS-1$
        return sb.toString();
    }
}
