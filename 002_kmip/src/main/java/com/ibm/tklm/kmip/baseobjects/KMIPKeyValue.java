/*
 * Holds key material and optional attributes for a key block, and rebuilds them as a Key Value
 * structure. Material arrives as a data object, as transparent key material, or parsed from a
 * slice of a Key Value's child list. In the parsed case, structured material is converted to
 * transparent material using the format and compression types that the enclosing KMIPKeyBlock
 * supplies after reading its own fields. getKeyLength measures only octet-string material, which
 * KMIPKeyBlock uses to check and default the cryptographic length.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Key material plus optional attributes. Transparent key material exists only when the material
 * was parsed as a structure or was given as transparent key material.
 */
public class KMIPKeyValue implements KMIPProtocolObject {
	private static Logger logger = Logger.getLogger(KMIPKeyValue.class.getName());

	private KMIPDataTypeObject keyMaterial;
	private KMIPTransparentKeyMaterial transparentKeyMaterial;
	/**
	 * Set only by the parsing constructor; the other constructors leave it 0 and
	 * keyCompressionType null.
	 */
	private int keyFormatType;
	private Integer keyCompressionType;
	private ArrayList<KMIPAttribute> attributes;

	public KMIPKeyValue(KMIPDataTypeObject keyMaterial, KMIPAttribute... attributes) throws KMIPException {
		super();

		setValues(keyMaterial, attributes);
	}

	/**
	 * Keeps the given transparent material alongside its data object, so getTransparentKeyMaterial
	 * returns it. keyMaterial must be non-null.
	 */
	public KMIPKeyValue(KMIPTransparentKeyMaterial keyMaterial, KMIPAttribute... attributes) throws KMIPException {
		super();

		setValues(keyMaterial.getKMIPDataTypeObject(), attributes);
		this.transparentKeyMaterial = keyMaterial;
	}

	/**
	 * Material with any other tag is logged as an error and retagged in place, which also changes
	 * the caller's object. Attributes are copied into a new list. A null or empty array leaves the
	 * list null, so getAttributes then returns null rather than an empty array.
	 */
	private void setValues(KMIPDataTypeObject keyMaterial, KMIPAttribute... attributes) throws KMIPException {
		this.keyMaterial = keyMaterial;
		if (this.keyMaterial != null) {
			// 4325443 = Key Material tag (0x420043)
			if (this.keyMaterial.getTag() != 4325443) {
				logger.error(MessageFormat.format(Messages.getString("KMIPKeyValue.1"), //$NON-NLS-1$
						this.keyMaterial.getTag()));
				this.keyMaterial.setTag(4325443);
			}
		}

		if (attributes != null && attributes.length > 0) {
			this.attributes = new ArrayList<KMIPAttribute>(attributes.length);
			for (int index = 0; index < attributes.length; index++) {
				this.attributes.add(attributes[index]);
			}
		}
	}

	/**
	 * Reads list entries from index up to end, exclusive. Null entries are logged and skipped, and
	 * each Attribute is parsed and appended in order. Unknown tags go to handleUnrecognized, which
	 * ignores them.
	 */
	public KMIPKeyValue(ParsingContext context,ArrayList<KMIPDataTypeObject> list, int index, int end, int keyFormatType, Integer keyCompressionType)
			throws KMIPException {
		logger.debug(Messages.getString("KMIPKeyValue.3")); //$NON-NLS-1$
		int tag;
		KMIPDataTypeObject parsedObject;

		KMIPAttributeParser ap = null;
		while (index < end) {
			parsedObject = list.get(index++);
			if (parsedObject == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
			} else {
				tag = parsedObject.getTag();

				switch (tag) {
				case 4325443: // Key Material
					if (Utilities.writeValue(keyMaterial, tag)) {
						keyMaterial = parsedObject;
					}
					break;
				case 4325384: // Attribute
					if (attributes == null) {
						attributes = new ArrayList<KMIPAttribute>();
						// The attribute parser is fetched only with the first attribute, together
						// with the list, so ap is non-null whenever an attribute is added.
						ap = KMIPConfig.getInstance().getAttributeParser(context);
					}
					attributes.add(ap.parseAttribute(context, parsedObject.getDataStruct(tag)));
					break;
				default:
					handleUnrecognized(context, parsedObject, KMIPText.getFieldName("KMIPText.FIELD_KEY_VALUE"));
					break;
				}
			}
		}

		this.keyFormatType = keyFormatType;
		this.keyCompressionType = keyCompressionType;

		// Structured key material is parsed as transparent key material
		if (keyMaterial != null) {
			// Octet-string material gets no transparent form, so getTransparentKeyMaterial returns
			// null for it.
			if (keyMaterial.getType() == 1) {
				transparentKeyMaterial = KMIPTransparentKeyMaterial.parse(context,
						(KMIPDataStruct) keyMaterial, this.keyFormatType, this.keyCompressionType);
			}
		}
	}

	public KMIPDataTypeObject getkeyMaterial() {
		return keyMaterial;
	}

	public KMIPTransparentKeyMaterial getTransparentKeyMaterial() throws KMIPException {
		return transparentKeyMaterial;
	}

	/**
	 * Returns a new array on each call, or null when no attributes were given or parsed.
	 */
	public KMIPAttribute[] getAttributes() throws KMIPException {
		if (attributes == null) {
			return null;
		}

		KMIPAttribute[] array = new KMIPAttribute[attributes.size()];
		for (int index = 0; index < attributes.size(); index++) {
			array[index] = (KMIPAttribute) attributes.get(index);
		}
		return array;
	}

	/**
	 * A 16-byte value gives 128 bits. Structured material and a null byte array give null.
	 */
	public Integer getKeyLength() {
		// 8 = octet string type
		if ((keyMaterial != null) && (keyMaterial.getType() == 8)) {
			byte val[] = ((KMIPDataOctetString) keyMaterial).getValue();
			if (val != null) {
				return val.length * 8;
			}
		}
		return null;
	}

	/**
	 * The material comes first, then each attribute's structure in stored order.
	 */
	public KMIPDataStruct getKMIPDataTypeObject() {
		// 4325445 = Key Value tag (0x420045)
		KMIPDataStruct result = new KMIPDataStruct(4325445);

		result.add(keyMaterial);

		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				result.add(attributes.get(i).getAttributeStruct());
			}
		}
		return result;
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPKeyValue");
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325443, keyMaterial, ""));

		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				sb.append(Utilities.getVariableValueAsString(4325384, attributes.get(i).getAttributeStruct()));
			}
		}

		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * Falls back to toOnelineString when building or formatting the structure throws.
	 */
	public String toString(int space) {
		try {
			KMIPDataStruct ds = getKMIPDataTypeObject();
			return (Utilities.formatKMIPDataTypeObjectOutput(ds, space));
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPKeyValue.10"), e); //$NON-NLS-1$
			return toOnelineString();
		}
	}

	@Override
	public void checkInput() throws IllegalArgumentException {
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (keyMaterial == null) {
			throw new KMIPException(7,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_MATERIAL"));
		}
	}
	
	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknownObject, String objectName) throws KMIPException {
		// Nothing to do here
	}
}
