/*
 * Base-object parser for the 1.2 layer, reusing the 1.1 classes rather than adding new ones.
 * Credential parsing and extension information repeat the parent's logic: Device credentials and
 * extension information become 1.1 objects without a version check. Key wrapping specification and
 * data take the 1.1 class when the KMIPConfig singleton's version test passes. Otherwise the
 * parent's own 1.1-or-later test decides.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.baseobjects.KMIPv11CredentialDevice;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingSpecification;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

public class KMIPv12BaseObjectParser extends KMIPv11BaseObjectParser {

  @Override
  public KMIPCredentialValue parseCredentialValue(ParsingContext context, KMIPDataTypeObject dataObject, int credentialType) throws KMIPException {
    KMIPCredentialValue result = null;
    // credential type 2 is Device
    if (2 == credentialType) {
      result = new KMIPv11CredentialDevice(context, dataObject);
    } else {
      // Credential type 2 is caught above, so the 1.1 parser is reached here only for other types,
      // and its own Device case never runs from this path.
      result = super.parseCredentialValue(context, dataObject, credentialType);
    }
    return result;
  }

  @Override
  public KMIPKeyWrappingSpecification parseKeyWrappingSpecification(ParsingContext context, KMIPDataStruct dataStruct) throws KMIPException {
    // Two version tests apply in turn: first KMIPConfig's here, then, if it fails, the 1.1
    // parser's comparison against 1.1 inside super.
    return KMIPConfig.getInstance().useThisParserVersion(context) ? new KMIPv11KeyWrappingSpecification(context, dataStruct)
        : super.parseKeyWrappingSpecification(context, dataStruct);
  }

  @Override
  public KMIPKeyWrappingData parseKeyWrappingData(ParsingContext context, KMIPDataStruct dataStruct) throws KMIPException {
    return KMIPConfig.getInstance().useThisParserVersion(context) ? new KMIPv11KeyWrappingData(context, dataStruct)
        : super.parseKeyWrappingData(context, dataStruct);
  }

  @Override
  public KMIPv11ExtensionInformation parseExtensionInformation(ParsingContext context, KMIPDataStruct dataStruct) throws KMIPException {
    // Returns the same class as the parent and ignores the context.
    return new KMIPv11ExtensionInformation(context, dataStruct);
  }
}
