/*
 * Holds the request payload for operation code 1: an object type enumeration plus one
 * template-attribute group under tag 4325521. The payload is built either from values or from a
 * token range by the parsing constructor. checkParsed then requires both fields and validates the
 * group's attributes against this operation. The getters return null for absent fields, and
 * getKMIPDataTypeObjects writes the object type before the group.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCreateRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPCreateRequest.class.getName());
		
	private KMIPDataEnumeration objectType;
	private KMIPTemplateAttribute templateAttribute;
	
	public KMIPCreateRequest(
			Integer objectType, 
			Name[] templateNames, 
			KMIPAttribute[] attributes) {
		// A null objectType leaves the field null, which checkParsed rejects if the payload is
		// later validated. The group is created when either names or attributes are non-null.
		if (objectType!=null) this.objectType = new KMIPDataEnumeration(4325463, objectType);
        if (templateNames != null || attributes != null) {
            this.templateAttribute = new KMIPTemplateAttribute(4325521,
                    templateNames, attributes);
        }
	}

    /**
     * Reads tokens from start up to, but not including, end, skipping null tokens and passing
     * unknown tags to handleUnrecognized.
     */
    public KMIPCreateRequest(ParsingContext ctx, ArrayList<KMIPDataTypeObject> tokens, int start, int end) throws KMIPException{        
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        while(start<end) {
            KMIPDataTypeObject obj = tokens.get(start++);
            if (obj==null){
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            switch (obj.getTag()){
                case 4325463:
                    // Each field is replaced only when writeValue returns true for its current
                    // value, so repeated tags are governed there.
                    if (writeValue(objectType,4325463)) {
                        objectType = obj.getDataEnum(4325463);
                    }
                    break;
                case 4325521:
                    if (writeValue(templateAttribute, 4325521) ){               
                        templateAttribute = new KMIPTemplateAttribute(ctx,obj.getDataStruct(4325521));
                    }   
                    break;
                default:
                    handleUnrecognized(ctx,obj);
            }       
        }

    }

    @Override
    public void checkParsed() throws KMIPException {
        // Unlike in the key-pair request, the single group is mandatory here. The object type is
        // checked first, so a payload missing both fields reports the object type.
        if (this.objectType==null) throw new KMIPException(7,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE"));

        if (this.templateAttribute==null) throw new KMIPException(7,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_TEMPLATE_ATTRIBUTE"));

        // The throw above guarantees templateAttribute is non-null here, but its attribute array
        // may still be null, in which case validation is skipped.
        KMIPAttribute [] attributes = templateAttribute.getAttributes();
        if (attributes!=null) Utilities.checkAttributes(getOperation(), isRequest(), attributes);        
    }

    public Integer getObjectType() {
        if (objectType==null) return null;
        return objectType.getValue();
    }

    public Name[] getTemplateNames() throws KMIPException{
        if (templateAttribute!=null) return templateAttribute.getTemplateNames();
        else return null;
    }

    public KMIPAttribute[] getAttributes() throws KMIPException {
        if (templateAttribute!=null) return templateAttribute.getAttributes();
        else return null;
    }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        ArrayList<KMIPDataTypeObject> payload = new ArrayList<KMIPDataTypeObject>();
        if (objectType!=null) payload.add(objectType);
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
        builder.append(KMIPCreateRequest.class.getSimpleName());
        builder.append(" { "); //$NON-NLS-1$
        // The object type is formatted through Utilities with an extra empty-string argument,
        // while the group formats itself through its own toOnelineString.
        builder.append(Utilities.getVariableValueAsString(4325463, objectType,""));
        if (templateAttribute!=null) builder.append(templateAttribute.toOnelineString());
        builder.append(" } "); //$NON-NLS-1$
        return builder.toString();      
    }

}
