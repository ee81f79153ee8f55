/*
 * Represents a split key managed object (object type 5): the number of parts, this part's
 * identifier, the threshold, a split method enumeration, an optional prime field size and a key
 * block. The value constructors fill the fields through setSplitKeyVariables. The parsing
 * constructors use setSplitKey, which accepts the fields in any order and checks the required ones
 * after reading all elements. Both paths require a prime when the method value is 3, raising
 * IllegalArgumentException on the value path and KMIPException on the parse path.
 * getKMIPDataTypeObject writes the fields back in a fixed order, ending with the key block.
 */
package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPSplitKey extends KMIPKey {

	private static Logger logger = Logger.getLogger(KMIPSplitKey.class.getName());
	protected KMIPDataInteger splitKeyParts;
	protected KMIPDataInteger keyPartIdentifier;
	protected KMIPDataInteger splitKeyThreshold;
	protected KMIPDataEnumeration splitKeyMethod;
	/**
	 * Null unless a prime was given or parsed. It is required only when the split method value is
	 * 3.
	 */
	protected KMIPDataBigInteger primeFieldSize;
	
	/*
	 * Builds a split key (object type 5) from the given values and key block.
	 */
	public KMIPSplitKey(int numberOfSplitKeyParts, int splitKeyPartIdentifier, 
			int splitKeyThreshold, int keySplitMethod, BigInteger prime, KMIPKeyBlock keyBlock) {
		super(5, keyBlock);
		setSplitKeyVariables(numberOfSplitKeyParts, splitKeyPartIdentifier, 
				splitKeyThreshold, keySplitMethod, prime);
	}
	
	/*
	 * Same as above, with a unique identifier.
	 */
	public KMIPSplitKey(String uniqueIdentifier, int numberOfSplitKeyParts, int splitKeyPartIdentifier, 
			int splitKeyThreshold, int keySplitMethod, BigInteger prime, KMIPKeyBlock keyBlock) 
	{
		super(5, uniqueIdentifier, keyBlock);
		setSplitKeyVariables(numberOfSplitKeyParts, splitKeyPartIdentifier, 
				splitKeyThreshold, keySplitMethod, prime);
	}
	
	/**
	 * Each integer is wrapped with its own tag. For example, method 3 with a null prime throws,
	 * while method 1 with a prime still stores that prime.
	 */
	private void setSplitKeyVariables(int numberOfSplitKeyParts, int splitKeyPartIdentifier, 
			int splitKeyThreshold, int keySplitMethod, BigInteger prime)
	{
		splitKeyParts = new KMIPDataInteger(4325515, numberOfSplitKeyParts);
		keyPartIdentifier = new KMIPDataInteger(4325444, splitKeyPartIdentifier);
		this.splitKeyThreshold = new KMIPDataInteger(4325516, splitKeyThreshold);
		splitKeyMethod = new KMIPDataEnumeration(4325514, keySplitMethod);
		/*
		 * If the key split method is prime field size (3) then the prime is required.
		 */
		if(keySplitMethod == 3 && prime == null) {
			throw new IllegalArgumentException(com.ibm.tklm.kmip.managedobjects.Messages.getString("KMIPSplitKey.2"));
		}
		/*
		 * Only set the prime if the "prime" variable is not null.
		 */
		if(prime != null) {
			// The prime is kept for any method, not only method 3.
			primeFieldSize = new KMIPDataBigInteger(4325474, prime);
		}
	}
	
	/*
	 * Used for parsing.
	 */
	public KMIPSplitKey(ParsingContext ctx, KMIPDataStruct kmipStruct) throws KMIPException {
		super(5);
		setSplitKey(ctx, kmipStruct);
	}
	
	/*
	 * Used for parsing, with a unique identifier.
	 */
	public KMIPSplitKey(String uniqueIdentifier, ParsingContext ctx, KMIPDataStruct kmipStruct) throws KMIPException {
		super(5);
		// super(5) takes no identifier, so the inherited field is set directly before parsing.
		this.uniqueIdentifier = uniqueIdentifier;
		setSplitKey(ctx, kmipStruct);
	}
	
	/*
	 * Validates the KMIP struct, then parses its fields.
	 */
	protected void setSplitKey(ParsingContext ctx, KMIPDataStruct kmipStruct) throws KMIPException {
		int structTag = kmipStruct.getTag();
		/*
		 * Validate the tag (4325513: split key)
		 */
		if(structTag != 4325513){
			// A struct whose tag is not 4325513 is rejected before any element is read.
			throw new KMIPException(7, com.ibm.tklm.kmip.managedobjects.Messages.getString("KMIPSplitKey.0"));
		}
		/*
		 * Get data structure
		 */
		ArrayList<KMIPDataTypeObject> data = kmipStruct.getValue();
		/*
		 * Make sure the data array is not null and has structures
		 */
		if(data == null || data.size() == 0){
			throw new KMIPException(7, KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_SPLIT_KEY"));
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
	            case 4325440:{
	            	if(Utilities.writeValue(keyBlock, tag)){
	            		KMIPDataStruct dataStruct = element.getDataStruct(tag);
	            		// The key block is parsed by the base object parser that KMIPConfig
	            		// supplies for this context.
	            		keyBlock = KMIPConfig.getInstance().getBaseObjectParser(ctx).parseKeyBlock(ctx, dataStruct);
	            	}
	            	break;
	            }
	            
	            case 4325515: {
	                if(Utilities.writeValue(splitKeyParts, tag)) {
	                	// Each case assigns only when Utilities.writeValue allows it for the
	                	// field's current value. On the parsing path every field starts null.
	                	splitKeyParts = element.getDataInteger(tag); 
	                }
	            	break;
	            }
	            	
	            case 4325444:{
	            	if(Utilities.writeValue(keyPartIdentifier, tag)) {
	                	keyPartIdentifier = element.getDataInteger(tag); 
	                }
	            	break;
	            }
	            	
	            case 4325516:{
	                if(Utilities.writeValue(splitKeyThreshold, tag)) {
	                	splitKeyThreshold = element.getDataInteger(tag); 
	                }
	                break;
	            }
	            	
		        case 4325514:{
		        	if(Utilities.writeValue(splitKeyMethod, tag)) {
	                	splitKeyMethod = element.getDataEnum(tag); 
	                }
	                break;
		        }
	            	
	            case 4325474:{
	                if(Utilities.writeValue(primeFieldSize, tag)){
	                	primeFieldSize = element.getDataBigInteger(tag);
	                }
	            	break;
	            }
	            	
	            default: {
	            	// Tags outside the six handled here go to the configured unknown-field
	            	// handling.
	            	KMIPConfig.getInstance().ignoreUnknownFields(ctx, element, KMIPText.getFieldName("KMIPText.FIELD_SPLIT_KEY"));
	            	break;
	            }
            }
        }        

    	// Five fields are mandatory, the prime is not. The message lists all five whichever one is
    	// missing.
    	if(keyPartIdentifier == null || splitKeyParts == null || splitKeyThreshold == null
    			|| keyBlock == null || splitKeyMethod == null){
    		throw new KMIPException(7, KMIPText.mustAllBeSpecified("KMIPText.FIELD_SPLIT_KEY_PARTS", "KMIPText.FIELD_KEY_PART_IDENTIFIER", 
    				"KMIPText.FIELD_SPLIT_KEY_THRESHOLD", "KMIPText.FIELD_SPLIT_KEY", "KMIPText.FIELD_KEY_BLOCK"));	
    	}
    	
    	/*
    	 * If the key split method is prime field size (3) then the prime is required.
    	 */
    	if(splitKeyMethod.getValue() == 3 && primeFieldSize == null) {
    		// This check runs after the null checks, so splitKeyMethod is known to be set. A
    		// parsed method of 3 without a prime field size fails here.
    		throw new KMIPException(7, com.ibm.tklm.kmip.managedobjects.Messages.getString("KMIPSplitKey.3"));	
    	}
	}	
	
	public int getSplitKeyParts() {
		return splitKeyParts.getValue();
	}

	public int getKeyPartIdentifier() {
		return keyPartIdentifier.getValue();
	}

	public int getSplitKeyThreshold() {
		return splitKeyThreshold.getValue();
	}

	public int getSplitKeyMethod() {
		return splitKeyMethod.getValue();
	}

	/**
	 * Callers get null when no prime was supplied or parsed, as is allowed for methods other than
	 * 3.
	 */
	public BigInteger getPrimeFieldSize() {
		/*
		 * Only if the "prime" is not null, return the big integer value of 
		 * it. Otherwise, just return null.
		 */
		if(primeFieldSize != null) {
			return primeFieldSize.getBigInteger();
		}
		return null;
	}

	public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException {
		// The write order is parts, identifier, threshold, method, prime and key block. Parsing
		// accepts any order, so a struct written here reads back the same.
		KMIPDataStruct kmipStruct = new KMIPDataStruct(getTagFromObjectType());
		kmipStruct.add(this.splitKeyParts);
		kmipStruct.add(this.keyPartIdentifier);
		kmipStruct.add(this.splitKeyThreshold);
		kmipStruct.add(this.splitKeyMethod);
		kmipStruct.add(primeFieldSize);
		kmipStruct.add(keyBlock.getKMIPDataTypeObject());
		return kmipStruct;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(com.ibm.tklm.kmip.managedobjects.Messages.getString("KMIPSplitKey.1"));
		sb.append(" { ");
		// Only the first entry uses the three-argument form with an empty string, so no separator
		// comes before it, as in the template's toString.
		sb.append(Utilities.getVariableValueAsString(4325515, splitKeyParts, ""));
		sb.append(Utilities.getVariableValueAsString(4325444, keyPartIdentifier));		
		sb.append(Utilities.getVariableValueAsString(4325516, splitKeyThreshold));		
		sb.append(Utilities.getVariableValueAsString(4325514, splitKeyMethod));	
		sb.append(Utilities.getVariableValueAsString(4325474, primeFieldSize));
		
		String strEncoding = sb.toString();
		
		try {
			strEncoding = strEncoding + Utilities.formatKMIPDataTypeObjectOutput(keyBlock.getKMIPDataTypeObject(), 1);
		}
		catch(Exception e) {
			// When encoding the key block throws, its toString is used instead, followed by a
			// closing brace.
			strEncoding = strEncoding + keyBlock.toString()+ " } ";
		}
		
		return strEncoding;
	};
	
}
