/*
 * Carries the payload of a Recertify request: a unique identifier, a certificate request type, the
 * certificate request bytes, an offset interval and an optional template-attribute that groups
 * names and attributes. Build it from Java values or parse it from a range of items. After
 * parsing, checkParsed enforces the required fields and validates the template attributes against
 * this operation. getKMIPDataTypeObjects returns the present fields in a fixed order for encoding.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;
	
public	class KMIPRecertifyRequest
		extends KMIPRequestPayload{

	private static Logger logger = Logger.getLogger(KMIPRecertifyRequest.class.getName());
	
	/**
	 * Each field stays null while its value is absent. The getters turn that null into a null
	 * return.
	 */
	private KMIPDataTextString uniqueIdentifier;
	private KMIPDataEnumeration certificateRequestType;
	private KMIPDataOctetString certificateRequest;
	private KMIPDataInterval offset;
	protected KMIPTemplateAttribute templateAttribute;	//[0 or 1]
	
	
	
	/**
	 * Each non-null argument is wrapped with its own tag, and a null argument leaves its field
	 * null. A template-attribute is created when at least one of names and attributes is non-null,
	 * so the other may reach KMIPTemplateAttribute as null.
	 */
	public KMIPRecertifyRequest(String uniqueIdentifier,Integer certificateRequestType,byte[] certificateRequest,Integer offset,Name[] names, KMIPAttribute[] attributes) {
		
		super();
		
		if(uniqueIdentifier != null){
			this.uniqueIdentifier = new KMIPDataTextString(4325524,uniqueIdentifier); // Unique Identifier
		}
		
		if(certificateRequest != null){
			this.certificateRequest = new KMIPDataOctetString(4325400,certificateRequest); // Certificate Request
		}
		
		if(certificateRequestType != null){
			this.certificateRequestType = new KMIPDataEnumeration(4325401,certificateRequestType); // Certificate Request Type
		}
		
		if(offset != null){
			this.offset = new KMIPDataInterval(4325464,offset); // Offset
		}
		
		if( null != names || null != attributes ){
			templateAttribute = new KMIPTemplateAttribute(4325521,names,attributes); // Template-Attribute
		}
	}

	
	
	/**
	 * Parses items start to end - 1 of payloadItems and skips null entries. Every tag here is
	 * single-valued, so a repeat is stored only when writeValue returns true for the field already
	 * set. Unknown tags go to handleUnrecognized.
	 */
	public KMIPRecertifyRequest(ParsingContext pc,ArrayList<KMIPDataTypeObject> payloadItems, int start, int end)
			throws KMIPException {
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), isRequest()));
		
	    while (start < end){
	        KMIPDataTypeObject attr = (KMIPDataTypeObject)payloadItems.get(start++);
	        if(attr == null){ 
	        	logger.debug(KMIPText.getParsedObjectIsNullText());	            
	            continue;
	        }
	        int tag = attr.getTag();
	        switch (tag){
		        case 4325524: // Unique Identifier
					if(!writeValue(uniqueIdentifier,tag )){ break; }				
					this.uniqueIdentifier = attr.getDataTextString(tag);
					break;
		        case 4325401: // Certificate Request Type
					if(!writeValue(certificateRequestType,tag )){ break; }				
					this.certificateRequestType = attr.getDataEnum(tag);
					break;
		        case 4325400: // Certificate Request
					if(!writeValue(certificateRequest,tag )){ break; }				
					this.certificateRequest = attr.getDataOctetString(tag);
					break;
		        case 4325464: // Offset
					if(!writeValue(offset,tag )){ break; }				
					this.offset = attr.getDataInterval(tag);
					break;		        
		        case 4325521: // Template-Attribute
					if(!writeValue(templateAttribute,tag )){ break; }				
					// The Template-Attribute struct is decoded with the parsing context into names
					// and attributes, and any failure surfaces as a KMIPException from this
					// constructor.
					this.templateAttribute = new KMIPTemplateAttribute(pc,attr.getDataStruct(tag));
					break;
		        default:
		        	handleUnrecognized(pc,attr);
			}//end of switch
		}//end if while	
	}
	
	
	@Override
	public void checkParsed() throws KMIPException {
		
		if(certificateRequestType == null){
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_REQUEST_TYPE")); //$NON-NLS-1$
		}
		
		if(certificateRequest == null){
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_REQUEST")); //$NON-NLS-1$
		}
		
		if(templateAttribute != null){
			KMIPAttribute[] attributes = templateAttribute.getAttributes();
			Utilities.checkAttributes(this.getOperation(),isRequest(), attributes);
		}
		
	}
	
	public String getUniqueIdentifier() {
		String uniqueIdent = null;
		if(null == uniqueIdentifier ){
			return uniqueIdent;
		}
		
		return uniqueIdentifier.getValue();
	}


	/**
	 * Boxes the enumeration value, or returns null when the request type is absent.
	 */
	public Integer getCertificateRequestType() {
		Integer certReqType = null;
		if(null == certificateRequestType ){
			return certReqType;
		}
		
		return certificateRequestType.getValue();
	}


	public byte[] getCertificateRequest() {
		byte[] value = null;
		if(null == certificateRequest ){
			return value;
		}
		
		return certificateRequest.getValue();
	}

	
	/**
	 * Returns the interval value boxed, or null when no offset was given.
	 */
	public Integer getOffset() {
		Integer offsetValue = null;
		if(null == offset ){
			return offsetValue;
		}
		
		return offset.getValue();
	}


	/**
	 * Returns null when there is no template-attribute; otherwise the call is delegated to it and
	 * may throw.
	 */
	public Name[] getTemplateNames() throws KMIPException {
		Name[] ret = null;
		if(templateAttribute == null) return ret;
		
		return templateAttribute.getTemplateNames();
	}
	
	public KMIPAttribute[] getAttributes() throws KMIPException{
		KMIPAttribute[] ret=null;
		if(templateAttribute ==null )return ret;
		
		return templateAttribute.getAttributes();
	}
	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException{
		ArrayList<KMIPDataTypeObject> items = new ArrayList<KMIPDataTypeObject>();
		if(uniqueIdentifier != null)items.add(uniqueIdentifier);
		if(certificateRequestType != null)items.add(certificateRequestType);
		if(certificateRequest != null)items.add(certificateRequest);
		if(offset != null)items.add(offset);
		
		if(templateAttribute != null){
			KMIPDataTypeObject val = templateAttribute.getKMIPDataTypeObject();
			items.add(val);
		}
		
		return items;
	}
	
	
	@Override
	public int getOperation() {
		return 7; // Recertify
	}


	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPRecertifyRequest"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier,""));
		sb.append(Utilities.getVariableValueAsString(4325401, certificateRequestType));
		sb.append(Utilities.getVariableValueAsString(4325400, certificateRequest));
		if(null != offset){
			sb.append(Utilities.getVariableValueAsString(4325464, offset));
		}
		
		if(templateAttribute != null){
			KMIPDataTypeObject val = templateAttribute.getKMIPDataTypeObject();
			sb.append(Utilities.getVariableValueAsString(4325521, val));
		}
		
			
		
		sb.append(" } "); //$NON-NLS-1$
		
		return sb.toString();
	}
	
}
