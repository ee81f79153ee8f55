/*
 * Carries the result of a Get operation: an object type, a unique identifier and one managed
 * object, built either directly by a caller or from a flat run of parsed data type objects.
 * Parsing collects the object type, the identifier and a single managed-object structure in any
 * order. Only after the whole range has been read are they handed to the configured managed object
 * parser. checkParsed must then be called to enforce that all three parts are present and that the
 * structure's tag agrees with the object type. getKMIPDataTypeObjects and toOnelineString emit the
 * same three parts in the same order.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPGetResponse extends KMIPResponsePayload {

	private static Logger logger = Logger.getLogger(KMIPGetResponse.class
			.getName());

	private KMIPDataEnumeration objectType;
	private KMIPManagedObject managedObject;
	private KMIPDataTextString uniqueIdentifier;

	//Need this value to check that the managedObject type specified by objectType
	//  matches the Managed Object in KMIPGetResponse.  We cannot not just check if objectType != null
	//  and managedObject != null.
	protected Integer managedObjectTag;

	/**
	 * Builds a response for sending; the identifier and managed object are required, while the
	 * object type is optional. A null object type leaves that field null, so getObjectType returns
	 * null and checkParsed would reject the payload.
	 */
	public KMIPGetResponse(Integer objectType, String uniqueIdentifier, KMIPManagedObject managedObject) throws KMIPException {

		if (uniqueIdentifier == null) {
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
		if (managedObject == null) {
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE"));
		}
		// 4325524 = Unique Identifier tag
		this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		this.managedObject = managedObject;
		if (objectType != null) {
			// 4325463 = Object Type tag
			this.objectType = new KMIPDataEnumeration(4325463, objectType);
		}
	}

	/**
	 * Reads entries from index next up to but not including last; null entries are logged and
	 * skipped, and tags outside the handled set go to handleUnrecognized.
	 */
	public KMIPGetResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> dtos, int next, int last) throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		KMIPDataStruct struct = null;
		
		while (next < last) {
			KMIPDataTypeObject dto = dtos.get(next++);
			
			if (dto == null){
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			
			int tag = dto.getTag();
			
			switch (tag) {
			case 4325463:
				// Each scalar field is assigned only when writeValue, given the field's current
				// value, returns true.
				if(writeValue(objectType, tag)){
					objectType = dto.getDataEnum(tag);
				}
				break;
			case 4325524:
				if(writeValue(uniqueIdentifier, tag)){
					uniqueIdentifier = dto.getDataTextString(tag);
				}
				break;
			// managed object structure tags
			case 4325395:
			case 4325467:
			case 4325476:
			case 4325485:
			case 4325509:
			case 4325513:
			case 4325519:
			case 4325520:
				// All eight structure tags share the single struct slot, and writeValue is
				// consulted with a message key instead of the tag. On success the tag is
				// remembered in managedObjectTag so that checkParsed can compare it with the
				// object type.
				if(writeValue(struct, Messages
						.getString("KMIPGetResponse.0"))){ //$NON-NLS-1$
					managedObjectTag = tag;
					struct = dto.getDataStruct(tag);
				}
				break;
			default:
				handleUnrecognized(context, dto);
			}
		}
		// The managed object is built after the loop because the object type may come after the
		// structure. If either part is missing, managedObject stays null and checkParsed reports
		// it. A missing identifier is passed on as null rather than stopping the parse.
		if(objectType != null && struct != null){
			managedObject = KMIPConfig.getInstance()
					.getManagedObjectParser(context)
					.parseManagedObject(context, objectType
					.getValue(), (uniqueIdentifier == null ? null : uniqueIdentifier.getValue()), struct);			
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Checks run in the order object type, identifier, managed object, then tag match, so the
		// first failing check decides which error is raised.
		if(objectType == null){
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE"));
		}
		if(uniqueIdentifier == null){
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
		if(managedObject == null){
			throw new KMIPException(7,
					Messages.getString("KMIPGetResponse.1")); //$NON-NLS-1$
		}
		//if the tag does not match the object type, we have a problem
		if(managedObjectTag != null && !Utilities.checkCryptographicObjectType(objectType.getValue(), managedObjectTag)){
			// Reached only for parsed responses, because managedObjectTag is set only by the
			// parsing constructor; responses built directly skip this type check.
			throw new KMIPException(7,
					Messages.getString("KMIPGetResponse.2")); //$NON-NLS-1$
		}		
	}
	public Integer getObjectType(){
		if(objectType == null){
			return null;
		}
		return objectType.getValue();
	}
	
	public String getUniqueIdentifier(){
		if(uniqueIdentifier == null){
			return null;
		}
		return uniqueIdentifier.getValue();
	}
	
	public KMIPManagedObject getManagedObject(){
		return managedObject;
	}
	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException{
		// Output order is object type, identifier, then the managed object's own structure; any
		// absent part is left out.
		ArrayList<KMIPDataTypeObject> ret = new ArrayList<KMIPDataTypeObject>();
		if(objectType != null){
			ret.add(objectType);
		}
		if(uniqueIdentifier != null){
			ret.add(uniqueIdentifier);
		}
		if(managedObject != null){
			ret.add(managedObject.getKMIPDataTypeObject());
		}
		return ret;
	}
	
	@Override
	public int getOperation() {
		return 10;
	}
	
	@Override
	public String toOnelineString(){
		StringBuilder ws = new StringBuilder();
		ws.append(KMIPGetResponse.class.getSimpleName());
		ws.append(" { ");
		ws.append(Utilities.getVariableValueAsString(4325463,
				objectType, ""));
		ws.append(Utilities.getVariableValueAsString(4325524,
				uniqueIdentifier));
		// A KMIPException while reading the managed object is logged and replaced by placeholder
		// text, so the one-line summary is still returned whole.
		try {
			if (managedObject != null) {
				ws.append(Utilities.getVariableValueAsString(managedObject.getTagFromObjectType(),managedObject.getKMIPDataTypeObject()));
			}
		} catch (KMIPException e) {
			logger.error(MessageFormat.format("Error: {0}", e.getMessage())); //$NON-NLS-1$
			ws.append("{ Error getting String representation of Managed Object }");
		}
		ws.append(" } ");
		return ws.toString();		
	}

}
