/*
 * Holds a Diffie-Hellman private key as up to five big-integer fields, P, Q, G, J and X, each
 * stored under its own tag. It is built either from BigInteger values, where null leaves a field
 * unset, or by parsing a decoded structure and dispatching each child on its tag. Unknown tags go
 * to handleUnrecognized, labelled with this key type's name. The parsing constructor does not
 * require any field; checkParsed separately demands P, G and X. getKMIPDataTypeObject writes the
 * fields in P, Q, G, J, X order inside a 4325443 structure.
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

/** Transparent Diffie-Hellman Private Key Structure
 * 
 *
 */
public class KMIPTransparentDHPrivateKey extends KMIPTransparentKeyMaterial
{
	private static Logger logger = Logger.getLogger(KMIPTransparentDHPrivateKey.class.getName());

	// tag 0x42005e		01 - Required
	private KMIPDataBigInteger valP;		

	// tag 0x420071		02 - Optional
	private KMIPDataBigInteger valQ;
	
	// tag 0x420037		03 - Required
	private KMIPDataBigInteger valG;
	
	// tag 0x42003e		04 - Optional
	private KMIPDataBigInteger valJ;
	
	// tag 0x42009f		05 - Required
	private KMIPDataBigInteger valX;

	/**
	 * 4325470, 4325489, 4325431, 4325438 and 4325535 are the hex tags noted on the fields; no
	 * field is required here.
	 */
	public KMIPTransparentDHPrivateKey(BigInteger p, BigInteger q, BigInteger g, BigInteger j, BigInteger x) throws KMIPException
	{

		if(p != null)
			this.valP = new KMIPDataBigInteger(4325470, p);
		if(q != null)
			this.valQ = new KMIPDataBigInteger(4325489, q);
		if(g != null)
			this.valG = new KMIPDataBigInteger(4325431, g);
		if(j != null)
			this.valJ = new KMIPDataBigInteger(4325438, j);
		if(x != null)
			this.valX = new KMIPDataBigInteger(4325535, x);
		
	}

	public KMIPTransparentDHPrivateKey(ParsingContext pc, KMIPDataStruct dd) throws KMIPException
	{
		if (dd == null) {
			// The error label is built from enumeration 4325442 and getTransparentKeyType, which
			// returns a constant, so calling it before any field is set is harmless.
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull(Utilities.getEnumerationAsString(4325442, getTransparentKeyType())));
		}

		ArrayList<KMIPDataTypeObject> structList = dd.getValue();

		int index = 0;
		int nfields = 0;		// number of fields in struct

		if (structList != null)
			nfields = structList.size();

		for (int i = 0; i < nfields; i++) {

			// index always equals i; a null child is logged at debug and skipped.
			KMIPDataTypeObject struct = structList.get(index++);
			if (struct == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = struct.getTag();
			switch (tag) {
				// tag 0x42005e		01 - Required
				case 4325470:
					// As with every field below, the value is replaced only when
					// Utilities.writeValue approves, given the current value and the tag.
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
					
				// tag 0x42009f		05 - Required
				case 4325535:
					if (Utilities.writeValue(valX, tag)) {
						valX = struct.getDataBigInteger(tag);
					}
					break;
					
				default:		// perform the specified action for unknown fields in this struct
					// Unknown children go to handleUnrecognized, which is not defined in this
					// class, so the superclass's handling applies.
					handleUnrecognized(pc, struct, Utilities.getEnumerationAsString(4325442, getTransparentKeyType()));
			}

		}
	}
	
	public int getTransparentKeyType()
	{
		// Fixed type code used with enumeration 4325442 to label errors; the public-key class
		// returns 13 instead.
		return 12;
	}
	
	public Integer getCryptographicAlgorithm()
	{
		// Returns 13, the same value the public-key class returns.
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
	
	public BigInteger getX()
	{
		if(valX == null) return null;
		else return valX.getBigInteger();
	}

	
	/**
	 * Get a KMIPDataTypeObject representation of the object 
	 *
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject()
	{
		KMIPDataStruct dd = new KMIPDataStruct(4325443);
		// Fields are added without null checks, so an unset optional Q or J reaches add as null.
		dd.add(valP);
		dd.add(valQ);
		dd.add(valG);
		dd.add(valJ);
		dd.add(valX);
		return dd;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPTransparentDHPrivateKey"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(4325470, valP, "")); //$NON-NLS-1$

		// Q and J appear in the text only when set; P, G and X are always passed to the formatter.
		if(valQ != null) sb.append(Utilities.getVariableValueAsString(4325489, valQ)); 
		sb.append(Utilities.getVariableValueAsString(4325431, valG)); 
		if(valJ != null) sb.append(Utilities.getVariableValueAsString(4325438, valJ)); 
		sb.append(Utilities.getVariableValueAsString(4325535, valX)); 

		sb.append(" } "); //$NON-NLS-1$

		return sb.toString();
	}
	
	public void checkParsed() throws KMIPException
	{
		// One check covers the three required fields with error code 7; Q and J may be absent.
		if(valP == null || valG == null || valX == null) {
			throw new KMIPException(7, KMIPText.mustAllBeSpecified("P", "G", "X")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
}
