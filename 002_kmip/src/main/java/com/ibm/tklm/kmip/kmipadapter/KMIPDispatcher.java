/*
 * Dispatches a KMIP request message to a pluggable adapter one batch item at a time and assembles
 * the response message. init loads the adapter class and the session-context class by name and
 * must run before process, which uses both fields. process creates a fresh session context, opens
 * an adapter transaction, runs processMessage (or builds error items if the transaction cannot
 * start) and then ends the transaction with the response. processMessage routes each item through
 * processBatchItem's operation-code switch to a protected per-operation method that forwards to
 * the adapter, and applies the batch error continuation option after a failed item.
 */
package com.ibm.tklm.kmip.kmipadapter;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPCheckResponse;
import com.ibm.tklm.kmip.payloads.KMIPErrorResponse;
import com.ibm.tklm.kmip.payloads.KMIPPendingResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPDispatcher implements KMIPDispatcherInterface {
	private static Logger logger = Logger
			.getLogger(KMIPDispatcher.class.getName());

	/**
	 * Adapter that performs every operation; set once by init and then shared by all later process
	 * calls.
	 */
	protected KLMAdapterInterface klmAdapter;
	/**
	 * Session context class loaded by init; process instantiates it once per message, so it needs
	 * a public no-argument constructor and must be assignable to KMIPSessionContext.
	 */
	protected Class<?> session;

	/*
	 * Initilize the dispatcher
	 */
	@Override
	public void init(Properties props) throws Exception {
		// Required property: without it init throws before any field is set.
		String adapterClass = props.getProperty("KLMAdapter");
		if (adapterClass == null) {
			throw new Exception(Messages.getString("KMIPDispatcher.1"));
		}
		logger.info(Messages.getString("KMIPDispatcher.2") + adapterClass);
		// The named class needs a public no-argument constructor and must implement
		// KLMAdapterInterface, otherwise newInstance or the cast fails and init throws.
		klmAdapter = (KLMAdapterInterface) Class.forName(adapterClass)
				.newInstance();
		klmAdapter.init(props);

		// Falls back to the base context class when the property is absent.
		String contextClass = props.getProperty("KMIPSessionContext",
				"com.ibm.tklm.kmip.KMIPSessionContext");
		logger.info(Messages.getString("KMIPDispatcher.5") + contextClass);
		session = Class.forName(contextClass);
	}

	/*
	 * Process KMIP message
	 */
	@Override
	public KMIPMessage process(KMIPMessage message,
			KMIPClientIdentification client) throws Exception {
		// Only request messages are accepted; a response message is rejected with an exception
		// instead of an answer.
		if (!message.isRequest()) {
			throw new KMIPException(4,
					Messages.getString("KMIPDispatcher.0"));
		}

		// A new context per message keeps state from one message out of the next; session is null
		// here if init has not run.
		KMIPSessionContext context = (KMIPSessionContext) session.newInstance();
		context.init(message, client);

		KMIPMessage response = null;
		try {
			// If this throws KMIPException, the catch builds the whole response and processMessage
			// is skipped below.
			klmAdapter.startTransaction(context);
		} catch (KMIPException e1) {
			// The transaction could not be started: answer the batch items with an error
			ArrayList<KMIPBatchItem> items = message.getBatchItems();
			// With no batch items there is nothing to answer, so the exception escapes process
			// before the finally block, and endTransaction is not called.
			if (items == null || items.size() < 1) {
				throw new KMIPException(4,
						KMIPText
								.getErrorFieldIsNull("KMIPText.FIELD_BATCH_ITEM"));
			}
			KMIPHeader header = message.getHeader();
			int size = items.size();
			ArrayList<KMIPBatchItem> responseItems = new ArrayList<KMIPBatchItem>(
					size);
			// A missing option is treated as 2. For three items, option 2 or any value other than
			// 1 yields a single error item for the first, while option 1 yields three.
			Integer continuation = header.getBatchErrorContinuationOption();
			if (continuation == null) {
				continuation = 2;
			}
			for (int i = 0; i < size; ++i) {
				KMIPBatchItem item = items.get(i);
				// Each item must carry an operation, or intValue throws NullPointerException.
				Integer operationCode = item.getOperation();
				KMIPErrorResponse errorRes = new KMIPErrorResponse(
						operationCode.intValue(), 3,
						e1.getResultMessage());
				KMIPBatchItem responseItem = new KMIPBatchItem(operationCode.intValue(),
						item.getUniqueMessageID(), errorRes);

				responseItems.add(responseItem);

				if (continuation.intValue() != 1) {
					break;
				}
			}
			response = new KMIPMessage(
					KMIPHeader.createResponseHeader(header), responseItems);
		}

		try {
			// Non-null only when the transaction could not be started.
			if (response == null) {
				response = processMessage(context, message);
			}
		} finally {
			// endTransaction also runs when processMessage throws. The response is then null,
			// and the exception propagates after it.
			klmAdapter.endTransaction(context, response);
		}
		return response;
	}

	/*
	 * Process all batch items
	 */
	protected KMIPMessage processMessage(KMIPSessionContext context,
			KMIPMessage message) throws KMIPException {
		// A null list throws; an empty list yields a response with no items.
		ArrayList<KMIPBatchItem> items = message.getBatchItems();
		if (items == null) {
			throw new KMIPException(4,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_BATCH_ITEM"));
		}
		KMIPHeader header = message.getHeader();
		int size = items.size();
		// A mismatch is only logged; the loop follows the actual list, so a header count of 3 with
		// 2 items processes 2.
		int count = header.getBatchCount();
		if (size != count) {
			logger.error(MessageFormat.format(
					Messages.getString("KMIPDispatcher.9"), size, count));
		}
		// Read from the context, whereas the transaction-failure path in process reads the header
		// directly.
		int continuation = context.getBatchErrorContinuation();
		// The base checkIsUndoSupported always throws, so option 3 fails the whole message before
		// any item runs unless a subclass overrides it.
		if (3 == continuation) {
			checkIsUndoSupported(message, context);
		}
		ArrayList<KMIPBatchItem> responseItems = new ArrayList<KMIPBatchItem>(
				size);
		for (int i = 0; i < size; ++i) {
			KMIPBatchItem item = items.get(i);
			if (item.isRequest()) {
				// Tells the catch whether this item already has a response entry, so a later
				// exception adds no second entry for it.
				boolean itemResponded = false;
				try {
					KMIPBatchItem responseItem = processBatchItem(item, context);
					if (responseItem == null) {
						throw new Exception(
								Messages.getString("KMIPDispatcher.7"));
					}

					itemResponded = true;
					responseItems.add(responseItem);

					Integer itemResultStatus = responseItem.getResultStatus();
					// Status 0 moves on to the next item; any other status is a failure handled by
					// the continuation option.
					if (itemResultStatus.intValue() == 0) {
						continue;
					}

					// Option 2 stops the batch after the failed item; option 1 falls through to
					// the next item.
					if (continuation == 2) {
						break;
					}

					// A KMIPException from undo is caught below like any item failure; since the
					// item has responded and the option is 3, the loop then goes on.
					if (continuation == 3) {
						return undo(message, responseItem, responseItems,
								context);
					}

				} catch (Exception e) {
					logger.error(MessageFormat.format(
							Messages.getString("KMIPDispatcher.10"),
							item.toString()), e);
					// A KMIPException supplies its own reason and message; any other exception
					// gets reason 256 and its message, such as the null-response exception thrown
					// above.
					if (!itemResponded) {
						if (e instanceof KMIPException) {
							responseItems.add(new KMIPBatchItem(item
									.getOperation(), item
									.getUniqueMessageID(),
									((KMIPException) e).getResultReason(),
									((KMIPException) e).getResultMessage()));
						} else {
							responseItems.add(new KMIPBatchItem(
									item.getOperation(), item
											.getUniqueMessageID(),
									256, e
											.getMessage()));
						}
					}

					// Only option 2 stops after a failed item; other options continue with the
					// next item.
					if (context.getBatchErrorContinuation() == 2) {
						break;
					}
				}

			} else {
				// A non-request item gets an error entry with reason 7, and the loop continues
				// unless option 2 is set.
				String message1 = Messages.getString("KMIPDispatcher.11");
				logger.error(message1);
				responseItems.add(new KMIPBatchItem(item.getOperation(), item
						.getUniqueMessageID(),
						7, message1));

				if (context.getBatchErrorContinuation() == 2) {
					break;
				}
			}
		}

		return new KMIPMessage(KMIPHeader.createResponseHeader(header),
				responseItems);
	}

	/**
	 * Hook for option 3; the base always throws, so processMessage fails and process's finally
	 * calls endTransaction with a null response.
	 */
	protected void checkIsUndoSupported(KMIPMessage message,
			KMIPSessionContext context) throws KMIPException {
		throw new KMIPException(8,
				MessageFormat.format(
						Messages.getString("KMIPDispatcher.17"),
						"Undo in a batch"));
	}

	/**
	 * Receives the failed item and the responses gathered so far, letting an override build a
	 * replacement response; the base always throws.
	 */
	protected KMIPMessage undo(KMIPMessage requestMessage,
			KMIPBatchItem failedResponseItem,
			ArrayList<KMIPBatchItem> responseItems, KMIPSessionContext context)
			throws KMIPException {
		throw new KMIPException(8,
				MessageFormat.format(
						Messages.getString("KMIPDispatcher.17"),
						"Undo in a batch"));
	}

	/*
	 * Call the according method in KLMAdapter
	 */
	protected KMIPBatchItem processBatchItem(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException {
		// The operation must be non-null, or unboxing throws NullPointerException.
		int operationCode = item.getOperation().intValue();
		// Runs outside the try, so its KMIPException reaches processMessage, which records it as
		// this item's error entry.
		checkNonAuthdOperation(operationCode, context);
		try {
			KMIPResponsePayload payload = null;

			// Codes 1 to 28 map to the per-operation methods; any other code goes to
			// handleUnrecognized, which subclasses override to add operations.
			switch (operationCode) {
			case 1:
				payload = create(item, context);
				break;

			case 2:
				payload = createKeyPair(item, context);
				break;

			case 3:
				payload = register(item, context);
				break;

			case 4:
				payload = rekey(item, context);
				break;

			case 5:
				payload = deriveKey(item, context);
				break;

			case 6:
				payload = certify(item, context);
				break;

			case 7:
				payload = recertify(item, context);
				break;

			case 8:
				payload = locate(item, context);
				break;

			case 9:
				payload = check(item, context);
				break;

			case 10:
				payload = get(item, context);
				break;

			case 11:
				payload = getAttributes(item, context);
				break;

			case 12:
				payload = getAttributeList(item, context);
				break;

			case 13:
				payload = addAttribute(item, context);
				break;

			case 14:
				payload = modifyAttribute(item, context);
				break;

			case 15:
				payload = deleteAttribute(item, context);
				break;

			case 16:
				payload = obtainLease(item, context);
				break;

			case 17:
				payload = getUsageAllocation(item, context);
				break;

			case 18:
				payload = activate(item, context);
				break;

			case 19:
				payload = revoke(item, context);
				break;

			case 20:
				payload = destroy(item, context);
				break;

			case 21:
				payload = archive(item, context);
				break;

			case 22:
				payload = recover(item, context);
				break;

			case 23:
				payload = validate(item, context);
				break;

			case 24:
				payload = query(item, context);
				break;

			case 25:
				payload = cancel(item, context);
				break;

			case 26:
				payload = poll(item, context);
				break;

			case 27:
				payload = notify(item, context);
				break;

			case 28:
				payload = put(item, context);
				break;

			default:
				payload = handleUnrecognized(item, context);
			}

			// Echoes the request's operation and unique message ID so the client can match each
			// response item to its request.
			return new KMIPBatchItem(item.getOperation().intValue(),
					item.getUniqueMessageID(), payload);
		} catch (KMIPPendingException e) {
			logger.debug(Messages.getString("KMIPDispatcher.14"));
			return new KMIPBatchItem(item.getOperation().intValue(),
					item.getUniqueMessageID(), handlePendingException(e,
							operationCode, context));
		} catch (KMIPCheckException e) {
			logger.debug(Messages.getString("KMIPDispatcher.15"));
			return new KMIPBatchItem(item.getOperation().intValue(),
					item.getUniqueMessageID(), new KMIPCheckResponse(e));
		}
	}

	/**
	 * Clients without certificates may only run operation 24, the query case in the switch; every
	 * other code throws. Clients with certificates pass for all codes.
	 */
	protected void checkNonAuthdOperation(int operationCode,
			KMIPSessionContext context) throws KMIPException {
		if (context.getClientIdentification().getCertificates() == null) {
			switch (operationCode) {
			case 24:
				logger.debug("Query operation allowed if client cert is not provided");
				break;
			default:
				logger.debug("operation " + operationCode
						+ " is not allowed if client cert is not provided");
				throw new KMIPException(
						3,
						Messages.getString("KMIPDispatcher.20"));
			}
		}
	}

	/**
	 * Each wrapper forwards unchanged to the adapter; overriding one in a subclass changes only
	 * that operation.
	 */
	protected KMIPResponsePayload create(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.create(item, context);
	}

	protected KMIPResponsePayload createKeyPair(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.createKeyPair(item, context);
	}

	protected KMIPResponsePayload register(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.register(item, context);
	}

	protected KMIPResponsePayload rekey(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.rekey(item, context);
	}

	protected KMIPResponsePayload deriveKey(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.deriveKey(item, context);
	}

	protected KMIPResponsePayload certify(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.certify(item, context);
	}

	protected KMIPResponsePayload recertify(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.recertify(item, context);
	}

	protected KMIPResponsePayload locate(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.locate(item, context);
	}

	protected KMIPResponsePayload check(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException, KMIPCheckException {
		return klmAdapter.check(item, context);
	}

	protected KMIPResponsePayload get(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.get(item, context);
	}

	protected KMIPResponsePayload getAttributes(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.getAttributes(item, context);
	}

	protected KMIPResponsePayload getAttributeList(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.getAttributeList(item, context);
	}

	protected KMIPResponsePayload addAttribute(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.addAttribute(item, context);
	}

	protected KMIPResponsePayload modifyAttribute(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.modifyAttribute(item, context);
	}

	protected KMIPResponsePayload deleteAttribute(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.deleteAttribute(item, context);
	}

	protected KMIPResponsePayload obtainLease(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.obtainLease(item, context);
	}

	protected KMIPResponsePayload getUsageAllocation(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.getUsageAllocation(item, context);
	}

	protected KMIPResponsePayload activate(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.activate(item, context);
	}

	protected KMIPResponsePayload revoke(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.revoke(item, context);
	}

	protected KMIPResponsePayload destroy(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.destroy(item, context);
	}

	protected KMIPResponsePayload archive(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.archive(item, context);
	}

	protected KMIPResponsePayload recover(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.recover(item, context);
	}

	protected KMIPResponsePayload validate(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.validate(item, context);
	}

	protected KMIPResponsePayload query(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.query(item, context);
	}

	protected KMIPResponsePayload cancel(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.cancel(item, context);
	}

	protected KMIPResponsePayload poll(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException, KMIPCheckException {
		return klmAdapter.poll(item, context);
	}

	protected KMIPResponsePayload notify(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException {
		return klmAdapter.notify(item, context);
	}

	protected KMIPResponsePayload put(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException {
		return klmAdapter.put(item, context);
	}

	/**
	 * For codes outside 1 to 28 the base returns an error payload instead of throwing, so the item
	 * still gets a response entry built by processBatchItem.
	 */
	protected KMIPResponsePayload handleUnrecognized(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException {
		int operationCode = item.getOperation();
		String operation = Utilities.getOperationAsString(operationCode);
		logger.error(MessageFormat.format(
				Messages.getString("KMIPDispatcher.16"), operation));
		return new KMIPErrorResponse(operationCode,
				5, MessageFormat.format(
						Messages.getString("KMIPDispatcher.17"), operation));
	}

	/**
	 * A pending response is returned only when the client supports asynchronous handling;
	 * otherwise the item gets an error payload with reason 5.
	 */
	protected KMIPResponsePayload handlePendingException(
			KMIPPendingException e, int operationCode,
			KMIPSessionContext context) throws KMIPException {
		if (context.clientSupportsAsynchronous()) {
			return new KMIPPendingResponse(e);
		}
		logger.error(Messages.getString("KMIPDispatcher.8"));
		return new KMIPErrorResponse(operationCode,
				5,
				Messages.getString("KMIPDispatcher.18"));
	}
}
