/*
 * Wraps a 32-bit int under a tag. It differs from the enumeration item only in its type code, its
 * hash multiplier and its text form, which gives both hex and decimal.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataInteger extends KMIPDataTypeObject {
    private int value;  

    public KMIPDataInteger(int tag, int value) {
        super(tag);
        this.value = value;
    }
    
    @Override
    public byte getType() {
        return 2;
    }
    
    public int getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // With tag 3 and value -1 this gives 3*13 + (-1) = 38. For large tags the product
        // overflows and wraps, which still yields a usable hash.
        return super.tag * 13 + Integer.valueOf(value).hashCode(); 
    }
    
    @Override
    public boolean equals(Object obj){
        if (!super.equals(obj)) return false;
        
        if ((obj != null) && ((obj instanceof KMIPDataInteger))) {
            KMIPDataInteger e = (KMIPDataInteger)obj;
            return Utilities.equals(Integer.valueOf(value), Integer.valueOf(e.getValue()));
        } else {
            return false;
        }
    }

    @Override
    public String getValueAsString() {
        // Appends the hex from Utilities, then the decimal in brackets; for value 10 the string
        // ends with " (10)".
        StringBuilder result = new StringBuilder();

            result.append(Utilities.intToHex(value));
            result.append(" (");  //$NON-NLS-1$
            result.append(value);
            result.append(")");  //$NON-NLS-1$
            return result.toString();
    }
    
    @Override
    public KMIPDataInteger clone() {
        return new KMIPDataInteger(super.tag, value);
    }
}
