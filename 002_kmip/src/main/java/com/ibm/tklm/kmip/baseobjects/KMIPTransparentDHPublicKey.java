/*
 * Holds a Diffie-Hellman public key as up to five big-integer fields, P, Q, G, J and Y, each under
 * its own tag. It mirrors the private-key class, differing only in having Y (tag 0x4200a0) in
 * place of X and in returning type code 13. Construction is either from BigInteger values, where
 * null leaves a field unset, or by parsing a decoded structure with tag dispatch. Unknown children
 * go to handleUnrecognized. Required fields are checked only in checkParsed, and serialization
 * writes P, Q, G, J, Y in that order.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/** Transparent Diffie-Hellman Public Key Structure
 * 
 *
 */
public class KMIPTransparentDHPublicKey extends KMIPTransparentKeyMaterial
{
	private static Logger logger = Logger.getLogger(KMIPTransparentDHPublicKey.class.getName());

	// tag 0x42005e		01 - Required
	private KMIPDataBigInteger valP;		

	// tag 0x420071		02 - Optional
	private KMIPDataBigInteger valQ;
	
	// tag 0x420037		03 - Required
	private KMIPDataBigInteger valG;
	
	// tag 0x42003e		04 - Optional
	private KMIPDataBigInteger valJ;
	
	// tag 0x4200a0		05 - Required
	private KMIPDataBigInteger valY;

	/**
	 * Each non-null argument is wrapped with its field's tag; 4325536 is the 0x4200a0 tag of Y.
	 * Null arguments are accepted without complaint.
	 */
	public KMIPTransparentDHPublicKey(BigInteger p, BigInteger q, BigInteger g, BigInteger j, BigInteger y) throws KMIPException
	{
		if(p != null)
			this.valP = new KMIPDataBigInteger(4325470, p);
		if(q != null)
			this.valQ = new KMIPDataBigInteger(4325489, q);
		if(g != null)
			this.valG = new KMIPDataBigInteger(4325431, g);
		if(j != null)
			this.valJ = new KMIPDataBigInteger(4325438, j);
		if(y != null)
			this.valY = new KMIPDataBigInteger(4325536, y);
		
	}

	public KMIPTransparentDHPublicKey(ParsingContext pc, KMIPDataStruct dd) throws KMIPException
	{
		if (dd == null) {
			// The label comes from getTransparentKeyType, a constant, so it is valid even though
			// no field has been read yet.
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull(Utilities.getEnumerationAsString(4325442, getTransparentKeyType())));
		}

		ArrayList<KMIPDataTypeObject> structList = dd.getValue();

		int index = 0;
		int nfields = 0;		// number of fields in struct

		if (structList != null)
			nfields = structList.size();

		for (int i = 0; i < nfields; i++) {

			// index tracks i exactly; null children are logged at debug and skipped.
			KMIPDataTypeObject struct = structList.get(index++);
			if (struct == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = struct.getTag();
			switch (tag) {
				// tag 0x42005e		01 - Required
				case 4325470:
					// writeValue, called with the current value and tag, decides whether this
					// child replaces the field; the same rule applies to every tag below.
					if (Utilities.writeValue(valP, tag)) {
						valP = struct.getDataBigInteger(tag);
					}
					break;
					
				// tag 0x420071		02 - Optional
				case 4325489:
					if (Utilities.writeValue(valQ, tag)) {
						valQ = struct.getDataBigInteger(tag);
					}
					break;
					
				// tag 0x420037		03 - Required
				case 4325431:
					if (Utilities.writeValue(valG, tag)) {
						valG = struct.getDataBigInteger(tag);
					}
					break;
					
				// tag 0x42003e		04 - Optional
				case 4325438:
					if (Utilities.writeValue(valJ, tag)) {
						valJ = struct.getDataBigInteger(tag);
					}
					break;
					
				// tag 0x4200a0		05 - Required
				case 4325536:
					if (Utilities.writeValue(valY, tag)) {
						valY = struct.getDataBigInteger(tag);
					}
					break;
					
				default:		// perform the specified action for unknown fields in this struct
					// Any unlisted tag, including the private-key X tag, is handed to
					// handleUnrecognized with the key type's name.
					handleUnrecognized(pc, struct, Utilities.getEnumerationAsString(4325442, getTransparentKeyType()));
			}

		}
	}
	
	public int getTransparentKeyType()
	{
		// Type code 13 distinguishes this class from the private key's 12 when building error
		// labels.
		return 13;
	}
	
	public Integer getCryptographicAlgorithm()
	{
		// Same value as the private-key class, so both report one algorithm code.
		return 13;
	}

	public BigInteger getP()
	{
		if(valP == null) return null;
		else return valP.getBigInteger();
	}
	
	public BigInteger getQ()
	{
		if(valQ == null) return null;
		else return valQ.getBigInteger();
	}
	
	public BigInteger getG()
	{
		if(valG == null) return null;
		else return valG.getBigInteger();
	}
	
	public BigInteger getJ()
	{
		if(valJ == null) return null;
		else return valJ.getBigInteger();
	}
	
	public BigInteger getY()
	{
		if(valY == null) return null;
		else return valY.getBigInteger();
	}

	
	/**
	 * Get a KMIPDataTypeObject representation of the object 
	 *
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject()
	{
		KMIPDataStruct dd = new KMIPDataStruct(4325443);
		// Every field is added even when null, so an absent optional Q or J is passed to add as
		// null.
		dd.add(valP);
		dd.add(valQ);
		dd.add(valG);
		dd.add(valJ);
		dd.add(valY);
		return dd;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPTransparentDHPublicKey"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325470, valP, "")); //$NON-NLS-1$

		// Optional Q and J are printed only when set; P, G and Y are always given to the
		// formatter.
		if(valQ != null) sb.append(Utilities.getVariableValueAsString(4325489, valQ)); 
		sb.append(Utilities.getVariableValueAsString(4325431, valG)); 
		if(valJ != null) sb.append(Utilities.getVariableValueAsString(4325438, valJ)); 
		sb.append(Utilities.getVariableValueAsString(4325536, valY)); 

		sb.append(" } "); //$NON-NLS-1$

		return sb.toString();
	}
	
	public void checkParsed() throws KMIPException
	{
		// P, G and Y must all be set, or one code-7 error names all three; Q and J are not
		// checked.
		if(valP == null || valG == null || valY == null) {
			throw new KMIPException(7, KMIPText.mustAllBeSpecified("P", "G", "Y")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
