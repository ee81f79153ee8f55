/*
 * Holds the request payload for operation 4: a unique identifier, an interval offset and an
 * optional template attribute. The value constructor wraps caller arguments into tagged data
 * objects, and the parsing constructor reads them back by tag from a range of parsed children. No
 * field is mandatory. checkParsed validates template attributes only when a template is present.
 * getKMIPDataTypeObjects emits the identifier, offset and template in that order.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPRekeyRequest extends KMIPRequestPayload {
	private static Logger logger = Logger.getLogger(KMIPRekeyRequest.class.getName());
	private KMIPDataTextString uniqueIdentifier;
	/**
	 * Stored as an interval data object; getOffset unwraps it to an Integer, or null when absent.
	 */
	private KMIPDataInterval offset;
	private KMIPTemplateAttribute templateAttribute;
	
	/**
	 * Any argument may be null; a null uid or offset simply leaves that field unset, and no child
	 * is encoded for it.
	 */
	public KMIPRekeyRequest(String uid,Integer offset,Name[] tNames,KMIPAttribute[] attributes) {
		super();
		if (uid != null){
			this.uniqueIdentifier = new KMIPDataTextString(4325524,uid);
		}
		if (offset != null){
			this.offset = new KMIPDataInterval(4325464, offset);
		}
		// Unlike the register request, no template attribute is created when tNames and attributes
		// are both null, so getTemplateNames and getAttributes then return null.
		if (tNames != null || attributes != null){
			this.templateAttribute = new KMIPTemplateAttribute(4325521,tNames,attributes);
		}
	}

	@SuppressWarnings("unchecked")
	public KMIPRekeyRequest(ParsingContext context,ArrayList<KMIPDataTypeObject> children,int start,int end)throws KMIPException{
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// Walks children from start up to end, excluding end. The index advances inside get, so a
		// null child is skipped without repeating.
		for (int i = start; i < end;) {
			KMIPDataTypeObject child = children.get(i++);
			if (child == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = child.getTag();
			switch (tag) {
			case 4325524:
				if (writeValue(this.uniqueIdentifier,tag))
					this.uniqueIdentifier = child.getDataTextString(tag);
				break;
			case 4325464:
				// The offset is read as an interval; as in the other cases, the assignment depends
				// on writeValue for the current field.
				if (writeValue(this.offset,tag))
					this.offset = child.getDataInterval(tag);
				break;
			case 4325521:
				if (writeValue(this.templateAttribute,tag))
				this.templateAttribute = new KMIPTemplateAttribute(context,child.getDataStruct(tag));
				break;
			default:
				handleUnrecognized(context,child);
				break;
			}
		}
	}

	/**
	 * A payload with no identifier, offset or template passes. With a template present, its
	 * attributes are checked for operation 4 as a request.
	 */
	public void checkParsed() throws KMIPException {
		if (this.templateAttribute != null){
			KMIPAttribute[] attributes = this.templateAttribute.getAttributes();
			Utilities.checkAttributes(getOperation(),isRequest(),attributes);
		}
	}

	/**
	 * @return the uniqueIdentifier
	 */
	public String getUniqueIdentifier() {
		return this.uniqueIdentifier == null ? null : this.uniqueIdentifier.getValue();
	}

	/**
	 * @return the offset
	 */
	public Integer getOffset() {
		return this.offset == null ? null : this.offset.getValue();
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

	@SuppressWarnings("unchecked")
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		// With all fields absent the list is empty; otherwise the order is identifier, offset,
		// template.
		ArrayList childs = new ArrayList();
		if (uniqueIdentifier != null){
			childs.add(uniqueIdentifier);
		}
		if (this.offset != null){
			childs.add(this.offset);
		}
		if (this.templateAttribute != null){
			childs.add(this.templateAttribute.getKMIPDataTypeObject());
		}
		return childs;
	}

	public int getOperation() {
		return 4;
	}
	
	public String toOnelineString(){
		final StringBuilder sb = new StringBuilder();
		sb.append("KMIPRekeyRequest").append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325524,this.uniqueIdentifier,"")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325464,this.offset)); 
		if (this.templateAttribute != null){
			// Unlike the rekey response, the template is rendered through Utilities with its tag
			// rather than through its own toOnelineString.
			sb.append(Utilities.getVariableValueAsString(4325521, templateAttribute.getKMIPDataTypeObject())); 	
		}
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}	
}
