/*
 * Subclass of KMIPAttribute that keeps its parsing, checks and equality, and adds debug logging on
 * construction and in checkParsed.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import org.apache.log4j.Logger;

public class KMIPv11Attribute extends KMIPAttribute
{
	private static Logger logger = Logger.getLogger(KMIPv11Attribute.class.getName());

	public KMIPv11Attribute(String name, Integer index, KMIPAttributeValue value) throws KMIPException
	{
		super (name, index, value);
		logger.debug("Parsed KMIPv11Attribute");
	}
	
	public KMIPv11Attribute(String name, Integer index, KMIPDataTypeObject value)
	{
		super(name, index, value);
		logger.debug("Parsed KMIPv11Attribute");
	}

	public void checkParsed() throws KMIPException
	{
		super.checkParsed();
		logger.debug("Checked parsed KMIPv11Attribute");
	}

    /**
     * Computes the same sum as the parent's hashCode but starts from a different seed, so its hash
     * values differ from those of a KMIPAttribute with the same fields.
     */
    public int hashCode()
    {
        int hash = 82123431;
        hash += attributeName.hashCode();
        if (attributeIndex != null) hash += attributeIndex.hashCode();
        if (attributeValue != null) hash += attributeValue.hashCode();
        return hash;
    }
}
