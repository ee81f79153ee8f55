/*
 * Holds the response payload for operation code 1: an object type, a unique identifier under tag
 * 4325524, and optional template attributes under tag 4325521. The value constructor wraps only
 * the arguments that are non-null, and the parsing constructor fills the same fields from a token
 * range. checkParsed requires the object type and the identifier but not the attributes. The
 * output order is object type, identifier, then group.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCreateResponse extends KMIPResponsePayload{
	
	private static Logger logger = Logger.getLogger(KMIPCreateResponse.class.getName());

    private KMIPDataEnumeration objectType;
    private KMIPDataTextString uniqueIdentifier;
	private KMIPTemplateAttribute templateAttribute;
	
	/**
	 * Each field is wrapped only when its argument is non-null, and an empty attribute list counts
	 * as absent. For example, (1, "x", empty list) yields no group, so getAttributes returns null.
	 */
	public KMIPCreateResponse(Integer objectType, String uniqueIdentifier, ArrayList<KMIPAttribute> attributes) throws KMIPException {
        if (objectType!=null) this.objectType = new KMIPDataEnumeration(4325463, objectType);
        if (uniqueIdentifier!=null) this.uniqueIdentifier = new KMIPDataTextString(4325524, uniqueIdentifier);
		if((attributes!=null) && (attributes.size()>0)){
			this.templateAttribute = new KMIPTemplateAttribute(4325521, null, attributes);
		}
	}

    /**
     * Walks tokens from start up to, but not including, end, logging and skipping null entries.
     */
    public KMIPCreateResponse(ParsingContext ctx, ArrayList<KMIPDataTypeObject> tokens,int start,int end) throws KMIPException{
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        while(start<end) {
            KMIPDataTypeObject obj = tokens.get(start++);
            if (obj==null){
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
        }
        switch (obj.getTag()){             
            case 4325463:
                if (writeValue(objectType,4325463)) {
                objectType = obj.getDataEnum(4325463);
                }
                break;
                
            case 4325524:
                // Tag 4325524 fills the single identifier here through writeValue. In the key-pair
                // response, the same tag is instead assigned by arrival order to two slots.
                if (writeValue(uniqueIdentifier,4325524)) {
                uniqueIdentifier = obj.getDataTextString(4325524);
                }
                break;
                
            case 4325521:
                if (writeValue(templateAttribute,4325521)) {
                templateAttribute = new KMIPTemplateAttribute(ctx,obj.getDataStruct(4325521));
                }
                break;  
            default:
                // Tags other than the three fields are passed to handleUnrecognized.
                handleUnrecognized(ctx,obj);    
            }       
        }
    }   
	
	@Override
	public void checkParsed() throws KMIPException {
		if (objectType==null){
			throw new KMIPException(7,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE"));
		}
        if (uniqueIdentifier==null){
            throw new KMIPException(7,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        }
	}
	
    public Integer getObjectType() {
        if (objectType==null) return null;
        return objectType.getValue();       
    }

    public String getUniqueIdentifier() {
        if (uniqueIdentifier==null) return null;
        return uniqueIdentifier.getValue();     
    }

    /**
     * Returns null both when no group was parsed and when the constructor received a null or empty
     * list.
     */
    public KMIPAttribute[] getAttributes() throws KMIPException {
        if (templateAttribute==null) return null;
        return templateAttribute.getAttributes();       
    }

    @Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
        ArrayList<KMIPDataTypeObject> payload = new ArrayList<KMIPDataTypeObject>();
        if (objectType!=null) payload.add(objectType);
        if (uniqueIdentifier!=null) payload.add(uniqueIdentifier);
        if (templateAttribute!=null) payload.add(templateAttribute.getKMIPDataTypeObject());
        return payload;
    }
	
    @Override
    public int getOperation() {
        return 1;
    }

    @Override
    public String toOnelineString() {
        StringBuilder builder = new StringBuilder();
        builder.append(KMIPCreateResponse.class.getSimpleName());
        builder.append(" { "); //$NON-NLS-1$
        // The object type is formatted with an extra empty-string argument, while the identifier
        // is formatted without one and without a null check.
        builder.append(Utilities.getVariableValueAsString(4325463,objectType,""));
        builder.append(Utilities.getVariableValueAsString(4325524,uniqueIdentifier));
        if (templateAttribute!=null) builder.append(templateAttribute.toOnelineString());
        builder.append(" } "); //$NON-NLS-1$
        return builder.toString();      
    }
}
