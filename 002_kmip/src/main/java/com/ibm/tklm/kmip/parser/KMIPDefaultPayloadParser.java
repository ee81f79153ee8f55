/*
 * Turns one KMIP payload structure into a typed request or response payload object, chosen by the
 * operation code passed in as tag and by whether the parsing context marks the message as a
 * request. parsePayload maps codes 1 to 28 onto a pair of payload classes. It hands the same
 * context, child list, offset and structure length to the chosen constructor, which does the
 * field-level reading. Codes 26 and 27 accept only requests. Any other code goes to
 * parseUnrecognized, which itself builds codes 29 and 30 and the request forms of 6 and 7 with the
 * v1.1 classes, and otherwise logs the code and throws. The class holds no instance fields, so
 * nothing carries over from one call to the next.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPActivateRequest;
import com.ibm.tklm.kmip.payloads.KMIPActivateResponse;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPArchiveRequest;
import com.ibm.tklm.kmip.payloads.KMIPArchiveResponse;
import com.ibm.tklm.kmip.payloads.KMIPCancelRequest;
import com.ibm.tklm.kmip.payloads.KMIPCancelResponse;
import com.ibm.tklm.kmip.payloads.KMIPCertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPCertifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPCheckRequest;
import com.ibm.tklm.kmip.payloads.KMIPCheckResponse;
import com.ibm.tklm.kmip.payloads.KMIPCreateKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateKeyPairResponse;
import com.ibm.tklm.kmip.payloads.KMIPCreateRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateResponse;
import com.ibm.tklm.kmip.payloads.KMIPDeleteAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPDeleteAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPDeriveKeyRequest;
import com.ibm.tklm.kmip.payloads.KMIPDeriveKeyResponse;
import com.ibm.tklm.kmip.payloads.KMIPDestroyRequest;
import com.ibm.tklm.kmip.payloads.KMIPDestroyResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributeListRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributeListResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributesRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributesResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetUsageAllocationRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetUsageAllocationResponse;
import com.ibm.tklm.kmip.payloads.KMIPLocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPLocateResponse;
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPNotifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseRequest;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseResponse;
import com.ibm.tklm.kmip.payloads.KMIPPayload;
import com.ibm.tklm.kmip.payloads.KMIPPollRequest;
import com.ibm.tklm.kmip.payloads.KMIPPutRequest;
import com.ibm.tklm.kmip.payloads.KMIPPutResponse;
import com.ibm.tklm.kmip.payloads.KMIPQueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPQueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecoverRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecoverResponse;
import com.ibm.tklm.kmip.payloads.KMIPRegisterRequest;
import com.ibm.tklm.kmip.payloads.KMIPRegisterResponse;
import com.ibm.tklm.kmip.payloads.KMIPRekeyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRekeyResponse;
import com.ibm.tklm.kmip.payloads.KMIPRevokeRequest;
import com.ibm.tklm.kmip.payloads.KMIPRevokeResponse;
import com.ibm.tklm.kmip.payloads.KMIPValidateRequest;
import com.ibm.tklm.kmip.payloads.KMIPValidateResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11CertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11RecertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairResponse;
import com.ibm.tklm.kmip.payloads.Messages;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Default implementation of KMIPPayloadParserInterface; parsePayload never builds a payload for a
 * code it does not list, but defers to parseUnrecognized, so a subclass can accept more codes by
 * overriding that one method.
 */
public class KMIPDefaultPayloadParser implements KMIPPayloadParserInterface {
    /**
     * Static and shared by every instance; it is written to only in parseUnrecognized, to record a
     * code that no branch accepted.
     */
    private static Logger logger = Logger
			.getLogger(KMIPDefaultPayloadParser.class.getName());

    public KMIPDefaultPayloadParser() {
        super();
    }

    /**
     * Accepts the configuration but reads nothing from it, so the dispatch below behaves the same
     * whatever properties are supplied.
     */
    @Override
    public void init(Properties configProperties) {
    	
    }
    
    /**
     * Returns a new payload object for the operation code in tag. The list, offset and
     * structLength are not read here but passed untouched to the chosen constructor, which decides
     * how much of the list to consume. With this class's parseUnrecognized the result is never
     * null: each path either assigns rv, throws, or returns an object built by a constructor.
     */
    @Override
    public KMIPPayload parsePayload(ParsingContext parsingContext, int tag,
            ArrayList<KMIPDataTypeObject> list, int offset, int structLength)
            throws KMIPException {

        // Read once before the switch and used in every case to pick the Request or Response
        // class. A context with the wrong direction therefore builds the wrong type, for example
        // code 10 in a response context yields KMIPGetResponse.
        boolean isRequest = parsingContext.getIsRequest();
        // Assigned by exactly one case or by the default branch; any path that cannot assign it
        // throws instead.
        KMIPPayload rv = null;

        // tag is the KMIP operation code
        switch (tag) {
            // Every numbered case follows the same pattern: a request builds the Request class and
            // anything else builds the Response class, with the four arguments passed through
            // unchanged. For example, tag 1 in a request context yields a KMIPCreateRequest.
            case 1:
                if (isRequest)
                    rv = new KMIPCreateRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPCreateResponse(parsingContext, list, offset,
                            structLength);
                // Each break ends its case; without it control would fall into the next case and
                // overwrite rv with that case's payload, for example a Create request would become
                // a CreateKeyPair request.
                break;
            case 2:
                if (isRequest)
                    rv = new KMIPCreateKeyPairRequest(parsingContext, list,
                            offset, structLength);
                else
                    rv = new KMIPCreateKeyPairResponse(parsingContext, list,
                            offset, structLength);
                break;
            case 3:
                if (isRequest)
                    rv = new KMIPRegisterRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPRegisterResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 4:
                if (isRequest)
                    rv = new KMIPRekeyRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPRekeyResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 5:
                if (isRequest)
                    rv = new KMIPDeriveKeyRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPDeriveKeyResponse(parsingContext, list,
                            offset, structLength);
                break;
            case 6:
                if (isRequest)
                    rv = new KMIPCertifyRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPCertifyResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 7:
                if (isRequest)
                    rv = new KMIPRecertifyRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPRecertifyResponse(parsingContext, list,
                            offset, structLength);
                break;
            case 8:
                if (isRequest)
                    rv = new KMIPLocateRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPLocateResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 9:
                if (isRequest)
                    rv = new KMIPCheckRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPCheckResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 10:
                if (isRequest)
                    rv = new KMIPGetRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPGetResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 11:
                if (isRequest)
                    rv = new KMIPGetAttributesRequest(parsingContext, list,
                            offset, structLength);
                else
                    rv = new KMIPGetAttributesResponse(parsingContext, list,
                            offset, structLength);
                break;
            case 12:
                if (isRequest)
                    rv = new KMIPGetAttributeListRequest(parsingContext, list,
                            offset, structLength);
                else
                    rv = new KMIPGetAttributeListResponse(parsingContext, list,
                            offset, structLength);
                break;
            case 13:
                if (isRequest)
                    rv = new KMIPAddAttributeRequest(parsingContext, list,
                            offset, structLength);
                else
                    rv = new KMIPAddAttributeResponse(parsingContext, list,
                            offset, structLength);
                break;
            case 14:
                if (isRequest)
                    rv = new KMIPModifyAttributeRequest(parsingContext, list,
                            offset, structLength);
                else
                    rv = new KMIPModifyAttributeResponse(parsingContext, list,
                            offset, structLength);
                break;
            case 15:
                if (isRequest)
                    rv = new KMIPDeleteAttributeRequest(parsingContext, list,
                            offset, structLength);
                else
                    rv = new KMIPDeleteAttributeResponse(parsingContext, list,
                            offset, structLength);
                break;
            case 16:
                if (isRequest)
                    rv = new KMIPObtainLeaseRequest(parsingContext, list,
                            offset, structLength);
                else
                    rv = new KMIPObtainLeaseResponse(parsingContext, list,
                            offset, structLength);
                break;
            case 17:
                if (isRequest)
                    rv = new KMIPGetUsageAllocationRequest(parsingContext,
                            list, offset, structLength);
                else
                    rv = new KMIPGetUsageAllocationResponse(parsingContext,
                            list, offset, structLength);
                break;
            case 18:
                if (isRequest)
                    rv = new KMIPActivateRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPActivateResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 19:
                if (isRequest)
                    rv = new KMIPRevokeRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPRevokeResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 20:
                if (isRequest)
                    rv = new KMIPDestroyRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPDestroyResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 21:
                if (isRequest)
                    rv = new KMIPArchiveRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPArchiveResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 22:
                if (isRequest)
                    rv = new KMIPRecoverRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPRecoverResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 23:
                if (isRequest)
                    rv = new KMIPValidateRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPValidateResponse(parsingContext, list, offset,
                            structLength);
                break;
            // Code 24 is dispatched like the other paired codes; only 26 and 27 differ by having
            // no response class here.
            case 24:
                if (isRequest)
                    rv = new KMIPQueryRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPQueryResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 25:
                if (isRequest)
                    rv = new KMIPCancelRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPCancelResponse(parsingContext, list, offset,
                            structLength);
                break;
            case 26:
                // Code 26 has only a request class here. A response context fails with
                // KMIPException code 4 and a localized message, before any payload is built.
                if (!isRequest)
                    throw new KMIPException(4,
                            Messages.getString("KMIPPayload.0")); //$NON-NLS-1$
                // Reached only when isRequest is true, because the branch above throws otherwise.
                rv = new KMIPPollRequest(parsingContext, list, offset,
                        structLength);
                break;
            case 27:
                // Same request-only rule as code 26, but with its own message key so the two
                // failures can be told apart.
                if (!isRequest)
                    throw new KMIPException(4,
                            Messages.getString("KMIPPayload.1")); //$NON-NLS-1$
                rv = new KMIPNotifyRequest(parsingContext, list, offset,
                        structLength);
                break;
            // Code 28 is the highest code handled directly; everything above it, and anything
            // below 1, reaches the default branch.
            case 28:
                if (isRequest)
                    rv = new KMIPPutRequest(parsingContext, list, offset,
                            structLength);
                else
                    rv = new KMIPPutResponse(parsingContext, list, offset,
                            structLength);
                break;

            // Any code outside 1 to 28 lands here, including 29 and 30. Whatever parseUnrecognized
            // returns or throws passes straight back to the caller.
            default:
                rv = parseUnrecognized(parsingContext, tag, list, offset,
                        structLength);
                break;
        }

        return rv;
    }

    /****
     * Parses the KMIP 1.1 payloads (Certify and Recertify requests, Rekey Key
     * Pair, Discover Versions); any other tag is logged and rejected.
     */
    @Override
    public KMIPPayload parseUnrecognized(ParsingContext parsingContext,
            int tag, ArrayList<KMIPDataTypeObject> list, int offset,
            int structLength) throws KMIPException {

        // Direction is read from the context again because this method is public and can be called
        // without going through parsePayload.
        boolean isRequest = parsingContext.getIsRequest();

        switch (tag) {
 
            // A request for code 6 returns a KMIPv11CertifyRequest. A response has neither a
            // return nor a break here, so control continues into case 7's check. There isRequest
            // is still false, so the break runs and the log-and-throw path below is reached.
            case 6: {
            	if (isRequest)
                    return new KMIPv11CertifyRequest(parsingContext, list,
                            offset, structLength);
            }
            case 7: {
                if (isRequest)
                    return new KMIPv11RecertifyRequest(parsingContext, list,
                            offset, structLength);	
                // A response for code 7 leaves the switch here and ends in the log-and-throw path.
                break;
            }
            // Code 29 returns for both directions, so it never reaches the error path.
            case 29:
                if (isRequest)
                    return new KMIPv11RekeyKeyPairRequest(parsingContext, list,
                            offset, structLength);
                else
                    return new KMIPv11RekeyKeyPairResponse(parsingContext,
                            list, offset, structLength);
            // Code 30 likewise returns for both directions; there is no break after it because
            // both branches return.
            case 30:
                if (isRequest)
                    return new KMIPv11DiscoverVersionsRequest(parsingContext,
                            list, offset, structLength);
                else
                    return new KMIPv11DiscoverVersionsResponse(parsingContext,
                            list, offset, structLength);
            
        }
        // If we get here, we do not have a parser for this payload type...
        logger.error(MessageFormat.format(Messages
                .getString("KMIPPayload.3"), //$NON-NLS-1$
                Utilities.intToHex(tag), isRequest));

        // Every code that did not return above is first logged with the tag in hex and the
        // direction flag, then rejected here. For example, tag 31 in a request context is logged
        // with isRequest true and fails with code 4.
        throw new KMIPException(4,
        		Messages.getString("KMIPPayload.4")); //$NON-NLS-1$
    }

    

}
