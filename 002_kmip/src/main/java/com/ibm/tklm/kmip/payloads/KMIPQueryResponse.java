/*
 * Holds the payload of a Query response: lists of operations, object types and application
 * namespaces, plus an optional vendor identification and an optional server information struct.
 * Build it either from plain Java values, which are wrapped in tagged data objects, or from a
 * range of parsed items. Getters unwrap those objects back into ints and strings.
 * getKMIPDataTypeObjects returns the stored objects in a fixed order for encoding. A field that
 * was never supplied stays null, and every getter returns null in that case rather than an empty
 * value.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPQueryResponse
	extends KMIPResponsePayload{

	protected static Logger logger = Logger.getLogger(KMIPQueryResponse.class.getName()); 
	
	/**
	 * Each list is created only when its first element arrives, so after either constructor a list
	 * is either null or non-empty, never empty.
	 */
	protected ArrayList<KMIPDataEnumeration> operations; //	[0 or More]
	protected ArrayList<KMIPDataEnumeration> objectTypes; // [0 or More]
	protected KMIPDataTextString vendorIdentification; 	//[0 or 1]
	protected KMIPDataStruct serverInformation; //[0 or 1]
	protected ArrayList<KMIPDataTextString> applicationNamespaces; //[0 or More]
	
	
	/**
	 * A null or empty array leaves the matching field null. Each element is wrapped with its own
	 * tag in input order, so operations {1, 24} become two Operation enumerations holding 1 and
	 * then 24.
	 */
	public KMIPQueryResponse(int[] operations,int[] objectTypes,String vendorIdentification,KMIPDataStruct serverInformation,String[] applicationNamespaces)
		throws KMIPException{
		
		super();
		
		if(operations != null && operations.length >0){
			int len = operations.length;
			this.operations = new ArrayList<KMIPDataEnumeration>(len);
			for(int i=0; i < len ; i++){
				KMIPDataEnumeration op = new KMIPDataEnumeration(4325468,operations[i]); // Operation
				this.operations.add(op);
			}
		}
		
		if(objectTypes != null && objectTypes.length >0){
			int len = objectTypes.length;
			this.objectTypes = new ArrayList<KMIPDataEnumeration>(len);
			for(int i=0; i < len ; i++){
				KMIPDataEnumeration objType = new KMIPDataEnumeration(4325463,objectTypes[i]); // Object Type
				this.objectTypes.add(objType);
			}
		}
		
		if(vendorIdentification != null){
			this.vendorIdentification = new KMIPDataTextString(4325533,vendorIdentification); // Vendor Identification
		}
		
		if(serverInformation != null){
			this.serverInformation = serverInformation; 
			// Server Information must carry its own tag; correct it if not
			if(4325512 != this.serverInformation.getTag()){
				// The wrong tag is logged in hex before it is replaced. The struct is stored by
				// reference, so setTag also changes the caller's object.
				logger.error(MessageFormat.format(Messages.getString("KMIPQueryResponse.0"),Utilities.intToHex(this.serverInformation.getTag()))); //$NON-NLS-1$
				this.serverInformation.setTag(4325512);
			}
		}
		
		// Each namespace string is wrapped separately. Null elements of the array are passed to
		// KMIPDataTextString as they are.
		if(applicationNamespaces != null && applicationNamespaces.length>0){
			int len = applicationNamespaces.length;
			
			this.applicationNamespaces = new ArrayList<KMIPDataTextString>(len);
			
			for(int i=0; i < len; i++){
				KMIPDataTextString appNameSpace = new KMIPDataTextString(4325379,applicationNamespaces[i]); // Application Namespace
				this.applicationNamespaces.add(appNameSpace);
			}
		}

		
	}
	
	/**
	 * Reads the items at indexes start up to end - 1 of attrs. start is a local copy, so the
	 * caller's index is not moved. Null entries are logged and skipped. Repeated list tags append
	 * in the order they arrive. The two single-valued tags are assigned only when writeValue
	 * returns true, and any other tag goes to handleUnrecognized.
	 */
	public KMIPQueryResponse(ParsingContext pc,ArrayList<KMIPDataTypeObject> attrs, int start, int end)
		throws KMIPException {
		super();
		
		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), isRequest()));
	
	    while (start < end){
	        KMIPDataTypeObject attr = (KMIPDataTypeObject)attrs.get(start++);
	        if(attr == null){ 
	        	logger.debug(KMIPText.getParsedObjectIsNullText());
	            continue;
	        }
	        int tag = attr.getTag();
	        switch (tag){
		        case 4325468: // Operation
		        	if(null == this.operations){
		        		this.operations = new ArrayList<KMIPDataEnumeration>();		
					}
		        	this.operations.add(attr.getDataEnum(tag));
					break;
		        case 4325463: // Object Type
		        	if(null == this.objectTypes){
		        		this.objectTypes = new ArrayList<KMIPDataEnumeration>();		
					}
		        	this.objectTypes.add(attr.getDataEnum(tag));
					break;
		        case 4325533: // Vendor Identification
					// writeValue is given the current field. When it returns false, this item is
					// dropped and the earlier value is kept.
					if(!writeValue(vendorIdentification,tag )){ break; }				
					vendorIdentification = attr.getDataTextString(tag);
					break;
		        case 4325512: // Server Information
		        	if(!writeValue(serverInformation,tag )){ break; }				
		        	serverInformation = attr.getDataStruct(tag);
					break;
		        case 4325379: // Application Namespace
		        	if(null == this.applicationNamespaces){
		        		this.applicationNamespaces = new ArrayList<KMIPDataTextString>();		
					}
		        	this.applicationNamespaces.add(attr.getDataTextString(tag));
					break;
		        default:
		        	handleUnrecognized(pc,attr);
		        	
		    }//End of Switch
	    }//End of While	
	}
	

	
	/**
	 * Returns null, not a zero-length array, when no operations are held. Otherwise it returns
	 * each enumeration's value in stored order.
	 */
	public int[] getOperations() {
		int[] ret = null;
		
		if(operations == null || operations.size() == 0)
			return ret;
		
		int size = operations.size();
		ret = new int[size];

		for(int i=0; i < ret.length; i++)
			ret[i] = operations.get(i).getValue();
		
		return ret;
	}

	/**
	 * Behaves like getOperations: null when empty, otherwise the values in order.
	 */
	public int[] getObjectTypes() {
		int[] ret = null;
		
		if(objectTypes == null || objectTypes.size() == 0)
			return ret;
		
		int size = objectTypes.size();
		ret = new int[size];

		for(int i=0; i < ret.length; i++)
			ret[i] = objectTypes.get(i).getValue();
		
		return ret;
	}

	public String getVendorIdentification() {
		String vendorIdent = null;
		if(null == vendorIdentification ){
			return vendorIdent;
		}
		
		return vendorIdentification.getValue();
	}

	/**
	 * Returns null when no namespaces are held, otherwise each text value in the order added.
	 */
	public String[] getApplicationNamespaces() {
		String[] ret = null;
		
		if(applicationNamespaces == null || applicationNamespaces.size() == 0)
			return ret;
		
		int size = applicationNamespaces.size();
		ret = new String[size];

		for(int i=0; i < ret.length; i++)
			ret[i] = applicationNamespaces.get(i).getValue();
		
		return ret;
	}

	/**
	 * Returns the stored struct itself, so changes made by the caller show up in later encoding.
	 */
	public KMIPDataStruct getServerInformation() {
		return serverInformation;
	}

	@Override
	public int getOperation() {
		return 24; // Query
	}
	
	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException{
	
		ArrayList<KMIPDataTypeObject> items = new ArrayList<KMIPDataTypeObject>();
		if(null != operations && operations.size() > 0 ){
			int len = operations.size();
			for(int i=0; i < len; i++){
				items.add(operations.get(i));
			}
		}
		
		if(null != objectTypes && objectTypes.size() > 0){
			int len = objectTypes.size();
			for(int i=0; i < len; i++){
				items.add(objectTypes.get(i));
			}
		}

		if(vendorIdentification != null){
			items.add(vendorIdentification);
		}

		if(serverInformation != null){
			items.add(serverInformation);
		}

		if(applicationNamespaces != null && applicationNamespaces.size() > 0){
			int len = applicationNamespaces.size();
			for(int i=0; i < len; i++){
				items.add(applicationNamespaces.get(i));
			}
		}
		
		
		return items;
		
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPQueryResponse"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		if(operations != null && operations.size() > 0){
			int len = operations.size();
			for(int i=0; i < len; i++){
				sb.append(Utilities.getVariableValueAsString(4325468, operations.get(i)));
			}
		}
		if(objectTypes != null && objectTypes.size() > 0){
			int len = objectTypes.size();
			for(int i=0; i < len; i++){
				sb.append(Utilities.getVariableValueAsString(4325463, objectTypes.get(i)));
			}
		}
		
		if(vendorIdentification != null){
			sb.append(Utilities.getVariableValueAsString(4325533, vendorIdentification));
		}
		
		if(applicationNamespaces != null && applicationNamespaces.size() > 0){
			int len = applicationNamespaces.size();
			for(int i=0; i < len; i++){
				sb.append(Utilities.getVariableValueAsString(4325379, applicationNamespaces.get(i)));
			}
		}

		sb.append(" } "); //$NON-NLS-1$
		
		return sb.toString();
	}
	
	
}
