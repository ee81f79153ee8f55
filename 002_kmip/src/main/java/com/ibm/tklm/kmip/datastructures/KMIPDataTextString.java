/*
 * Wraps a Java String under a tag. Null and the empty string count as the same no-value in both
 * equals and hashCode. The text form returns the string itself, or "Null" when the value is
 * absent.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataTextString extends KMIPDataTypeObject {
    private String value;  

    public KMIPDataTextString(int tag, String value) {
        super(tag);
        this.value = value;
    }

    @Override
    public byte getType() {
        return 7;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Leaves the tag out and multiplies rather than adds. Null and "" both hash to 31291,
        // while a non-empty string whose own hash is 0 gives 31291*0 = 0.
        int result = 0;

        result = 31291; 

        if (value == null || value.length() == 0) {
            return result;
        } else{
            return result * value.hashCode();
        }
    }

    @Override
    public boolean equals(Object obj){
        if (!super.equals(obj)) return false;

        if ((obj != null) && (obj instanceof KMIPDataTextString)) {
            KMIPDataTextString ts = (KMIPDataTextString)obj;

            if ((this.value != null && this.value.length() != 0) || ((ts.getValue() != null) && (ts.getValue().length() != 0))) {

                // Reached when either side is non-empty; both strings, one possibly null, go to
                // Utilities.equals.
                return Utilities.equals(this.value, ts.getValue());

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
            return value;
        } else {
            return "Null";
        }
    }
    
    @Override
    public KMIPDataTextString clone() {
        String cloneValue = null;
        
        if (value != null) {
            // Strings are immutable, so this copy differs from the original only in identity.
            cloneValue = new String(value);
        }
        
        return new KMIPDataTextString(super.tag, cloneValue);
    }
}
