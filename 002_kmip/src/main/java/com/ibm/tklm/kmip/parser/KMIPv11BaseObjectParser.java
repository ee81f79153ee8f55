/*
 * Base-object parser that swaps in 1.1 classes for Device credentials, key wrapping and extension
 * information. Key wrapping specification and data use the same 1.1-or-later version test as the
 * attribute parser. For earlier versions or a null context they fall back to the superclass.
 * Device credentials and extension information are built without any version check.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.baseobjects.KMIPv11CredentialDevice;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingSpecification;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import org.apache.log4j.Logger;

public class KMIPv11BaseObjectParser extends KMIPBaseObjectParser {

  private static Logger logger = Logger.getLogger(KMIPv11BaseObjectParser.class.getName());

  private static final KMIPProtocolVersion protocolVersionv11 = new KMIPProtocolVersion(1, 1);

  @Override
  public KMIPCredentialValue parseCredentialValue(ParsingContext context, KMIPDataTypeObject dataObject, int credentialType) throws KMIPException {
    KMIPCredentialValue result = null;
    // credential type 2 is Device
    if (2 == credentialType) {
      result = new KMIPv11CredentialDevice(context, dataObject);
    } else {
      // Every credential type other than Device is left to the superclass.
      result = super.parseCredentialValue(context, dataObject, credentialType);
    }
    return result;
  }

  @Override
  public KMIPKeyWrappingSpecification parseKeyWrappingSpecification(ParsingContext context, KMIPDataStruct dataStruct) throws KMIPException {
    // A context below 1.1, or a null context, gets the superclass's key wrapping specification
    // instead of the 1.1 class.
    if (useThisParserVersion(context)) {
      return new KMIPv11KeyWrappingSpecification(context, dataStruct);
    }
    return super.parseKeyWrappingSpecification(context, dataStruct);
  }

  @Override
  public KMIPKeyWrappingData parseKeyWrappingData(ParsingContext context, KMIPDataStruct dataStruct) throws KMIPException {
    if (useThisParserVersion(context)) {
      return new KMIPv11KeyWrappingData(context, dataStruct);
    }
    return super.parseKeyWrappingData(context, dataStruct);
  }

  /**
   * Not an override in this class. It returns a new 1.1 extension object whatever the context's
   * version.
   */
  public KMIPv11ExtensionInformation parseExtensionInformation(ParsingContext context, KMIPDataStruct dataStruct) throws KMIPException {
    return new KMIPv11ExtensionInformation(context, dataStruct);
  }

  /**
   * Same rule as in the attribute parser: a null context yields false, and any version at or above
   * 1.1 yields true.
   */
  private boolean useThisParserVersion(ParsingContext context) {
    boolean result = false;
    if (context != null) {
      result = (context.getVersion().compareTo(protocolVersionv11) >= 0);
    }
    return result;
  }

}
