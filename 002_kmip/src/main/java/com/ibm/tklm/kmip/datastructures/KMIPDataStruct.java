/*
 * Holds a structure item: an ordered list of child items under one tag, where a null list stands
 * for no children. The varargs constructor and add drop null children, and add creates the list on
 * first use. getValue returns the live list, not a copy. Equality compares children in order by
 * their own equals and treats null and empty lists alike. Hashing uses ArrayList's hash over the
 * children, and clone copies deeply by cloning each child.
 */
package com.ibm.tklm.kmip.datastructures;

import java.util.ArrayList;

public class KMIPDataStruct extends KMIPDataTypeObject {
    private ArrayList<KMIPDataTypeObject> value; 

    // Empty Structure
    public KMIPDataStruct(int tag) {
        super(tag);
    }

    // Preallocate a structure
    public KMIPDataStruct(int tag, int size) {
        super(tag);
        this.value = new ArrayList<KMIPDataTypeObject>(size);
    }

    /**
     * Adopts the caller's list itself, so later changes to it alter this structure. An empty or
     * null list is stored as null, unlike the preallocating constructor, which leaves an empty
     * list.
     */
    public KMIPDataStruct(int tag, ArrayList<KMIPDataTypeObject> kmipValues) {
        super(tag);
        
        if((kmipValues != null) && (kmipValues.size() != 0)) {
            this.value = kmipValues;   
        } else {
            this.value = null;
        }
    }
    
    /**
     * Keeps the non-null arguments in order: (a, null, b) gives [a, b], and all-null arguments
     * give a null list.
     */
    public KMIPDataStruct(int tag, KMIPDataTypeObject ... kmipValues){
        super(tag);
        
        if( (kmipValues != null) && (kmipValues.length != 0) ) {
            this.value = new ArrayList<KMIPDataTypeObject>();
            
            for( int i = 0; i < kmipValues.length; i++) {
                if(kmipValues[i] != null) this.value.add(kmipValues[i]);
            }
            
            if(this.value.size() == 0) this.value = null;
        } else {
            this.value = null;
        }
    }
    
    /**
     * Ignores null, so passing an optional item that was never set changes nothing.
     */
    public void add(KMIPDataTypeObject obj) {
        if( obj != null ) {
            if(this.value == null) this.value = new ArrayList<KMIPDataTypeObject>();
            this.value.add(obj);
        }
    }
    
    /**
     * Accepts a list of any element type and skips elements that are not KMIPDataTypeObject,
     * including null. Capacity is grown once for the whole list before the loop.
     */
    public void addAll(ArrayList<?> list) {
        if( list != null) {
            int size = list.size();
            
            if(size > 0) {
                if( this.value == null) {
                    this.value = new ArrayList<KMIPDataTypeObject>(size);
                } else {
                    this.value.ensureCapacity(this.value.size() + size);
                }
                    
                for( int i = 0; i < size; i++){
                    Object obj = list.get(i);
                    if(obj instanceof KMIPDataTypeObject) {
                        this.add((KMIPDataTypeObject)obj);
                    }
                }
            }
        }
    }

    @Override
    public byte getType() {
        return 1;
    }    
    
    public ArrayList<KMIPDataTypeObject> getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Null and empty lists give the same hash, which matches equals treating them as equal.
        int result = 3761 * super.tag;

        if (value == null || value.isEmpty()) {
            return result;
        } else{
            return result + value.hashCode();
        }
    }

    @Override
    public boolean equals(Object obj){
        if (!super.equals(obj)) return false;
        
        if ((obj != null) && (obj instanceof KMIPDataStruct)) {
            KMIPDataStruct struct = (KMIPDataStruct)obj;

            if ((this.value != null && this.value.size() != 0) || ((struct.getValue() != null) && (struct.getValue().size() != 0))) {

                ArrayList<KMIPDataTypeObject> structValues = struct.getValue();
                
                // A null list here means the other side is non-empty, so the two differ. With
                // equal sizes, each pair must be equal in order, so [a, b] and [b, a] differ.
                if( this.value == null || structValues == null || (this.value.size()) != structValues.size()) {
                    return false;
                } else {
                    for(int i = 0; i < this.value.size(); i++) {
                        // Calls equals on this side's child, so a null child in an adopted list
                        // makes this throw.
                        if(!this.value.get(i).equals(structValues.get(i))) return false;
                    }
                    return true;
                }

            } else {
                return true;
            }

        } else {
            return false;
        }
    }

    @Override
    public String getValueAsString() {
        StringBuilder result = new StringBuilder();

        // Prints each child's toString inside braces, separated by " - ". An empty list gives " {
        // } ".
        if( value == null) {
            return "Null";
        } else {

            result.append(" { ");  //$NON-NLS-1$
            int size = value.size();
            for( int i = 0; i < size; i++) {
                if (i != 0) result.append(" - ");  //$NON-NLS-1$
                result.append(value.get(i).toString());
            }

            result.append(" } ");  //$NON-NLS-1$

            return result.toString();
        }
    }
    
    /**
     * Preallocates the copy to the source size and clones each child, so changes to the copy's
     * children do not reach the source. add drops a null child, so the copy can be shorter than
     * the source, and an empty or null source gives an empty list rather than null.
     */
    @Override
    public KMIPDataStruct clone() {    

        int size = 0;

        if(value != null) size = value.size();

        KMIPDataStruct struct = new KMIPDataStruct(super.tag, size);
        
        if(size > 0) {
            for(int i = 0; i < size; i++) {
                KMIPDataTypeObject o = value.get(i);
                if (o != null) {
                    struct.add(o.clone());
                } else {
                    struct.add(null);
                }
            }
        }

        return struct;
    }

}
