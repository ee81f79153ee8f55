/*
 * Holds the request payload for operation code 2, which carries up to three template-attribute
 * groups: a common one and one each for the private and the public key. The payload is filled
 * either from caller arrays or by the parsing constructor from a token range. checkParsed then
 * validates the attributes of every group that is present and requires either the common group or
 * both key-specific groups. The getters unwrap a group into template names or attributes and
 * return null when that group is absent. Output methods emit the groups that are present in
 * common, private, public order.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCreateKeyPairRequest extends KMIPRequestPayload{
	
	private static Logger logger = Logger.getLogger(KMIPCreateKeyPairRequest.class.getName());
	
	/**
	 * Each group stays null until it is set, and a null group is skipped by the attribute check,
	 * the getters and both output methods.
	 */
	private KMIPTemplateAttribute commonTemplateAttribute;
	private KMIPTemplateAttribute privateTemplateAttribute;
	private KMIPTemplateAttribute publicTemplateAttribute;
	
	public KMIPCreateKeyPairRequest(
			Name[] commonTemplateNames,
			KMIPAttribute[] commonAttributes, 
			Name[] privateTemplateNames,
			KMIPAttribute[] privateAttributes,
			Name[] publicTemplateNames,
			KMIPAttribute[] publicAttributes)
	{
		// A group is created when either its names or its attributes are non-null. For example,
		// commonTemplateNames=null with commonAttributes=[a] still yields a common group under tag
		// 4325407, while null for both leaves the field null.
		if (commonTemplateNames!=null || commonAttributes!=null) {
			commonTemplateAttribute = new KMIPTemplateAttribute(4325407, commonTemplateNames, commonAttributes);		
		}
		if (privateTemplateNames!=null || privateAttributes!=null) {
			privateTemplateAttribute = new KMIPTemplateAttribute(4325477, privateTemplateNames, privateAttributes);		
		}	
		if (publicTemplateNames!=null || publicAttributes!=null) {
			publicTemplateAttribute = new KMIPTemplateAttribute(4325486, publicTemplateNames, publicAttributes);
		}			
	}

	/**
	 * Consumes tokens from index start up to, but not including, end. An empty range leaves all
	 * three groups null, which checkParsed then rejects.
	 */
	public KMIPCreateKeyPairRequest(ParsingContext ctx, ArrayList<KMIPDataTypeObject> tokens,int start,int end) throws KMIPException{

		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while(start<end) {
			KMIPDataTypeObject obj = tokens.get(start++);
			// Null tokens are logged and skipped rather than ending the parse.
			if (obj==null){
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			switch (obj.getTag()){					
				case 4325407:
					// The struct is parsed and stored only when writeValue returns true for the
					// current field value and tag, so the handling of a repeated tag is decided
					// there.
					if(writeValue(commonTemplateAttribute, 4325407)) {
						commonTemplateAttribute = new KMIPTemplateAttribute(ctx,obj.getDataStruct(4325407));
					}
					break;
					
				case 4325477:
					if(writeValue(privateTemplateAttribute, 4325477)) {
						privateTemplateAttribute = new KMIPTemplateAttribute(ctx,obj.getDataStruct(4325477));
					}
					break;
					
				case 4325486:
					if(writeValue(publicTemplateAttribute, 4325486)) {
						publicTemplateAttribute = new KMIPTemplateAttribute(ctx,obj.getDataStruct(4325486));
					}
					break;
					
				// Tags other than the three group tags are passed to handleUnrecognized.
				default:
					handleUnrecognized(ctx,obj);	
				}		
		}

	}
	
	@Override
	public void checkParsed() throws KMIPException {
		if (commonTemplateAttribute!=null) {
			KMIPAttribute[] attributes = commonTemplateAttribute.getAttributes();
			if (attributes!=null) Utilities.checkAttributes(getOperation(), isRequest(), attributes);		
		}
		if (privateTemplateAttribute!=null) {
			KMIPAttribute[] attributes = privateTemplateAttribute.getAttributes();
			if (attributes!=null) Utilities.checkAttributes(getOperation(), isRequest(), attributes);		
		}	
		if (publicTemplateAttribute!=null) {
			KMIPAttribute[] attributes = publicTemplateAttribute.getAttributes();
			if (attributes!=null) Utilities.checkAttributes(getOperation(), isRequest(), attributes);		
		}	
		// Valid combinations are a common group with any key groups, or both a private and a
		// public group. For example, common=null, private set, public=null throws code 7, while a
		// common group alone passes.
		if (( commonTemplateAttribute==null ) && (privateTemplateAttribute==null || publicTemplateAttribute==null)) {
			throw new KMIPException(7, Messages.getString("KMIPCreateKeyPairRequest.0")); //$NON-NLS-1$
		}		
	}
	
	public Name[] getCommonTemplateNames() throws KMIPException {
		if (commonTemplateAttribute==null) return null;
		return commonTemplateAttribute.getTemplateNames();		
	}
	
	public KMIPAttribute[] getCommonAttributes() throws KMIPException {
		if (commonTemplateAttribute==null) return null;
		return commonTemplateAttribute.getAttributes();		
	}
	
	public Name[] getPrivateKeyTemplateNames() throws KMIPException {
		if (privateTemplateAttribute==null) return null;
		return privateTemplateAttribute.getTemplateNames();		
	}	
	
	public KMIPAttribute[] getPrivateKeyAttributes() throws KMIPException {
		if (privateTemplateAttribute==null) return null;
		return privateTemplateAttribute.getAttributes();		
	}
	
	public Name[] getPublicKeyTemplateNames() throws KMIPException {
		if (publicTemplateAttribute==null) return null;
		return publicTemplateAttribute.getTemplateNames();		
	}	
	
	public KMIPAttribute[] getPublicKeyAttributes() throws KMIPException {
		if (publicTemplateAttribute==null) return null;
		return publicTemplateAttribute.getAttributes();		
	}
	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> payload = new ArrayList<KMIPDataTypeObject>();
		if (commonTemplateAttribute!=null) payload.add(commonTemplateAttribute.getKMIPDataTypeObject());
		if (privateTemplateAttribute!=null) payload.add(privateTemplateAttribute.getKMIPDataTypeObject());
		if (publicTemplateAttribute!=null) payload.add(publicTemplateAttribute.getKMIPDataTypeObject());
		return payload;
	}
	
	@Override
	public int getOperation() {
		// Returns the same operation code as the matching response class, tying request and
		// response together.
		return 2;
	}

	@Override
	public String toOnelineString() {
		StringBuilder builder = new StringBuilder();
		builder.append(KMIPCreateKeyPairRequest.class.getSimpleName());
		builder.append(" { "); //$NON-NLS-1$
		if (commonTemplateAttribute!=null) builder.append(Utilities.getVariableValueAsString(4325407, commonTemplateAttribute.getKMIPDataTypeObject()));
		if (privateTemplateAttribute!=null) builder.append(Utilities.getVariableValueAsString(4325477, privateTemplateAttribute.getKMIPDataTypeObject()));
		if (publicTemplateAttribute!=null) builder.append(Utilities.getVariableValueAsString(4325486, publicTemplateAttribute.getKMIPDataTypeObject()));
		builder.append(" } "); //$NON-NLS-1$
		return builder.toString();		
	}
}
