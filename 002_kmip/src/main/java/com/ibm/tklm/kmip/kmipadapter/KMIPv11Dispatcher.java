/*
 * Adds two operations to the base dispatcher by overriding its hooks. init repeats the base setup
 * but casts the adapter to KLMv11AdapterInterface, so the later casts in rekeyKeyPair and
 * discoverVersions hold. handleUnrecognized, reached from the base switch for codes other than 1
 * to 28, routes 29 and 30 to those methods and reports other codes as unsupported.
 * checkNonAuthdOperation also lets code 30 through for clients without certificates.
 */
package com.ibm.tklm.kmip.kmipadapter;

import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPErrorResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPv11Dispatcher extends KMIPDispatcher implements KMIPDispatcherInterface {
	private static Logger logger = Logger
			.getLogger(KMIPv11Dispatcher.class.getName());

	/*
	 * Initilize the dispatcher
	 */
	@Override
	public void init(Properties props) throws Exception {
		String adapterClass = props.getProperty("KLMAdapter");
		if (adapterClass == null) {
			throw new Exception("KLMAdapter classname not specified!");
		}
		logger.info("Using KLMAdapter: " + adapterClass);
		// Casting here makes an adapter lacking the extended interface fail at init rather than on
		// the first code 29 or 30 request.
		klmAdapter = (KLMv11AdapterInterface) Class.forName(adapterClass)
				.newInstance();
		klmAdapter.init(props);

		String contextClass = props.getProperty("KMIPSessionContext",
				"com.ibm.tklm.kmip.KMIPSessionContext");
		logger.info("Using session context class: " + contextClass);
		session = Class.forName(contextClass);
	}

	protected KMIPResponsePayload rekeyKeyPair(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return ((KLMv11AdapterInterface) klmAdapter).rekeyKeyPair(item, context);
	}

	protected KMIPResponsePayload discoverVersions(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return ((KLMv11AdapterInterface) klmAdapter).discoverVersions(item,
				context);
	}

	/**
	 * Handles a pending exception from codes 29 and 30 the same way processBatchItem does for the
	 * base operations.
	 */
	@Override
	protected KMIPResponsePayload handleUnrecognized(KMIPBatchItem item,
			KMIPSessionContext context) throws KMIPException {
		int operationCode = item.getOperation();
		try {
			switch (operationCode) {
			case 29:
				return rekeyKeyPair(item, context);
			case 30:
				KMIPResponsePayload response = discoverVersions(item, context);
				return response;
			}
		} catch (KMIPPendingException e) {
			logger.debug("Operation could not be completed synchronously");
			return handlePendingException(e, operationCode, context);
		}

		// Falls back to a hex string when no name is found, so the log and error message always
		// name the code.
		String operation = Utilities.getEnumerationAsString(4325468,
				operationCode);
		if (operation == null) {
			operation = Utilities.intToHex(operationCode);
		}
		logger.error(MessageFormat.format("Unknown operation: {0}", operation));
		return new KMIPErrorResponse(operationCode,
				5, MessageFormat.format(
						"Operation not supported: {0}", operation));
	}

	/**
	 * Same rule as the base, with operation 30 also allowed without client certificates.
	 */
	@Override
	protected void checkNonAuthdOperation(int operationCode,
			KMIPSessionContext context) throws KMIPException {
		if (context.getClientIdentification().getCertificates() == null) {
			switch (operationCode) {
			case 24:
				logger.debug("Query operation allowed if client cert is not provided");
				break;
			case 30:
				logger.debug("DiscoverVersions operation allowed if client cert is not provided");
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
}
