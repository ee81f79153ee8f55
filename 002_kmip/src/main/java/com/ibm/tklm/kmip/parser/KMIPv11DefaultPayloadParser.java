/*
 * Chooses the payload class for an operation code when the message is at protocol version 1.1,
 * otherwise falling back to the superclass. parsePayload matches only an exact 1.1 version, unlike
 * the attribute and base-object parsers, which accept 1.1 and later. Five operations get a 1.1
 * request class here, and Query also gets a response class. Anything not matched, including
 * responses for request-only operations, goes to the superclass. parseUnrecognized covers further
 * operations with no version check, and if none match it logs the operation in hex and throws.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPPayload;
import com.ibm.tklm.kmip.payloads.KMIPv11AddAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11CertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DeleteAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11GetAttributesRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11LocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11RecertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairResponse;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPv11DefaultPayloadParser extends KMIPDefaultPayloadParser {

  private static Logger logger = Logger.getLogger(KMIPv11DefaultPayloadParser.class
      .getName());

  @Override
  public void init(Properties props) {
    // Adds no setup of its own; the properties are handed to the superclass.
    super.init(props);
  }

  @Override
  public KMIPPayload parsePayload(ParsingContext context, int operation,
      ArrayList<KMIPDataTypeObject> fields, int req, int payloadItemCount)
      throws KMIPException {

    // The context and its version must both be non-null, since they are dereferenced before any
    // check.
    KMIPProtocolVersion version = context.getVersion();
    // Exact match: a 1.2 message skips this switch and is handled by the superclass, or by a
    // subclass override before reaching this method.
    if (version.getMajor() == 1 && version.getMinor() == 1) {
      boolean isRequest = context.getIsRequest();
      switch (operation) {
        case 0x08 :
          // For a Locate response, break leaves the switch and the superclass parses the payload.
          if (isRequest)
            return new KMIPv11LocateRequest(context, fields, req, payloadItemCount);
          break;
        case 0x0B :
          if (isRequest)
            return new KMIPv11GetAttributesRequest(context, fields, req, payloadItemCount);
          break;
        case 0x0D :
          if (isRequest)
            return new KMIPv11AddAttributeRequest(context, fields, req, payloadItemCount);
          break;
        case 0x0F :
          if (isRequest)
            return new KMIPv11DeleteAttributeRequest(context, fields, req, payloadItemCount);
          break;
        // Query is the one operation in this switch with both request and response classes, so
        // either direction returns without reaching the superclass.
        case 0x18 :
          if (isRequest)
            return new KMIPv11QueryRequest(context, fields, req, payloadItemCount);
          else
            return new KMIPv11QueryResponse(context, fields, req, payloadItemCount);
      }
    }
    return super.parsePayload(context, operation, fields, req, payloadItemCount);
  }

  @Override
  public KMIPPayload parseUnrecognized(ParsingContext context, int operation, ArrayList<KMIPDataTypeObject> fields, int req,
      int payloadItemCount) throws KMIPException {
    // Unlike parsePayload, this method applies no protocol version test.
    boolean isRequest = context.getIsRequest();
    switch (operation) {
      case 0x06 :
        if (isRequest)
          return new KMIPv11CertifyRequest(context, fields, req, payloadItemCount);
      case 0x07 :
        if (isRequest)
          return new KMIPv11RecertifyRequest(context, fields, req, payloadItemCount);
        break;
      // RekeyKeyPair and DiscoverVersions return a class for both directions, so neither reaches
      // the error below.
      case 0x1D :
        if (isRequest)
          return new KMIPv11RekeyKeyPairRequest(context, fields, req, payloadItemCount);
        else
          return new KMIPv11RekeyKeyPairResponse(context, fields, req, payloadItemCount);
      case 0x1E :
        if (isRequest)
          return new KMIPv11DiscoverVersionsRequest(context, fields, req, payloadItemCount);
        else
          return new KMIPv11DiscoverVersionsResponse(context, fields, req, payloadItemCount);
    }
    // Reached by any operation outside the switch and by a response for a request-only operation;
    // the exception carries result reason 5.
    logger.error(
        MessageFormat.format("Error parsing payload, operation: {0}, isRequest: {1}", Utilities.intToHex(operation), isRequest));
    // result reason 5 is Operation Not Supported
    throw new KMIPException(5, "Operation not supported");
  }
}
