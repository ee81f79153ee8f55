/*
 * Adds the 1.2 Query payload classes on top of the 1.1 payload parser. Only an exact 1.2 version
 * with operation 0x18 is caught here, for both request and response. Every other combination goes
 * to the 1.1 parser, which skips its own 1.1 switch for a 1.2 message.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPPayload;
import com.ibm.tklm.kmip.payloads.KMIPv12QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12QueryResponse;

import java.util.ArrayList;
import java.util.Properties;

public class KMIPv12DefaultPayloadParser extends KMIPv11DefaultPayloadParser {

  @Override
  public void init(Properties props) {
    super.init(props);
  }

  @Override
  public KMIPPayload parsePayload(ParsingContext context, int operation,
      ArrayList<KMIPDataTypeObject> fields, int req, int payloadItemCount)
      throws KMIPException {
    // The context and its version must be set, since neither is checked for null.
    KMIPProtocolVersion version = context.getVersion();
    if (version.getMajor() == 1 && version.getMinor() == 2) {
      boolean isRequest = context.getIsRequest();
      switch (operation) {
      case 0x18:
        if (isRequest) {
          return new KMIPv12QueryRequest(context, fields, req, payloadItemCount);
        } else {
          return new KMIPv12QueryResponse(context, fields, req, payloadItemCount);
        }
      }
    }
    return super.parsePayload(context, operation, fields, req, payloadItemCount);
  }
}
