/*
 * Carries the request payload for operation code 5: object type, one or two unique identifiers,
 * derivation method, derivation parameters, and a template attribute holding names and attributes.
 * It is built from Java values or parsed from a slice of decoded objects; the two identifier slots
 * share one tag and are filled in arrival order. checkParsed demands the core fields, then passes
 * any template attributes to Utilities.checkAttributes with this operation code.
 * getKMIPDataTypeObjects emits the fields in declaration order, nesting the parameters and
 * template as single data objects.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPDerivationParameters;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPDeriveKeyRequest extends KMIPRequestPayload {
	
	private static Logger logger = Logger.getLogger(KMIPDeriveKeyRequest.class.getName());

	private KMIPDataEnumeration objectType;
	/**
	 * Both identifier slots use the same tag, and the first slot is always filled before the
	 * second.
	 */
	private KMIPDataTextString uniqueIdentifier1;
	private KMIPDataTextString uniqueIdentifier2;
	private KMIPDataEnumeration derivationMethod;
	private KMIPDerivationParameters derivationParameters;
	private KMIPTemplateAttribute templateAttribute;
	
	/**
	 * Only the first two uniqueIdentifiers are read, and any further ones are ignored. A null
	 * entry leaves its slot empty; for example, (null, "b") sets only the second slot.
	 */
	public KMIPDeriveKeyRequest(Integer objectType,
			Integer derivationMethod, 
			KMIPDerivationParameters derivationParameters, 
			Name[] names, 
			KMIPAttribute[] attrs,  
			String ... uniqueIdentifiers) {
		if (objectType != null) {
			this.objectType = new KMIPDataEnumeration(4325463, objectType);
		}
		if (uniqueIdentifiers != null && uniqueIdentifiers.length > 0) {
			if (uniqueIdentifiers[0] != null) {
				this.uniqueIdentifier1 = new KMIPDataTextString(4325524, uniqueIdentifiers[0]);
			}
		} 
		if (uniqueIdentifiers != null && uniqueIdentifiers.length > 1) {
			if (uniqueIdentifiers[1] != null) {
				this.uniqueIdentifier2 = new KMIPDataTextString(4325524, uniqueIdentifiers[1]);
			}
		} 
		if (derivationMethod != null) {
			this.derivationMethod = new KMIPDataEnumeration(4325425, derivationMethod);
		}
		this.derivationParameters = derivationParameters;
		// The template is always created, even when names and attrs are both null, so a request
		// built here always includes a template object in getKMIPDataTypeObjects.
		this.templateAttribute = new KMIPTemplateAttribute(4325521, names, attrs);
	}
	
	public KMIPDeriveKeyRequest(ParsingContext ctx, ArrayList<KMIPDataTypeObject> kmipObjects, int start, int endExcl) throws KMIPException {
		super();
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		
		for (int i = start; i < endExcl; i++) {
			KMIPDataTypeObject obj = kmipObjects.get(i);
			if (obj == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = obj.getTag();
			
			switch (tag) {
			case 4325463:
				if (writeValue(objectType,tag)) {
					objectType = obj.getDataEnum(tag);
				}
				break;
			case 4325524:
				// Identifier tags do not go through writeValue. The first occurrence fills slot
				// one, the second fills slot two, and a third throws error code 7.
				if (uniqueIdentifier1==null) {
					uniqueIdentifier1 = obj.getDataTextString(tag);
				} else if (uniqueIdentifier2==null) {
					uniqueIdentifier2 = obj.getDataTextString(tag);
				} else {
					throw new KMIPException(7, "No Unique Identifiers specified");
				}
				break;
			case 4325425:
				if (writeValue(derivationMethod,tag)) {
					derivationMethod = obj.getDataEnum(tag);
				}
				break;
			case 4325426:
				if (writeValue(derivationParameters,tag)) {
					// Derivation parameters and the template are nested structures, each decoded
					// by its own class from the struct and the parsing context.
					derivationParameters = new KMIPDerivationParameters(ctx, obj.getDataStruct(tag));
				}
				break;
			case 4325521:
				if (writeValue(templateAttribute,tag)) {
					templateAttribute = new KMIPTemplateAttribute(ctx, obj.getDataStruct(tag));
				}
				break;
			default:
				handleUnrecognized(ctx,obj);
			}
		}
	}
	
	/**
	 * Fields are checked in a fixed order, and the first missing one throws error code 7. Only
	 * once all are present are the template's attributes validated for this operation and
	 * direction.
	 */
	public void checkParsed() throws KMIPException {
		if (objectType==null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE"));
		}
		if (uniqueIdentifier1 == null) {
			throw new KMIPException(7, "No Unique Identifiers specified");
		}
		if (derivationMethod == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_DERIVATION_METHOD"));
		}
		if (derivationParameters == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_DERIVATION_PARAMETERS"));
		}
		if (templateAttribute == null) {
			throw new KMIPException(7, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_TEMPLATE_ATTRIBUTE"));
		}
		// Check the attributes
		KMIPAttribute[] attributes = this.templateAttribute.getAttributes();
		if (attributes != null) {
			Utilities.checkAttributes(getOperation(), isRequest(), attributes);
		}
	}
	
	public Integer getObjectType() {
		Integer val = null;
		if (objectType != null) {
			val = objectType.getValue();
		}
		return val;
	}
	
	/**
	 * Returns a one- or two-element array in slot order. The first slot is read unconditionally,
	 * so it is expected to be set, as checkParsed ensures for parsed payloads.
	 */
	public String[] getUniqueIdentifiers() {
		String[] uuids = null;
		if (uniqueIdentifier2 != null) {
			uuids = new String[]{uniqueIdentifier1.getValue(), uniqueIdentifier2.getValue()};
		} else {
			uuids = new String[]{uniqueIdentifier1.getValue()};
		}
		return uuids;
	}
	
	public Integer getDerivationMethod() {
		Integer derivMethod = null;
		if (derivationMethod != null) {
			derivMethod = derivationMethod.getValue();
		}
		return derivMethod;
	}
	
	public KMIPDerivationParameters getDerivationParameters() {
		return derivationParameters;
	}
	
	/**
	 * Both template getters return null when no template exists, which can happen only for a
	 * parsed payload that lacked the template tag.
	 */
	public Name[] getTemplateNames() throws KMIPException {
		Name[] names = null;
		if (templateAttribute != null) {
			names = templateAttribute.getTemplateNames();
		}
		return names;
	}
	
	public KMIPAttribute[] getAttributes() throws KMIPException {
		KMIPAttribute[] attrs = null;
		if (templateAttribute != null) {
			attrs = templateAttribute.getAttributes();
		}
		return attrs;
	}
	
	public int getOperation() {
		return 5;
	}
	
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
		if (objectType != null) {
			objects.add(objectType);
		}
		if (uniqueIdentifier1 != null) {
			objects.add(uniqueIdentifier1);
		}
		if (uniqueIdentifier2 != null) {
			objects.add(uniqueIdentifier2);
		}
		if (derivationMethod != null) {
			objects.add(derivationMethod);
		}
		if (derivationParameters != null) {
			objects.add(derivationParameters.getKMIPDataTypeObject());
		}
		if (templateAttribute != null) {
			objects.add(templateAttribute.getKMIPDataTypeObject());
		}
		return objects;
	}
	
	/**
	 * The log order differs from the encoding order: identifiers come first, then object type and
	 * method. The nested parameters and template are printed only when present.
	 */
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDeriveKeyRequest");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier1, ""));
		if (uniqueIdentifier2 != null) {
			sb.append(Utilities.getVariableValueAsString(4325524, uniqueIdentifier2));
		}
		sb.append(Utilities.getVariableValueAsString(4325463, objectType));
		sb.append(Utilities.getVariableValueAsString(4325425, derivationMethod));
		if (derivationParameters != null) {
			sb.append(Utilities.getVariableValueAsString(4325426, derivationParameters.getKMIPDataTypeObject()));
		}
		if (templateAttribute != null) {
			sb.append(Utilities.getVariableValueAsString(4325521, templateAttribute.getKMIPDataTypeObject()));
		}
		sb.append(" } ");
		return sb.toString();
	}

}
