/*
 * Processes incoming KMIP request messages. init loads a session-context class by name, and
 * process creates a new instance of it for each message, initialises it with the request and
 * client identity, then hands off to processMessage. processMessage walks the batch items, turns
 * each result or failure into a response batch item, and uses the context's batch error
 * continuation value to continue, stop, or undo. handleUnrecognized sends operation 28 to put and
 * answers any other operation with an error payload. init must run before process, because process
 * instantiates the class that init stores.
 */
package com.ibm.tklm.kmip.kmipadapter;

import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPErrorResponse;
import com.ibm.tklm.kmip.payloads.KMIPPutResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The default KMIP dispatcher which can be extended by subclasses.
 */

public class OutboundKMIPDispatcher extends KMIPDispatcher implements KMIPDispatcherInterface {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    protected Class<?> session;

    private static Logger logger = Logger.getLogger(OutboundKMIPDispatcher.class.getName());

    // -------------------------------------------------------------------------
    // KMIPDispatcherInterface Implementation
    // -------------------------------------------------------------------------

    @Override
    public void init(Properties props) throws Exception {
        // Check for custom session class.
        String sessionClassName = props.getProperty("KMIPSessionContext", "com.ibm.tklm.kmip.KMIPSessionContext");
        // When the property is absent, the default KMIPSessionContext class name is logged and
        // loaded.
        logger.info(Messages.getString("KMIPDispatcher.5") + sessionClassName);

        // Get the session class.
        session = Class.forName(sessionClassName);
    }

    /**
     * put ignores its arguments and always returns a put response carrying the fixed identifier
     * string "uuid".
     */
    @Override
    public KMIPResponsePayload put(KMIPBatchItem requestBatchItem, KMIPSessionContext context) throws KMIPException {
        logger.debug("putResponse...");
        KMIPResponsePayload result = null;
        result = new KMIPPutResponse("uuid");
        return result;
    }

    @Override
    public KMIPMessage process(KMIPMessage requestMessage, KMIPClientIdentification clientIdentification) throws Exception {

        KMIPMessage result = null;

        // Non-request messages are rejected with result reason 4 before any session context is
        // created.
        if (!requestMessage.isRequest()) {

            throw new KMIPException(4,
                    Messages.getString("KMIPDispatcher.0"));

        }

        // Instantiate session context and dispatch.

        KMIPSessionContext context = (KMIPSessionContext) session.newInstance();

        // The context comes from the no-argument constructor of the class loaded in init, so each
        // message gets a new context object. It must be initialised here because processMessage
        // reads the batch error continuation from it.
        context.init(requestMessage, clientIdentification);

        // Process message.

        if (result == null) {

            result = processMessage(context, requestMessage);

        }


        return result;

    }


    /**
     * Process the KMIP request message by iterating through the {@link KMIPBatchItem}s and dispatching to
     * the correct instance method of the dispatcher.
     *
     * @param context representing a client session
     * @param requestMessage the KMIP client request
     *
     * @return a KMIP response message.
     *
     * @throws KMIPException if an error occurs
     */
    @Override
    protected KMIPMessage processMessage(KMIPSessionContext context, KMIPMessage requestMessage) throws KMIPException {

        KMIPMessage response = null;

        ArrayList<KMIPBatchItem> requestBatchItems = requestMessage.getBatchItems();

        if (requestBatchItems == null) {

            throw new KMIPException(4, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_BATCH_ITEM"));

        }

        KMIPHeader requestHeader = requestMessage.getHeader();

        // Verify batch count.

        int batchCount = requestBatchItems.size();

        // A mismatch is only logged, and the loop uses the real list size. For example, a header
        // batch count of 3 with 2 items in the list logs the error and processes 2 items.
        if (batchCount != requestHeader.getBatchCount()) {

            logger.error(MessageFormat.format(Messages.getString("KMIPDispatcher.9"),
                    batchCount, requestHeader.getBatchCount()));

        }

        // Per the branches below, 2 stops at the first failure, 3 undoes processed items, and any
        // other value continues past failures.
        int errorContinuation = context.getBatchErrorContinuation();

        // 3: undo on error
        if (3 == errorContinuation) {

            // Undo support is checked before any batch item runs, so an unsupported undo request
            // fails before anything is changed.
            checkIsUndoSupported(requestMessage, context);

        }

        ArrayList<KMIPBatchItem> responseBatchItems = new ArrayList<KMIPBatchItem>(batchCount);

        for (int i = 0; i < batchCount; i++) {

            KMIPBatchItem requestBatchItem = requestBatchItems.get(i);
            // If an exception arises after the response item has been added, this flag stops the
            // catch block from adding a second response for the same request.
            boolean added = false; // Whether the response batch item is already in the list.

            if (requestBatchItem.isRequest()) {

                try {

                    KMIPBatchItem responseBatchItem = processBatchItem(requestBatchItem, context);

                    if (responseBatchItem == null) {

                        throw new Exception(Messages.getString("KMIPDispatcher.7"));

                    }

                    added = true;

                    responseBatchItems.add(responseBatchItem);

                    // A nonzero result status marks the item as failed.
                    if (responseBatchItem.getResultStatus().intValue() != 0) {

                        // With 2, break leaves the failed item as the last response. With 3,
                        // undo's message is returned directly and the normal response building is
                        // skipped.
                        if (errorContinuation == 2) {

                            // Stop processing and return failed response.

                            break;

                        } else if (errorContinuation == 3) {

                            // Undo processed batch items and return failed response.

                            return undo(requestMessage, responseBatchItem, responseBatchItems, context);

                        } // Else, continue.

                    }

                } catch (Exception e) {

                    logger.error(MessageFormat.format(Messages.getString("KMIPDispatcher.10"),
                            requestBatchItem.toString()), e);

                    // Only items that were never added get an error entry here.
                    if (added == false) { // Haven't added batch item to response.

                        // A KMIPException supplies its own result reason and message, while any
                        // other exception gets reason 256 with the exception's message.
                        if (e instanceof KMIPException) {

                            responseBatchItems.add(new KMIPBatchItem(
                                    requestBatchItem.getOperation(),
                                    requestBatchItem.getUniqueMessageID(),
                                    ((KMIPException) e).getResultReason(),
                                    ((KMIPException) e).getResultMessage()));

                        } else {

                            responseBatchItems.add(new KMIPBatchItem(
                                    requestBatchItem.getOperation(),
                                    requestBatchItem.getUniqueMessageID(),
                                    256,
                                    e.getMessage()));

                        }

                    }

                    // In the failure paths only 2 ends the loop; any other value, including 3,
                    // moves on to the next item.
                    if (context.getBatchErrorContinuation() == 2) {

                        // Stop processing and return failed response.

                        break;

                    }

                }

            } else {

                String message = Messages.getString("KMIPDispatcher.11");

                logger.error(message);

                // A batch item that is not a request is answered with result reason 7 and still
                // occupies a slot in the response.
                responseBatchItems.add(new KMIPBatchItem(
                        requestBatchItem.getOperation(),
                        requestBatchItem.getUniqueMessageID(),
                        7,
                        message));

                if (context.getBatchErrorContinuation() == 2) {

                    // Stop processing and return failed response.

                    break;

                }

            }

        }

        // The response header is built from the request header. When processing stops early, the
        // response can hold fewer items than the request.
        response = new KMIPMessage(KMIPHeader.createResponseHeader(requestHeader), responseBatchItems);

        return response;

    }


    /**
     * Handle unrecognized BatchItem.
     *
     * @param requestBatchItem to dispatch to operation
     * @param context representing a client session
     *
     * @return response payload
     *
     * @throws KMIPException if an error occurs
     */
    @Override
    protected KMIPResponsePayload handleUnrecognized(KMIPBatchItem requestBatchItem, KMIPSessionContext context) throws KMIPException {

        KMIPResponsePayload response = null;

        int operation = requestBatchItem.getOperation();

        // Operation 28 is handled locally by put. Every other operation produces an
        // unsupported-operation error instead of an exception.
        switch (operation) {

        case 28:

        	response = put(requestBatchItem, context);

            break;



        default:

            // Return an error response for the unsupported operation.

            String operationName = Utilities.getEnumerationAsString(4325468, operation);

            // If no enumeration name exists for the value, the operation is shown in hex in the
            // log and error text.
            if (operationName == null) {

                operationName = Utilities.intToHex(operation);

            }

            logger.error(MessageFormat.format("Unknown operation: {0}", operationName));

            // The error payload carries result reason 5 and the operation code, so the response
            // still names the operation that was refused.
            response = new KMIPErrorResponse(
                    operation,
                    5,
                    MessageFormat.format("Operation not supported: {0}", operationName));

            break;

        }

        return response;

    }

}
