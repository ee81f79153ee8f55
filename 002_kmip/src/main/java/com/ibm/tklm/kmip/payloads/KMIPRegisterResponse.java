/*
 * Carries the response payload for operation 3: a unique identifier plus optional attributes
 * wrapped in a template attribute. Values enter either from the caller through the first
 * constructor or from parsed tagged children through the second. The second constructor sorts
 * children by tag and hands any other tag to handleUnrecognized. checkParsed requires only the
 * identifier, and getKMIPDataTypeObjects emits the identifier, then the template attribute, for
 * encoding.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPRegisterResponse extends KMIPResponsePayload {
	private static Logger logger = Logger.getLogger(KMIPRegisterResponse.class.getName());
	private KMIPDataTextString uniqueIdentifier;
	private KMIPTemplateAttribute templateAttribute;

	/**
	 * A null or empty attrs list leaves templateAttribute null, so getAttributes returns null and
	 * no template child is encoded. A null uid leaves the identifier unset, which checkParsed
	 * later rejects.
	 */
	public KMIPRegisterResponse(String uid,ArrayList<KMIPAttribute> attrs)throws KMIPException {
		super();
		if (uid != null){
			uniqueIdentifier = new KMIPDataTextString(4325524, uid);
		}
		if(attrs != null && attrs.size()>0){
			this.templateAttribute = new KMIPTemplateAttribute(4325521,null,attrs);
		}
	}

	@SuppressWarnings("unchecked")
	public KMIPRegisterResponse(ParsingContext context,ArrayList<KMIPDataTypeObject> children,int start,int end)throws KMIPException{
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// Iterates the half-open range from start to end; null entries are logged and skipped.
		for (int i = start; i < end;) {
			KMIPDataTypeObject child = children.get(i++);
			if (child == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = child.getTag();
			switch (tag) {
			case 4325524:
				// The assignment is gated by writeValue on the current field, so a repeated tag is
				// handled by that inherited rule rather than here.
				if (writeValue(this.uniqueIdentifier,tag))
				this.uniqueIdentifier = child.getDataTextString(tag);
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
	 * Only the unique identifier is required; the template attribute is optional and its
	 * attributes are not checked here.
	 */
	public void checkParsed() throws KMIPException {
		//mandatory
		if(this.uniqueIdentifier == null)
		{
			throw new KMIPException(7,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
		}
	}

	/**
	 * @return the uniqueIdentifier
	 */
	public String getUniqueIdentifier() {
		return this.uniqueIdentifier == null ? null : this.uniqueIdentifier.getValue();
	}

	/**
	 * @return the caller must be aware of the actual types of the attributes valid for the templateAttribute 
	 * @throws KMIPException 
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
		return this.templateAttribute == null ? null : this.templateAttribute.getAttributes();
	}


	@SuppressWarnings("unchecked")
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		// Absent fields are skipped, so a response with only an identifier yields a one-element
		// list.
		ArrayList childs = new ArrayList();
		if (uniqueIdentifier != null){
			childs.add(uniqueIdentifier);
		}
		if (this.templateAttribute != null){
			childs.add(this.templateAttribute.getKMIPDataTypeObject());
		}
		return childs;
	}
	public int getOperation() {
		return 3;
	}

	@Override
	public String toOnelineString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("KMIPRegisterResponse").append(" { "); //$NON-NLS-1$
		// Called even when the identifier is null; how that case is rendered is left to Utilities.
		sb.append(Utilities.getVariableValueAsString(4325524,this.uniqueIdentifier)); 
		if (this.templateAttribute != null){
			sb.append(this.templateAttribute.toOnelineString());
		}
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}	
}
