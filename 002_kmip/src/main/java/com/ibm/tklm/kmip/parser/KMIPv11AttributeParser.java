/*
 * Extends the base attribute parser so that messages at protocol version 1.1 or later get 1.1
 * attribute objects. Each versioned override first asks useThisParserVersion, which compares the
 * context's version with a fixed 1.1 constant. If the test passes, the 1.1 type is built;
 * otherwise the call goes to the superclass. parseAttributeValue only claims type-1 values named
 * Digest. handleUnrecognized adds the three X.509 certificate attributes with no version check.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.Digestv11;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.KMIPv11Attribute;
import com.ibm.tklm.kmip.attributes.X509CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.X509CertificateIssuer;
import com.ibm.tklm.kmip.attributes.X509CertificateSubject;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

public class KMIPv11AttributeParser extends KMIPAttributeParser {

  /**
   * Lower bound for useThisParserVersion, so any version comparing at or above 1.1, such as 1.2,
   * also selects the 1.1 types.
   */
  private static final KMIPProtocolVersion protocolVersionv11 = new KMIPProtocolVersion(1, 1);

  @Override
  protected KMIPAttribute parseAttribute(ParsingContext context, String name, Integer index, KMIPAttributeValue attributeValue)
      throws KMIPException {
    // With a null context this test is false and the superclass builds the attribute.
    if (useThisParserVersion(context)) {
      return new KMIPv11Attribute(name, index, attributeValue);
    }
    return super.parseAttribute(context, name, index, attributeValue);
  }

  @Override
  public KMIPAttributeValue parseAttributeValue(ParsingContext context, String attributeName, KMIPDataTypeObject attributeValue)
      throws KMIPException {
    if (useThisParserVersion(context)) {
      // Only a type-1 object is unpacked here. A null value, any other type, or a type-1 value
      // with a name other than Digest goes to the superclass.
      if (attributeValue != null && attributeValue.getType() == 1) {
        // 4325387 is the Attribute Value tag (0x42000B)
        KMIPDataStruct dataStruct = attributeValue.getDataStruct(4325387);
        if ("Digest".equals(attributeName)) {
          return new Digestv11(context, dataStruct);
        }
      }
    }
    return super.parseAttributeValue(context, attributeName, attributeValue);
  }

  @Override
  protected KMIPAttributeValue handleUnrecognized(ParsingContext context, String attributeName, KMIPDataTypeObject attributeValue)
      throws KMIPException {
    // The Attribute Value field is pulled out before the name is checked, so it is fetched even
    // when none of the three X.509 names match and the superclass handles the value.
    KMIPDataStruct dataStruct = attributeValue.getDataStruct(4325387);
    if ("X.509 Certificate Identifier".equals(attributeName)) {
      return new X509CertificateIdentifier(context, dataStruct);
    } else if ("X.509 Certificate Issuer".equals(attributeName)) {
      return new X509CertificateIssuer(context, dataStruct);
    } else if ("X.509 Certificate Subject".equals(attributeName)) {
      return new X509CertificateSubject(context, dataStruct);
    }
    return super.handleUnrecognized(context, attributeName, attributeValue);
  }

  /**
   * True only for a non-null context whose version compares at or above 1.1; for example 1.0 gives
   * false and 1.2 gives true.
   */
  private boolean useThisParserVersion(ParsingContext context) {
    boolean result = false;
    if (context != null) {
      result = (context.getVersion().compareTo(protocolVersionv11) >= 0);
    }
    return result;
  }
}
