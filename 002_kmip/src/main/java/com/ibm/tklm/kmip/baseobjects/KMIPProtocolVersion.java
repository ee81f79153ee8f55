/*
 * Holds a protocol version as two integer fields, major and minor, built either from plain
 * integers or by parsing a decoded structure, and can be turned back into a structure. Parsing
 * walks the structure's child items and dispatches on each item's tag. It stores major or minor
 * when Utilities.writeValue allows it and passes any other tag to the configured unknown-field
 * handling. It then requires both fields. Versions order by major, then minor; equals, hashCode
 * and compareTo expect both fields to be set, which the parsing constructor guarantees but the
 * integer constructor does not when given null.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/** ProtocolVersion Structure
 * 
 */
public class KMIPProtocolVersion implements Comparable<KMIPProtocolVersion>, KMIPProtocolObject
{
	private static Logger logger = Logger.getLogger(KMIPProtocolVersion.class.getName());

	// tag 0x42006a     01 - Required
	private KMIPDataInteger major;		

	// tag 0x42006b     02 - Required
	private KMIPDataInteger minor;

	/**
	 * A null argument leaves its field unset, and nothing here rejects that; checkParsed reports
	 * it later. 4325482 and 4325483 are the 0x42006a and 0x42006b tags noted on the fields.
	 */
	public KMIPProtocolVersion(Integer major, Integer minor)
	{
		if(major != null)
			this.major = new KMIPDataInteger(4325482, major);
		if(minor != null)
			this.minor = new KMIPDataInteger(4325483, minor);
	}
	
	public KMIPProtocolVersion(ParsingContext pc, KMIPDataStruct dd) throws KMIPException
	{
		if (dd == null) {
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_PROTOCOL_VERSION"));
		}

		ArrayList<KMIPDataTypeObject> structList = dd.getValue();

		// index is advanced once per loop pass, so it always equals i; a null child is logged at
		// debug and skipped.
		int index = 0;
		int nfields = 0;		// number of fields in struct

		if (structList != null)
			nfields = structList.size();

		for (int i = 0; i < nfields; i++) {

			KMIPDataTypeObject struct = structList.get(index++);
			if (struct == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = struct.getTag();
			switch (tag) {
				// tag 0x42006a     01 - Required
				case 4325482:
					// The field is replaced only when Utilities.writeValue approves, given the
					// field's current value and the tag; otherwise the child is ignored.
					if (Utilities.writeValue(major, tag)) {
						major = struct.getDataInteger(tag);
					}
					break;
					
				// tag 0x42006b     02 - Required
				case 4325483:
					if (Utilities.writeValue(minor, tag)) {
						minor = struct.getDataInteger(tag);
					}
					break;
					
				default:		// perform the specified action for unknown fields in this struct
					handleUnrecognized(pc, struct, KMIPText.getFieldName("KMIPText.FIELD_PROTOCOL_VERSION"));
			}

		}

		// Both fields are required after the loop; a missing one fails with code 4, the same code
		// checkParsed uses.
		if (major == null) {
			throw new KMIPException(4, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_PROTOCOL_VERSION_MAJOR"));
		}

		if (minor == null) {
			throw new KMIPException(4, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_PROTOCOL_VERSION_MINOR"));
		}
		
	}

	public Integer getMajor()
	{
		if(major == null) return null;
		else return major.getValue();
	}

	public Integer getMinor()
	{
		if(minor == null) return null;
		else return minor.getValue();
	}


	
	/**
	 * Get a KMIPDataTypeObject representation of the object 
	 *
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject()
	{		
		// Unset fields are left out of the structure rather than added as null; 4325481 is tag
		// 0x420069, one below the major field's tag.
		KMIPDataStruct dd = new KMIPDataStruct(4325481);
		if(major != null) dd.add(major);
		if(minor != null) dd.add(minor);
		return dd;	
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPProtocolVersion"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325482, major, "")); //$NON-NLS-1$

		sb.append(Utilities.getVariableValueAsString(4325483, minor)); //$NON-NLS-1$

		sb.append(" } "); //$NON-NLS-1$

		return sb.toString();
	}
	
	public int hashCode() 
	{
		// Sums the constant and both field hashes, so equal versions hash alike; a null field
		// throws NullPointerException here.
		int h = 5305643;

		h += major.hashCode();
		h += minor.hashCode();

		return h;
	}
	
	public boolean equals(Object b)
	{
		if(b == null ) return false;
		if(b instanceof KMIPProtocolVersion)
		{
			KMIPProtocolVersion tb = (KMIPProtocolVersion)b;
			// Only another KMIPProtocolVersion can be equal, and both fields must match by their
			// own equals.
			if(major.equals(tb.major) == false) return false;
			return minor.equals(tb.minor);
		}
		else return false;
	}
	
	public int compareTo(KMIPProtocolVersion a)
	{
		if(a == null) throw new NullPointerException("Protocol version to compare against is null"); //$NON-NLS-1$
		// The getters are unboxed, so a null field in either version throws. Example: 1.4 against
		// 2.0 returns -1 on the major step; 1.4 against 1.2 returns 1 on the minor step.
		if(getMajor() > a.getMajor()) return 1;
		else if(getMajor() < a.getMajor()) return -1;
		if(getMinor() > a.getMinor()) return 1;
		else if(getMinor() < a.getMinor()) return -1;
		else return 0;			
	}

	// **************************************************
	// * Validates the contents of the KMIP object
	// **************************************************	
	public void checkInput() throws IllegalArgumentException
	{
		// Rewraps a validation failure as IllegalArgumentException, keeping only its message.
		try {
			checkParsed();
		}
		catch(KMIPException kex) {
			throw new IllegalArgumentException(kex.getMessage());
		}
	}

	
	public void checkParsed() throws KMIPException
	{
		if(major == null) throw new KMIPException(4, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_PROTOCOL_VERSION_MAJOR"));
		if(minor == null) throw new KMIPException(4, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_PROTOCOL_VERSION_MINOR"));
	}

	
	public void handleUnrecognized(ParsingContext pc, KMIPDataTypeObject tag, String fieldName) throws KMIPException
	{
		// What happens to an unknown child is decided by the KMIPConfig singleton with the parsing
		// context; it may throw KMIPException.
		KMIPConfig.getInstance().ignoreUnknownFields(pc, tag, fieldName);
	}
	
}
