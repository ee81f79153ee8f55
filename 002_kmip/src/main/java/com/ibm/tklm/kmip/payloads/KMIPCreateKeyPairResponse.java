/*
 * Holds the response payload for operation code 2: a unique identifier for the private key and one
 * for the public key, plus optional private and public template-attribute groups. The value
 * constructor wraps both identifier strings and wraps attribute lists only when they are
 * non-empty. The parsing constructor fills the same fields from a token range and accepts either
 * key-specific identifier tags or a shared identifier tag that it assigns by arrival order.
 * checkParsed requires both identifiers, and getKMIPDataTypeObjects writes the private identifier,
 * the public identifier, the private group and the public group, in that order.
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

public class KMIPCreateKeyPairResponse extends KMIPResponsePayload {
	
	private static Logger logger = Logger.getLogger(KMIPCreateKeyPairResponse.class.getName());
	
	private KMIPDataTextString uniqueIdentifierPublic;
	private KMIPDataTextString uniqueIdentifierPrivate;
	private KMIPTemplateAttribute privateTemplateAttribute;
	private KMIPTemplateAttribute publicTemplateAttribute;

	/**
	 * Both identifier fields are always assigned new objects here, so the null checks in the
	 * getters apply only to instances built by parsing.
	 */
	public KMIPCreateKeyPairResponse(String privateKeyUID, String publicKeyUID, ArrayList<KMIPAttribute> privateKeyAttributes, ArrayList<KMIPAttribute> publicKeyAttributes) throws KMIPException {
		uniqueIdentifierPrivate = new KMIPDataTextString(4325478, privateKeyUID);
		uniqueIdentifierPublic = new KMIPDataTextString(4325487, publicKeyUID);
		// An empty list is treated like null. For example, privateKeyAttributes of size 0 leaves
		// privateTemplateAttribute null, so no private group is written.
		if((privateKeyAttributes!=null) && (privateKeyAttributes.size()>0)){
			privateTemplateAttribute = new KMIPTemplateAttribute(4325477, null, privateKeyAttributes);
		}
		if((publicKeyAttributes!=null) && (publicKeyAttributes.size()>0)){
			publicTemplateAttribute = new KMIPTemplateAttribute(4325486, null, publicKeyAttributes);
		}
	}

	public KMIPCreateKeyPairResponse(ParsingContext ctx, ArrayList<KMIPDataTypeObject> tokens,int start,int end) throws KMIPException{

		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// Tokens in the range start (inclusive) to end (exclusive) are read in order, and that
		// order matters for the shared identifier tag below.
		while(start<end) {
			KMIPDataTypeObject obj = tokens.get(start++);
			if (obj==null){
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			switch (obj.getTag()){					
				case 4325478:
					if(writeValue(uniqueIdentifierPrivate, 4325478)) {
						uniqueIdentifierPrivate = obj.getDataTextString(4325478);
					}
					break;
				case 4325487:
					if(writeValue(uniqueIdentifierPublic, 4325487)) {
						uniqueIdentifierPublic = obj.getDataTextString(4325487);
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
					
				// plain unique identifiers fill the private key first, then the public key
				case 4325524:
					// This branch bypasses writeValue and tests only for null, so earlier
					// key-specific tags shift where the value goes. If tag 4325478 already set the
					// private identifier, the first shared identifier lands in the public slot,
					// and any identifier arriving when both slots are full throws code 7.
					if (uniqueIdentifierPrivate==null) uniqueIdentifierPrivate = obj.getDataTextString(4325524);
					else if (uniqueIdentifierPublic==null) uniqueIdentifierPublic = obj.getDataTextString(4325524);
					else throw new KMIPException(7, Messages.getString("KMIPCreateKeyPairResponse.2")); //$NON-NLS-1$
					break;					
					
				default:
					handleUnrecognized(ctx,obj);	
				}		
		}

	}
	
	@Override
	public void checkParsed() throws KMIPException {
		if (uniqueIdentifierPublic==null){
			throw new KMIPException(7, "Unique Identifier of Public Key is null"); //$NON-NLS-1$
		}
		if (uniqueIdentifierPrivate==null){
			throw new KMIPException(7, "Unique Identifier of Private Key is null"); //$NON-NLS-1$
		}
	}
	
	public String getPublicKeyUniqueIdentifier() {
		if (uniqueIdentifierPublic==null) return null;
		return uniqueIdentifierPublic.getValue();		
	}
	
	public String getPrivateKeyUniqueIdentifier() {
		if (uniqueIdentifierPrivate==null) return null;
		return uniqueIdentifierPrivate.getValue();		
	}
	
	public KMIPAttribute[] getPublicKeyAttributes() throws KMIPException{
		if (publicTemplateAttribute==null) return null;
		return publicTemplateAttribute.getAttributes();
	}
	
	public KMIPAttribute[] getPrivateKeyAttributes() throws KMIPException {
		if (privateTemplateAttribute==null) return null;
		return privateTemplateAttribute.getAttributes();
	}
	
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
		ArrayList<KMIPDataTypeObject> payload = new ArrayList<KMIPDataTypeObject>();
		if (uniqueIdentifierPrivate!=null) payload.add(uniqueIdentifierPrivate);
		if (uniqueIdentifierPublic!=null) payload.add(uniqueIdentifierPublic);
		if (privateTemplateAttribute!=null) payload.add(privateTemplateAttribute.getKMIPDataTypeObject());
		if (publicTemplateAttribute!=null) payload.add(publicTemplateAttribute.getKMIPDataTypeObject());
		return payload;
	}
	
	
	@Override
	public int getOperation() {
		return 2;
	}

	@Override
	public String toOnelineString() {
		StringBuilder builder = new StringBuilder();
		builder.append(KMIPCreateKeyPairResponse.class.getSimpleName());
		builder.append(" { "); //$NON-NLS-1$
		// The identifiers are appended without a null check, unlike the groups, so a parsed
		// instance that has not yet passed checkParsed hands a possibly null field to the
		// formatter.
		builder.append(Utilities.getVariableValueAsString(4325478, uniqueIdentifierPrivate));
		builder.append(Utilities.getVariableValueAsString(4325487, uniqueIdentifierPublic));
		if (privateTemplateAttribute!=null) builder.append(Utilities.getVariableValueAsString(4325477, privateTemplateAttribute.getKMIPDataTypeObject()));
		if (publicTemplateAttribute!=null) builder.append(Utilities.getVariableValueAsString(4325486, publicTemplateAttribute.getKMIPDataTypeObject()));
		builder.append(" } "); //$NON-NLS-1$
		return builder.toString();		
	}

}
