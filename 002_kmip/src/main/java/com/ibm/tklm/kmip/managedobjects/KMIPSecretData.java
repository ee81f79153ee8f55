/*
 * Represents a secret data managed object (object type 7) as a secret data type enumeration plus a
 * key block. It is built either from values or by parsing a tagged KMIP structure. The value
 * constructors set the enumeration through setSecretDataType. The parsing constructors go through
 * setSecretData, which reads the struct's elements in any order and requires both fields once the
 * loop ends. getKMIPDataTypeObject writes both fields back into a struct, and toString renders
 * them, falling back to the key block's own toString when encoding it throws.
 */
package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPSecretData extends KMIPKey {
	private static Logger logger = Logger.getLogger(KMIPSecretData.class.getName());
	/**
	 * Always wrapped with tag 4325510. In the parsing constructors it starts null and stays null
	 * only if no such element is read, which setSecretData then rejects.
	 */
	private KMIPDataEnumeration secretDataType;
	
	/*
	 * Builds secret data (object type 7) from an existing key block.
	 * The key block's key format type must be opaque (2).
	 */
	public KMIPSecretData(int secretDataType, KMIPKeyBlock keyBlock) {
		// The base class receives the key block before the format check runs. Any format other
		// than opaque (2) raises IllegalArgumentException, whose message carries the format's name
		// and its hex value.
		super(7, keyBlock);
		int format = keyBlock.getKeyFormatType();
		if(format != 2){
			String valueAsString = Utilities.getKeyFormatTypeAsString(format);
			throw new IllegalArgumentException(MessageFormat.format(com.ibm.tklm.kmip.managedobjects.Messages.getString("KMIPSecretData.100"), new Object[] {valueAsString, Utilities.intToHex(format)}));
		}
		setSecretDataType(secretDataType);
	}
	
	/*
	 * Builds secret data from the raw data bytes.
	 * 
	 * Key format type is set to opaque.
	 */
	public KMIPSecretData(int secretDataType, byte[] data, KMIPAttribute... attributes) {
		super(7);
		setSecretDataType(secretDataType);
		try {
			// The key block is built here with opaque format 2, so this path never needs the
			// format check of the first constructor. A KMIPException from building it surfaces as
			// IllegalArgumentException.
			keyBlock = new KMIPKeyBlock(2, data, null, null, attributes);
		}
		catch(KMIPException e) {
			throw new IllegalArgumentException(MessageFormat.format(com.ibm.tklm.kmip.managedobjects.Messages.getString("KMIPManagedObject.4"),new Object[]{"secret  data."}));
		}
	}
	
	/**
	 * Unlike the first constructor, this one does not check the key block's format.
	 */
	public KMIPSecretData(String uniqueIdentifier, int secretDataType, KMIPKeyBlock keyBlock) {
		super(7, uniqueIdentifier, keyBlock);
		setSecretDataType(secretDataType);
	}
	
	private void setSecretDataType(int secData){
		// 4325510: secret data type tag
		secretDataType = new KMIPDataEnumeration(4325510, secData);
	}
	
	public KMIPSecretData(ParsingContext ctx, KMIPDataStruct kmipStruct) throws KMIPException {
		super(7);
		setSecretData(ctx, kmipStruct);
	}	

	public KMIPSecretData(String uniqueIdentifier, ParsingContext ctx, KMIPDataStruct kmipStruct) throws KMIPException {
		super(7);
		// super(7) takes no identifier, so the inherited field is assigned before parsing starts.
		this.uniqueIdentifier = uniqueIdentifier;
		setSecretData(ctx, kmipStruct);
	}	
	
	protected void setSecretData(ParsingContext ctx, KMIPDataStruct kmipStruct) throws KMIPException {
		int structTag = kmipStruct.getTag();
		/*
		 * Validate the tag (4325509: secret data)
		 */
		if(structTag != 4325509){
			// Error code 7 is used for every parse failure in this method.
			throw new KMIPException(7, com.ibm.tklm.kmip.managedobjects.Messages.getString("KMIPSecretData.0"));
		}
		/*
		 * Get data structure
		 */
		ArrayList<KMIPDataTypeObject> data = kmipStruct.getValue();
		/*
		 * Make sure the data array is not null and has structures
		 */
		if(data == null || data.size() == 0){
			throw new KMIPException(7, KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_SECRET_DATA"));
		}
				
		int index = 0, count = data.size();
        KMIPDataTypeObject element;
        int tag;
        
        /*
         * Loop through each element and set variables
         */
        while(index < count) {
        	/*
        	 * Get the next element, check if its null
        	 */
            element = (KMIPDataTypeObject)data.get(index++);
            
            if(element == null) {
            	logger.debug(KMIPText.getParsedObjectIsNullText());
            	continue;
            }
                
            tag = element.getTag();
            
            /*
             * Set the variable depending on the tag.
             */
            switch(tag) {
	            case 4325510:{
	            	// Assignment is gated by Utilities.writeValue on the current value. On the
	            	// parsing path the field is still null when the first such element arrives.
	            	if(Utilities.writeValue(secretDataType, tag)){
	            		secretDataType = element.getDataEnum(tag); 
	            	}
	            	break;
	            }
	            case 4325440:{
	            	if(Utilities.writeValue(keyBlock, tag)){
	            		KMIPDataStruct dataStruct = element.getDataStruct(tag);
	            		// The key block is parsed with the KMIPKeyBlock constructor directly,
	            		// whereas split keys go through the configured base object parser.
	            		keyBlock = new KMIPKeyBlock(ctx, dataStruct);
	            	}
	            	break;
	            }
	            default:{
	            	// Any other tag goes to the configured unknown-field handling, with the secret
	            	// data field name for its messages.
	            	KMIPConfig.getInstance().ignoreUnknownFields(ctx, element, KMIPText.getFieldName("KMIPText.FIELD_SECRET_DATA"));
	            	break;
	            }
            }
        }        

    	// Both required fields are checked only after the loop, so the element order in the struct
    	// does not matter.
    	if(secretDataType == null){
    		throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_SECRET_DATA_TYPE"));
    	}
    	
    	if (keyBlock == null){
    		throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_BLOCK"));	
    	}
    	
	}	
	
	public int getSecretDataType() {
		return secretDataType.getValue();
	}

	public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException {
		// Tag comes from object type 7, with the enumeration written before the key block's own
		// struct.
		KMIPDataStruct kmipStruct = new KMIPDataStruct(getTagFromObjectType(), secretDataType, keyBlock.getKMIPDataTypeObject());
		return kmipStruct;
	}
	
	/*
	 * Returns a string representation of this object.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(com.ibm.tklm.kmip.managedobjects.Messages.getString("KMIPSecretData.1"));
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325510, secretDataType, ""));		
		String strEncoding = sb.toString();
		
		try {
			strEncoding = strEncoding + Utilities.formatKMIPDataTypeObjectOutput(keyBlock.getKMIPDataTypeObject(), 1);
		}
		catch(Exception e) {
			// If encoding the key block throws, its toString is appended instead, followed by a
			// closing brace.
			strEncoding = strEncoding + keyBlock.toString()+ " } ";
		}
		
		return strEncoding;
	};
	
}
