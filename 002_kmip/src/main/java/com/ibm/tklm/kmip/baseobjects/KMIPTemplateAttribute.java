/*
 * Groups template names and attributes inside one structure whose tag the caller or the parsed
 * input chooses, and that tag also picks the label in the one-line text. Objects are built from
 * arrays or lists through the add methods, which create the lists on first use and skip nulls.
 * They can also be parsed from a decoded structure: children tagged 0x420008 become attributes
 * through the configured attribute parser, and children tagged 0x420053 become Name values.
 * getKMIPDataTypeObject writes all names, then all attributes, under the stored tag. toString
 * formats that structure and falls back to the one-line text if formatting throws. checkInput and
 * checkParsed are empty, so no contents are rejected.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPTemplateAttribute implements KMIPProtocolObject{
	private static Logger logger = Logger.getLogger(KMIPTemplateAttribute.class.getName());
	/**
	 * Outer structure tag, copied from the parsed structure or supplied by the caller; it is
	 * written back on serialization and selects the label in getTemplateAttributeString.
	 */
	private int tag;
	/**
	 * Both lists stay null until a first item is added; the getters return null for a null or
	 * empty list rather than an empty array.
	 */
	private ArrayList<Name> templateNames = null;
	private ArrayList<KMIPAttribute> attributes = null;
	
	public KMIPTemplateAttribute(int tag, Name[] names, KMIPAttribute[] attributes)
	{
		this.tag = tag;
		addTemplateName(names);
		addAttribute(attributes);	
	}
	
	public KMIPTemplateAttribute(int tag, ArrayList<Name> nameList, ArrayList<KMIPAttribute> attrList) throws KMIPException
	{
		this.tag = tag;
		addTemplateName(nameList);
		addAttribute(attrList);	
	}
	
	public KMIPTemplateAttribute(ParsingContext pc, KMIPDataStruct dds) throws KMIPException
	{
		if(dds == null) {
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_TEMPLATE_ATTRIBUTE"));
		}
		// Keeping the incoming tag lets getKMIPDataTypeObject write the same outer tag back.
		tag = dds.getTag();
		
		ArrayList<KMIPDataTypeObject> structList = dds.getValue();

		int i = 0;
		int n = 0;		// number of fields in struct

		if(structList != null) n = structList.size();
		
		// The attribute parser is fetched once, when the first 0x420008 child arrives, and reused
		// for later attributes; it is set on the same branch that creates the list, so it is never
		// null when used.
		KMIPAttributeParser API = null;
		for( i=0; i<n; i++ ) {


			KMIPDataTypeObject struct = structList.get(i);
			if(struct == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int structure_tag = struct.getTag();
			switch(structure_tag) {
				
				case 0x420008:{
					if(attributes == null) {
						attributes = new ArrayList<KMIPAttribute>();
						API = KMIPConfig.getInstance().getAttributeParser(pc);
					}
					KMIPAttribute newAttribute = API.parseAttribute(pc, struct.getDataStruct(structure_tag));
					attributes.add(newAttribute);
					break;
				}
				
				case 0x420053:{
					if(templateNames == null) {
						templateNames = new ArrayList<Name>();
					}
					
					// Each name child is parsed as a "Name" attribute value and cast to Name; the
					// parser is requested from KMIPConfig again for every name.
					Name name = (Name)KMIPConfig.getInstance().getAttributeParser(pc).parseAttributeValue(pc, "Name", struct.getDataStruct(tag));
					templateNames.add(name);
					break;
					
				}
				
				default: {		// perform the specified action for unknown fields in this struct
					// The unknown-field policy may throw and end parsing, or return and let the
					// loop continue.
					handleUnrecognized(pc, struct, KMIPText.getFieldName("KMIPText.FIELD_TEMPLATE_ATTRIBUTE"));
					break;
				}					
			}
		}
	}
	
	/**
	 * Forwards each element to the varargs overload, so nulls in the list are skipped there.
	 */
	public void addTemplateName(ArrayList<Name> names)
	{
		if(names != null && names.size() > 0) {
			for(int i = 0; i < names.size(); i++) {
				addTemplateName(names.get(i));
			}			
		}	
	}
	
	public void addTemplateName(Name... names)
	{
		if(names != null && names.length > 0) {
			if(templateNames == null) templateNames = new ArrayList<Name>(names.length);
			for(int i = 0; i < names.length; i++) {
				if(names[i] != null) {
					Name x = names[i];
					// Each added name is retagged 4325459 (0x420053), the tag the parser reads
					// names from; this changes the caller's Name object itself.
					x.setTag(4325459);
					templateNames.add(x);
				}
			}
		}
				
	}
	
	public void addAttribute(ArrayList<KMIPAttribute> attrList) throws KMIPException
	{
		if(attrList != null && attrList.size() > 0) {
			for(int i = 0; i < attrList.size(); i++) {
				addAttribute(attrList.get(i));
			}			
		}	
	}
	
	public void addAttribute(KMIPAttribute... attributes)
	{
		if(attributes != null && attributes.length > 0) {
			// The list is sized to the array length on first use; later calls append, so
			// duplicates are kept.
			if(this.attributes == null) this.attributes = new ArrayList<KMIPAttribute>(attributes.length);	
			for(int i = 0; i < attributes.length; i++) {
				if(attributes[i] != null) this.attributes.add(attributes[i]);
			}						
		}
	}
	
	public Name[] getTemplateNames() throws KMIPException
	{
		if(templateNames == null || templateNames.size() == 0) {
			return null;
		}else {
			// Returns a new array holding the same Name objects, in insertion order.
			Name[] names = new Name[templateNames.size()];
			for(int i = 0; i < names.length; i++) {
				names[i] = templateNames.get(i);
			}
			return names;
		}
		
	}
	
	public KMIPAttribute[] getAttributes() throws KMIPException
	{
		if(attributes == null || attributes.size() == 0) {
			return null;
		}else {
			KMIPAttribute[] attrs = new KMIPAttribute[attributes.size()];
			for(int i = 0; i < attrs.length; i++) attrs[i] = attributes.get(i);
			return attrs;
		}
	
	}
	
	public KMIPDataStruct getKMIPDataTypeObject()
	{		
		// Names come before attributes, each in insertion order; with no items the result is an
		// empty structure carrying only the tag.
		KMIPDataStruct dds = new KMIPDataStruct(this.tag);
		if(templateNames != null) {
			for(int i = 0; i < templateNames.size(); i++) {
				dds.add(templateNames.get(i).getKMIPData());
			}
		}
		if(attributes != null) {
			for(int i = 0; i < attributes.size(); i++) dds.add(attributes.get(i).getAttributeStruct());	
		}
		
		return dds;	
	}
	
	private String getTemplateAttributeString(int tag) 
	{
		// Four known tags map to their own message keys; any other tag is shown through a message
		// formatted with its hex form.
		switch(tag) {
			
			case 4325521:	return Messages.getString("KMIPTemplateAttribute.2"); //$NON-NLS-1$
			case 4325407: return Messages.getString("KMIPTemplateAttribute.3"); //$NON-NLS-1$
			case 4325477: return Messages.getString("KMIPTemplateAttribute.4"); //$NON-NLS-1$
			case 4325486: return Messages.getString("KMIPTemplateAttribute.5"); //$NON-NLS-1$
			default: return MessageFormat.format(Messages.getString("KMIPTemplateAttribute.6"), Utilities.intToHex(tag)); //$NON-NLS-1$
		}
	}
	
	public String toOnelineString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPTemplateAttribute"); //$NON-NLS-1$
		sb.append(" ("); //$NON-NLS-1$
		sb.append(getTemplateAttributeString(tag));
		sb.append(")"); //$NON-NLS-1$
		
		sb.append(" { "); //$NON-NLS-1$
		if(templateNames != null) {
			for(int i = 0; i < templateNames.size(); i++) {
				if(i == 0)
					sb.append(Utilities.getVariableValueAsString(4325459, templateNames.get(i).getKMIPData(), "")); //$NON-NLS-1$
				else
					sb.append(Utilities.getVariableValueAsString(4325459, templateNames.get(i).getKMIPData()));
			}	
		}
		if(attributes != null) {
			for(int i = 0; i < attributes.size(); i++) {
				// The first attribute gets the three-argument form only when templateNames is
				// null, so it matches the first name's treatment when there are no names.
				if(templateNames == null) {
					if(i == 0)
						sb.append(Utilities.getVariableValueAsString(4325384, attributes.get(i).getAttributeStruct(), "")); //$NON-NLS-1$		
					else
						sb.append(Utilities.getVariableValueAsString(4325384, attributes.get(i).getAttributeStruct()));
				}else {
					sb.append(Utilities.getVariableValueAsString(4325384, attributes.get(i).getAttributeStruct()));
				}
			}	
		}

		sb.append(" } "); //$NON-NLS-1$

		return sb.toString();		
	}
	
	public String toString(int style)
	{
		String retval = null;

		try {
			// style is passed straight to the formatter; any exception is logged at debug and the
			// one-line text is returned instead.
			retval = Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), style);

		}catch(Exception e) {
			logger.debug(Messages.getString("KMIPTemplateAttribute.14"), e); //$NON-NLS-1$
			retval = toOnelineString();
		}

		return retval;
	}
	
	public String toString()
	{
		// The default text uses style 0.
		return toString(0);
	}

	public void checkInput() throws IllegalArgumentException 
	{
	}

	public void checkParsed() throws KMIPException 
	{
	}

	public void handleUnrecognized(ParsingContext pc, KMIPDataTypeObject obj, String fieldName) throws KMIPException
	{
		KMIPConfig.getInstance().ignoreUnknownFields(pc, obj, fieldName);	
	}
	

}
