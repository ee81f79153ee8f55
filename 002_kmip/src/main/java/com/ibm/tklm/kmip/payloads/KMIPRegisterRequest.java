/*
 * Holds the request payload for operation 3 and moves it between typed fields and a list of tagged
 * data objects. One constructor builds the payload from caller values. The other reads a run of
 * parsed children and sorts them by tag into the object type, the template attribute and a raw
 * managed-object structure. It then turns that structure into a managed object through the
 * configured parser. checkParsed validates the fields once parsing is done, and
 * getKMIPDataTypeObjects rebuilds the child list for encoding.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPRegisterRequest extends KMIPRequestPayload {
	private static Logger logger = Logger.getLogger(KMIPRegisterRequest.class.getName());
	/**
	 * Null when not supplied; getObjectType then returns null and checkParsed rejects the payload.
	 */
	private KMIPDataEnumeration objectType;
	private KMIPTemplateAttribute templateAttribute;
	/**
	 * Set directly by the value constructor. The parsing constructor sets it only when both a
	 * managed-object structure and an object type were read.
	 */
	private KMIPManagedObject managedObject = null;
	
	/**
	 * oType may be null, which leaves objectType unset. A template attribute is created even when
	 * tNames and attributes are both null, so getTemplateNames and getAttributes delegate to it
	 * instead of returning null here.
	 */
	public KMIPRegisterRequest(Integer oType,Name[] tNames,KMIPAttribute[] attributes,KMIPManagedObject mObject) {
		super();
		if (oType != null){
			objectType = new KMIPDataEnumeration(4325463, oType);
		}
		this.templateAttribute = new KMIPTemplateAttribute(4325521,tNames,attributes);
		this.managedObject = mObject;
	}

	@SuppressWarnings("unchecked")
	public KMIPRegisterRequest(ParsingContext context,ArrayList<KMIPDataTypeObject> children,int start,int end)throws KMIPException{
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// Receives the structure for any of the managed-object tags listed below, subject to
		// writeValue. Being one variable, it keeps at most one structure and stays null if none
		// appears.
		KMIPDataStruct managedObjectStruct = null;
		// Walks children from start up to but not including end. The index is advanced inside get,
		// so continue after a null child still moves on.
		for (int i = start; i < end;) {
			KMIPDataTypeObject child = children.get(i++);
			if (child == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = child.getTag();
			switch (tag) {
			case 4325463:
				// The assignment runs only when writeValue returns true for the current field and
				// tag, so writeValue governs what happens when a tag repeats.
				if (writeValue(this.objectType,tag))
				this.objectType = child.getDataEnum(tag);
				break;
			case 4325521:
				if (writeValue(this.templateAttribute,tag))
				this.templateAttribute = new KMIPTemplateAttribute(context,child.getDataStruct(tag));
				break;
			// managed object tags
			case 4325395:
			case 4325467:
			case 4325476:
			case 4325485:
			case 4325509:
			case 4325513:
			case 4325519:
			case 4325520:
				if (writeValue(managedObjectStruct,Messages.getString("KMIPRegisterRequest.5"))) //$NON-NLS-1$
				managedObjectStruct = child.getDataStruct(tag);
				break;
			default:
				// Tags not listed are passed to handleUnrecognized together with the context
				// rather than stored.
				handleUnrecognized(context,child);
				break;
			}
		}
		//The managed object is built after the loop because it needs the object type
		if ( managedObjectStruct != null && this.objectType != null) {
			// The parser comes from the KMIPConfig singleton for this context. It receives the
			// object type value, a null third argument and the raw structure.
			this.managedObject = KMIPConfig.getInstance().getManagedObjectParser(context).parseManagedObject(
					context,this.objectType.getValue(),null,managedObjectStruct);
		}
	}

	/**
	 * Checks run in a fixed order, so the first failing rule decides the error. For example, a
	 * payload with neither template attribute nor managed object gets IllegalArgumentException,
	 * not KMIPException code 7. The attributes are then checked for operation 3 as a request, and
	 * the managed object validates itself last.
	 */
	public void checkParsed() throws KMIPException {
		if(this.templateAttribute == null && this.managedObject == null)
		{
			throw new IllegalArgumentException(Messages.getString("KMIPRegisterRequest.0")); //$NON-NLS-1$
		}
		if(this.templateAttribute == null)
		{
			throw new KMIPException(7,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_TEMPLATE_ATTRIBUTE"));
		}
		if(this.objectType == null)
		{
			throw new KMIPException(7,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE"));
		}
		KMIPAttribute[] attributes = this.templateAttribute.getAttributes();
		// Reached only with a template attribute and an object type present. Throws when the
		// template holds neither names nor attributes and there is no managed object.
		if(this.templateAttribute.getTemplateNames() == null && attributes == null && this.managedObject == null)
			{
				throw new KMIPException(7,Messages.getString("KMIPRegisterRequest.7")); //$NON-NLS-1$
			}
		Utilities.checkAttributes(getOperation(),isRequest(),attributes);
		if (this.managedObject != null) { 
			this.managedObject.checkParsed();
		}
	}

	/**
	 * @return the objectType
	 */
	public Integer getObjectType() {
		return this.objectType == null ? null : this.objectType.getValue();
	}

	/**
	 * @return the templateName
	 * @throws KMIPException 
	 */
	public Name[] getTemplateNames() throws KMIPException {
		return this.templateAttribute == null ? null : this.templateAttribute.getTemplateNames();
	}

	/**
	 * @return the caller must be aware of the actual types of the attributes valid for the templateAttribute 
	 * @throws KMIPException 
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
		return this.templateAttribute == null ? null : this.templateAttribute.getAttributes();
	}

		/**
	 * @return the managed Object
	 * @throws KMIPException 
	 */
	public KMIPManagedObject getManagedObject() throws KMIPException {
		return this.managedObject;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		// Children are added in object type, template attribute, managed object order, and absent
		// fields are skipped; with all three absent the list is empty.
		ArrayList childs = new ArrayList();

		if (objectType != null){
			childs.add(objectType);
		}
		if (this.templateAttribute != null){
			childs.add(this.templateAttribute.getKMIPDataTypeObject());
		}
		if (this.managedObject != null)
		{
			childs.add(this.managedObject.getKMIPDataTypeObject());
		}
		return childs;
	}

	public int getOperation() {
		return 3;
	}
	
	public String toOnelineString(){
		final StringBuilder sb = new StringBuilder();
		sb.append("KMIPRegisterRequest").append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325463,this.objectType,"")); //$NON-NLS-1$
		if (this.templateAttribute != null){
			sb.append(this.templateAttribute.toOnelineString());
		}
		if (this.managedObject != null){
			// A KMIPException while rendering the managed object is logged and replaced by a
			// placeholder text, so a failure there still yields a one-line string.
			try {
				Integer tag = this.managedObject.getTagFromObjectType();
				sb.append(Utilities.getVariableValueAsString(tag, this.managedObject.getKMIPDataTypeObject())); 
			} catch (KMIPException e) {				
				logger.error(MessageFormat.format("Error: {0}", e.getMessage()));
				sb.append("{ Error getting String representation of Managed Object }");
			}			
		}
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}	
}
