/*
 * Extends the 1.1 attribute parser with the Key Value Location and Key Value Present attributes.
 * Unlike its parent, it leaves the version test to the KMIPConfig singleton's
 * useThisParserVersion. When that test passes, attributes are still built as 1.1 attribute
 * objects. Only type-1 values named for the two new attributes get new value classes. Every other
 * case passes to the 1.1 parser, which then applies its own 1.1-or-later test.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.KMIPv11Attribute;
import com.ibm.tklm.kmip.attributes.KeyValueLocation;
import com.ibm.tklm.kmip.attributes.KeyValuePresent;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

public class KMIPv12AttributeParser extends KMIPv11AttributeParser {

  protected static KMSDebug debug = KMSDebug.getInstance();

  @Override
  protected KMIPAttribute parseAttribute(ParsingContext context, String name, Integer index, KMIPAttributeValue attributeValue)
      throws KMIPException {
    KMIPAttribute result = null;

    // If this check fails, the parent's own version test still runs, so a 1.1 message can still
    // get a 1.1 attribute there.
    if (KMIPConfig.getInstance().useThisParserVersion(context)) {
      result = new KMIPv11Attribute(name, index, attributeValue);
    } else {
      result = super.parseAttribute(context, name, index, attributeValue);
    }

    return result;
  }

  @Override
  public KMIPAttributeValue parseAttributeValue(ParsingContext context, String attributeName, KMIPDataTypeObject attributeValue)
      throws KMIPException {
    if (KMIPConfig.getInstance().useThisParserVersion(context)) {
      // Null values and types other than 1 skip both name checks and go straight to the parent.
      if (attributeValue != null && attributeValue.getType() == 1) {
        // 4325387 is the Attribute Value tag (0x42000B)
        KMIPDataStruct dataStruct = attributeValue.getDataStruct(4325387);
        if ("Key Value Location".equals(attributeName)) {
          return new KeyValueLocation(context, dataStruct);
        } else if ("Key Value Present".equals(attributeName)) {
          return new KeyValuePresent(context, dataStruct);
        }
      }
    }
    return super.parseAttributeValue(context, attributeName, attributeValue);
  }

  @Override
  protected KMIPAttributeValue handleUnrecognized(ParsingContext context, String attributeName, KMIPDataTypeObject attributeValue)
      throws KMIPException {

    attributeValue.getDataStruct(4325387);
    // Every unrecognized name is resolved by the 1.1 parser, which handles the X.509 certificate
    // attributes.
    return super.handleUnrecognized(context, attributeName, attributeValue);
  }
}
