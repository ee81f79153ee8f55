/*
 * Stores a date-time item as whole seconds since the Unix epoch and converts to and from
 * java.util.Date only at the edges. The Date constructor drops milliseconds by integer division.
 * getDate multiplies back and returns null for values too large to convert. getValueAsString shows
 * the raw hex, then the date whenever one can be built.
 */
package com.ibm.tklm.kmip.datastructures;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class KMIPDataDateTime extends KMIPDataTypeObject {
    private static Logger logger = Logger.getLogger(KMIPDataDateTime.class.getName());

    private long value;  

    public KMIPDataDateTime(int tag, long theValue) {
        super(tag);
        this.value = theValue;
    }

    /**
     * Rejects null with a KMIPException. A Date at 1500 ms and one at 1999 ms both store 1, while
     * -1500 ms stores -1, because Java division truncates toward zero.
     */
    public KMIPDataDateTime(int tag, Date theDate) throws KMIPException {
        super(tag);

        if( theDate == null) {
            throw new KMIPException(7, MessageFormat.format(Messages.getString("KMIPInvalidValue.1"), " date value", "null"));
        }
        
        long dateVal = theDate.getTime() / 1000L;
        this.value = dateVal;
    }

    @Override
    public byte getType() {
        return 9;
    }

    public long getValue() {
        return value;
    }
     
    public Date getDate(){

        // Value in seconds would overflow when converted to milliseconds
        if( (Long.MAX_VALUE / 1000) < value){
            // Logs and returns null instead of a wrapped-around date, so callers such as
            // getValueAsString must handle null.
            logger.error(MessageFormat.format(Messages.getString("KMIPDataDateTime.1"), Utilities.longToHex(value)));
            return null;
        }

        return new Date(value * 1000L);
    }

    @Override
    public boolean equals(Object obj){
        if (!super.equals(obj)) return false;
        
        if ((obj != null) && ((obj instanceof KMIPDataDateTime))) {
            KMIPDataDateTime o = (KMIPDataDateTime)obj;
            return Utilities.equals(Long.valueOf(this.value), Long.valueOf(o.getValue()));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return 7 * super.tag + Long.valueOf(value).hashCode();
    }

    @Override
    public String getValueAsString() {

        StringBuilder result = new StringBuilder();
        result.append(Utilities.longToHex(getValue()));

        // When getDate returned null, the string holds only the hex, with no bracketed date.
        Date d = getDate();

        if (d != null){
            result.append(" (");  //$NON-NLS-1$
            result.append(d.toString());
            result.append(")");  //$NON-NLS-1$
        }

        return result.toString();
    }

    @Override
    public KMIPDataDateTime clone() {
        return new KMIPDataDateTime(super.tag, value);
    }

}
