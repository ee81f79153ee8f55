/*
 * Wraps a single boolean under a tag. Two items are equal when the superclass check passes and the
 * flags match. The text form is one of two message strings, chosen by the flag.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.util.Utilities;

public class KMIPDataBoolean extends KMIPDataTypeObject {
    private boolean value;  

    public KMIPDataBoolean(int tag, boolean theBoolean) {
        super(tag);
        this.value = theBoolean;
    }

    @Override
    public byte getType() {
        return 6;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Adds Boolean's hash to the tag, so true and false under the same tag hash to different
        // values.
        return super.tag * 23 + Boolean.valueOf(value).hashCode();
    }

    @Override
    public boolean equals(Object obj){
        if (!super.equals(obj)) return false;
        
        if ((obj != null) && ((obj instanceof KMIPDataBoolean))) {
            KMIPDataBoolean o = (KMIPDataBoolean)obj;
            return Utilities.equals(Boolean.valueOf(this.value), Boolean.valueOf(o.getValue()));
        } else {
            return false;
        }
    }
    
    @Override
    public String getValueAsString() {
        if (value) {
            return Messages.getString("KMIPDataBoolean.0"); //$NON-NLS-1$
        } else {
            return Messages.getString("KMIPDataBoolean.1"); //$NON-NLS-1$
        }
    }

    @Override
    public KMIPDataBoolean clone() {
        return new KMIPDataBoolean(super.tag,value);
    }

}
