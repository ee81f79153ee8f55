/*
 * Models a put request payload: a target identifier, a put function enumeration, an optional
 * replaced identifier, one managed object and optional attributes. The first constructor wraps
 * caller values into tagged objects. The second walks a slice of parsed objects, collecting
 * attributes in arrival order and keeping the managed object's raw structure until the loop ends.
 * checkParsed enforces which fields must be present, and getKMIPDataTypeObjects emits them in a
 * fixed order: identifier, function, replaced identifier, managed object, then attributes.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPPutRequest extends KMIPRequestPayload {
    
    private static Logger logger = Logger.getLogger(KMIPPutRequest.class.getName());

	private KMIPDataTextString uniqueIdentifierObject;

	private KMIPDataEnumeration putFunction;

	private KMIPDataTextString replacedUniqueIdentifier;

	/**
	 * Set by the builder constructor, which refuses null, or by the parser only when an
	 * object-type tag was seen together with its structure.
	 */
	private KMIPManagedObject managedObject = null;

	private ArrayList<KMIPAttribute> attributes = null;

	protected Integer managedObjectType;

	public KMIPPutRequest(String uniqueIdentifier, Integer putFunction, String replacedUniqueIdentifier, KMIPManagedObject managedObject, KMIPAttribute[] attributes) {
		super();
		
		if (uniqueIdentifier != null) 
			this.uniqueIdentifierObject = new KMIPDataTextString(4325524, uniqueIdentifier);

		// The managed object is the only argument that must not be null; any other null argument
		// just leaves its field null.
		if (managedObject == null)
			throw new IllegalArgumentException("Object to put is null");
		
		if (putFunction != null)
			this.putFunction = new KMIPDataEnumeration(4325488, putFunction);
		
		if (replacedUniqueIdentifier != null)
			this.replacedUniqueIdentifier = new KMIPDataTextString(4325494, replacedUniqueIdentifier);

		this.managedObject = managedObject;
		
		// Null entries are dropped, and a null or empty array keeps attributes null, so
		// getAttributes returns null in both cases.
		if (attributes != null && attributes.length > 0) { 
			this.attributes = new ArrayList<KMIPAttribute>(attributes.length);			
			for (int i = 0; i < attributes.length; i++) {
				if (attributes[i] != null) 
					this.attributes.add(attributes[i]);				
			}
		}
	}
	
	public KMIPPutRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int start, int end) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		
		// Raw structure of the managed object, held until the whole slice has been read.
		KMIPDataStruct mo = null;

		KMIPAttributeParser parser = null;

		while (start < end) {
			KMIPDataTypeObject o = objects.get(start++);
			
			if (o == null)
			    logger.debug(KMIPText.getParsedObjectIsNullText());
			else {
				int tag = o.getTag();
				
				switch (tag) {
				case 4325384:
					// The list and the attribute parser are created together on the first
					// attribute, and later attributes reuse that parser.
					if (attributes == null) {
						attributes = new ArrayList<KMIPAttribute>();	
						parser = KMIPConfig.getInstance().getAttributeParser(context);
					}
					KMIPAttribute newAttr = parser.parseAttribute(context, o.getDataStruct(tag));
					attributes.add(newAttr);
					break;
				// Whenever writeValue accepts one of these tags, the object type and the raw
				// structure are set together from that same tag, so the stored type always matches
				// the stored structure.
				case 4325395:
				case 4325467:
				case 4325476:
				case 4325485:
				case 4325509:
				case 4325513:
				case 4325519:
				case 4325520: 
					if (super.writeValue(mo, tag)) {
						managedObjectType = Utilities.getObjectTypeFromTag(tag);
						mo = o.getDataStruct(tag);
					}
					break;
				case 4325488:
					if (super.writeValue(this.putFunction, tag))
						this.putFunction = o.getDataEnum(tag);
					break;

				case 4325494:
					if (super.writeValue(this.replacedUniqueIdentifier, tag)) 
						this.replacedUniqueIdentifier = o.getDataTextString(tag);
					break;
				case 4325524:
					if (super.writeValue(this.uniqueIdentifierObject, tag))
						this.uniqueIdentifierObject = o.getDataTextString(tag);
					break;
				default:
					handleUnrecognized(context, o);
				}
			}
		}
		
		// The managed object is parsed last, once its unique identifier is known
		if (managedObjectType != null && mo != null) {
			 this.managedObject = KMIPConfig.getInstance().getManagedObjectParser(context).parseManagedObject(context, 
					 	this.managedObjectType, 
						(this.uniqueIdentifierObject == null) ? null : this.uniqueIdentifierObject.getValue(), 
							mo);		
		}
		
	}

	
	/**
	 * Checks fields in a fixed order and throws code 7 on the first missing one; after that, each
	 * attribute is checked against this operation and direction.
	 */
	@Override
	public void checkParsed() throws KMIPException {
		
		if (uniqueIdentifierObject == null)
			throw new KMIPException(7, "Unique Identifier of object not specified");

		if (putFunction == null)
			throw new KMIPException(7, "Put Function not specified");

		// A put function of value 2 also needs a replaced unique identifier.
		if (putFunction.getValue() == 2 && replacedUniqueIdentifier == null)
			throw new KMIPException(7, "Replaced Unique Identifier not specified");			
		
		if (managedObject == null)
			throw new KMIPException(7, "KMIP Managed Cryptographic Object not specified");

		if (attributes != null)
			for (int i = 0; i < attributes.size(); i++) {
	    		Utilities.checkAttributes(getOperation(), isRequest(), attributes.get(i));
	    	}
	}
	
	public String getUniqueIdentifier() {
		return (uniqueIdentifierObject == null) ? null : uniqueIdentifierObject.getValue();
	}
	
	public Integer getPutFunction() {
		return (putFunction == null) ? null : putFunction.getValue();
	}
	
	public String getReplacedUniqueIdentifier() {
		return (replacedUniqueIdentifier == null) ? null : replacedUniqueIdentifier.getValue();
	}
	
	public KMIPManagedObject getManagedObject() throws KMIPException {
		
		return this.managedObject;
	}


	/**
	 * Copies the list into a new array; a missing or empty list gives null, never an empty array.
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
	
		if (this.attributes == null || this.attributes.size() == 0)
			return null;

		KMIPAttribute[] a = new KMIPAttribute[this.attributes.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = this.attributes.get(i);
		}
	
		return a;
	}
		

	/**
	 * Optional fields that are absent are left out, and each attribute adds its attribute
	 * structure after the managed object.
	 */
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>();
		
		if (uniqueIdentifierObject != null) 
			a.add(uniqueIdentifierObject);
		if (putFunction != null)
			a.add(putFunction);
		if (replacedUniqueIdentifier != null)
			a.add(replacedUniqueIdentifier);
		a.add(managedObject.getKMIPDataTypeObject());
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				a.add(attributes.get(i).getAttributeStruct());
			}
		}
		
		return a;
	}

	@Override
	public int getOperation() {
		return 28;
	}

	/**
	 * If rendering the managed object fails, the error is logged and a fixed placeholder is
	 * appended, so a line is still returned.
	 */
	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPPutRequest");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(Messages.getString("KMIPPutRequest.6"), uniqueIdentifierObject, ""));
		sb.append(Utilities.getVariableValueAsString(Messages.getString("KMIPPutRequest.8"), putFunction));
		if (replacedUniqueIdentifier != null)
			sb.append(Utilities.getVariableValueAsString(Messages.getString("KMIPPutRequest.9"), replacedUniqueIdentifier));
		sb.append(Utilities.getVariableValueAsString(Messages.getString("KMIPPutRequest.10"), uniqueIdentifierObject));
		if (managedObject != null) {
			try {
				sb.append(Utilities.getVariableValueAsString(managedObject.getTagFromObjectType(), managedObject.getKMIPDataTypeObject()));				
			}
			catch (KMIPException e) {
				logger.error(MessageFormat.format("Error: {0}", e.getMessage()));
				sb.append("{ Error getting String representation of Managed Object }");
			}
		}
		if (attributes != null) {
			int s = attributes.size();
			for (int i = 0; i < s; i++)
				sb.append(Utilities.getVariableValueAsString(4325384, attributes.get(i).getAttributeStruct()));			
		}
		sb.append(" } ");	
		return sb.toString();
	}


}
