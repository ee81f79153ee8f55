package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPErrorResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetResponse;
import com.ibm.tklm.kmip.payloads.KMIPPendingResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;

import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Implements an extension to the KMIPProxy primitive library to facilitate
 * operations on large numbers of KMIP items
 */
public class KMIPClientLibrary extends KMIPProxy {
	/**
	 * Logger for this class
	 */
	private static final Logger logger = Logger
			.getLogger(KMIPClientLibrary.class.getName());

	/**
	 * Default number of locate polling attempts
	 */
	public static final int DEFAULT_REPETITIONS = 2;

	/**
	 * Default max poll time - 30 seconds
	 */
	public static final long DEFAULT_TOTAL_TIME = 30 * 1000L;

	/**
	 * Default poll interval 5 seconds
	 */
	public static final long DEFAULT_POLL_PAUSE = 5 * 1000L;

	/**
	 * Default value for poll until max
	 */
	public static final boolean DEFAULT_POLL_UNTIL_MAX = true;

	/**
	 * Maximum time to poll
	 */
	protected long maxTotalPollTime = DEFAULT_TOTAL_TIME;

	/**
	 * Maximum number of poll repetitions for a single locate request
	 */
	protected int maxTotalPollRepetitions = DEFAULT_REPETITIONS;

	/**
	 * Whether to keep polling when only one of the time and repetition limits
	 * has been reached
	 */
	protected boolean pollUntilMax = DEFAULT_POLL_UNTIL_MAX;

	/**
	 * Time to pause between polls
	 */
	protected long pollPause = DEFAULT_POLL_PAUSE;

	/**
	 * Get the requested objects
	 * 
	 * @param ids
	 *            unique identifiers of the objects to get
	 * @param values
	 *            optional array that must match ids in length
	 * @return an array of objects
	 * @throws Exception
	 */
	public KMIPManagedObject[] get(String[] ids, String[] values)
			throws Exception {
		// This method opens and processes its own batch, so it is rejected with code 6 while the
		// caller already has a batch open.
		if (batching) {
			throw new KMIPProxyException(
					6,
					Messages.getString("KMIPClientLibrary.0")); //$NON-NLS-1$
		}

		// The length rule applies only when both arrays are given. A null values array is allowed.
		if (values != null && ids != null && values.length != ids.length) {
			throw new KMIPProxyException(
					Messages.getString("KMIPClientLibrary.1")); //$NON-NLS-1$
		}

		if (ids == null) {
			throw new Exception(Messages.getString("KMIPClientLibrary.2")); //$NON-NLS-1$
		}

		// Enforce synchronous processing
		setAsynchronous(Boolean.valueOf(false));

		// Load the get queue and get the requested items
		startBatch();
		for (int i = 0; i < ids.length; i++) {
			get(ids[i]);
		}
		KMIPResponsePayload[] payloads = processBatch();

		// check return type
		int length = payloads.length;
		// Results are matched to ids by position, which relies on one payload per queued get. The
		// first payload that is not a get response throws, so a partial array is never returned.
		KMIPManagedObject[] objects = new KMIPManagedObject[length];

		for (int i = 0; i < length; i++) {
			KMIPResponsePayload payload = payloads[i];
			if (payload instanceof KMIPGetResponse) {
				objects[i] = ((KMIPGetResponse) payload).getManagedObject();
			} else {
				handleUnrecognizedResponsePayload(payload);
			}
		}

		return objects;
	}

	/**
	 * Add the specified attributes to the object identified. Returns the
	 * resulting attributes if successful.
	 * 
	 * @param id
	 *            Unique identifier of the object
	 * @param attributes
	 *            Attributes to add
	 * @return Array of attributes added
	 * @throws Exception
	 *             If any add fails
	 */
	public KMIPAttribute[] addAttributes(String id, KMIPAttribute... attributes)
			throws Exception {
		// An empty or null list is rejected before any batch is started.
		if (attributes == null || attributes.length == 0) {
			throw new Exception(Messages.getString("KMIPProxy.20"));
		}

		// Start by forcing synchronous behavior
		setAsynchronous(Boolean.valueOf(false));

		// Add the attributes
		startBatch();
		for (int i = 0; i < attributes.length; i++) {
			addAttribute(id, attributes[i].getName(), attributes[i].getValue());
		}
		KMIPResponsePayload[] payloads = processBatch();

		// check return type
		int length = payloads.length;
		KMIPAttribute[] results = new KMIPAttribute[length];

		for (int i = 0; i < length; i++) {
			KMIPResponsePayload payload = payloads[i];
			if (payload instanceof KMIPAddAttributeResponse) {
				results[i] = ((KMIPAddAttributeResponse) payload).getAttribute();
				// A value that differs from the requested one is only logged. The value returned
				// by the server is still the one placed in the results.
				if (!(attributes[i].getValue().equals(results[i].getValue()))) {
					logger.error(MessageFormat.format(
							Messages.getString("KMIPClientLibrary.4"), attributes[i].getValue().toString(), //$NON-NLS-1$
							results[i].getValue().toString()));
				}
			} else {
				handleUnrecognizedResponsePayload(payload);
			}
		}

		return results;
	}

	/**
	 * Handles unrecognized response payloads based on the following structure.
	 * <ul>
	 * <li>If the payload is an error response, throw an exception based on the
	 * result reason and result message</li>
	 * <li>If the payload is a pending response, throw a KMIPProxyException
	 * carrying a pending exception built from the pending payload</li>
	 * <li>If the payload is none of the above, throw a KMIPProxyException</li>
	 * </ul>
	 * 
	 * @param payload
	 *            Payload of the response from the server
	 * @throws KMIPException
	 *             If operation failed as reported by the server
	 * @throws KMIPProxyException
	 *             If operation was pending or the payload is unrecognized
	 */
	protected void handleUnrecognizedResponsePayload(KMIPResponsePayload payload)
			throws KMIPException, KMIPProxyException {
		if (payload instanceof KMIPErrorResponse) {
			// If the batch contains an error response (operation failed at the
			// server), throw a KMIP exception with reason from the response
			KMIPErrorResponse response = (KMIPErrorResponse) payload;
			// The server's result reason becomes the exception code, and its message is passed
			// through unchanged.
			throw new KMIPException(response.getResultReason().intValue(),
					response.getResultMessage());
		} else {
			if (payload instanceof KMIPPendingResponse) {
				// If the payload is a pending response, throw a KMIP
				// ProxyException wrapping a pending exception for the response
				KMIPProxyException e = new KMIPProxyException(
						9,
						Messages.getString("KMIPClientLibrary.5")); //$NON-NLS-1$
				// The pending payload is kept on the exception so the caller can get the
				// correlation value and poll later.
				e.setException(new KMIPPendingException(
						(KMIPPendingResponse) payload));

				throw e;
			} else {
				// If the payload is unrecognized (neither error nor pending),
				// throw a KMIP ProxyException
				throw new KMIPProxyException(11,
						MessageFormat.format(
								Messages.getString("KMIPProxy.43"), payload.toString())); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Overrides the locate function in the parent class. If the server reports
	 * the operation as pending, the result is polled for automatically.
	 */
	@Override
	public String[] locate(Integer maxItems, Integer offset,
			KMIPAttribute... attributes) throws KMIPProxyException,
			KMIPPendingException {
		// Only a pending result triggers automatic polling. Any other failure reaches the caller
		// unchanged.
		try {
			return super.locate(maxItems, offset, attributes);
		} catch (KMIPPendingException e) {
			return pollLocate(e.getAsynchronousCorrelationValue());
		}
	}

	/**
	 * Polls the server until the pending locate is resolved, pausing between
	 * polls, as long as the time and repetition limits allow it.
	 */
	@Override
	public String[] pollLocate(byte[] correlationValue)
			throws KMIPProxyException, KMIPPendingException {
		if (correlationValue == null) {
			throw new KMIPProxyException(1);
		}

		// The clock starts before the first poll, so that poll's time counts toward
		// maxTotalPollTime.
		long startTime = new Date().getTime();
		try {
			return super.pollLocate(correlationValue);
		} catch (KMIPPendingException e) {
			// Pause for a defined duration, and then perform a poll
			int repetition = 1;
			// The first poll counts as repetition 1. With the defaults (2 repetitions, 30 s, 5 s
			// pause, pollUntilMax true), the repetition limit is met after the second poll.
			// Polling still goes on until about 30 s have passed, which is roughly six polls after
			// the first.
			boolean continuePolling = continuePolling(startTime, repetition);
			while (continuePolling) {
				try {
					// A negative pollPause makes Thread.sleep throw IllegalArgumentException,
					// which is not caught here.
					Thread.sleep(pollPause);
				} catch (InterruptedException e1) {
					throw new KMIPProxyException(10,
							MessageFormat.format(
									Messages.getString("KMIPClientLibrary.8"), e1.getMessage()), e1); //$NON-NLS-1$
				}
				try {
					return super.pollLocate(correlationValue);
				} catch (KMIPPendingException e1) {
					// Still pending, keep polling if conditions are met
					logger.debug(Messages.getString("KMIPClientLibrary.7")); //$NON-NLS-1$

					// Update counters
					repetition++;
					continuePolling = continuePolling(startTime, repetition);
				}
			}
			// Both limits, or one of them when pollUntilMax is false, are used up. The request may
			// still be pending at the server.
			throw new KMIPProxyException(3);
		}
	}

	/**
	 * Determines if polling should continue for pending requests
	 * 
	 * @param startTime
	 * @param repetition
	 * @return True if polling should continue, false otherwise
	 */
	private boolean continuePolling(long startTime, int repetition) {
		// The time limit is inclusive: an elapsed time equal to maxTotalPollTime still allows
		// another poll.
		boolean time = (new Date().getTime() - startTime) > maxTotalPollTime ? false
				: true;
		boolean repetitions = (repetition < maxTotalPollRepetitions) ? true
				: false;

		if (time && repetitions) {
			return true;
		}

		if (!time && !repetitions) {
			return false;
		}

		// Exactly one limit has been reached. If pollUntilMax is true, polling goes on until both
		// limits are reached; if false, it stops at the first.
		return pollUntilMax;
	}

	/**
	 * @return the maxTotalPollTime
	 */
	public long getMaxTotalPollTime() {
		return maxTotalPollTime;
	}

	/**
	 * @param maxTotalPollTime
	 *            the maxTotalPollTime to set
	 */
	public void setMaxTotalPollTime(long maxTotalPollTime) {
		// No validation is done. A value of 0 or less makes the time limit already reached after
		// the first poll.
		this.maxTotalPollTime = maxTotalPollTime;
	}

	/**
	 * @return the maxTotalPollRepetitions
	 */
	public int getMaxTotalPollRepetitions() {
		return maxTotalPollRepetitions;
	}

	/**
	 * @param maxTotalPollRepetitions
	 *            the maxTotalPollRepetitions to set
	 */
	public void setMaxTotalPollRepetitions(int maxTotalPollRepetitions) {
		// With a value of 1 or less, repetition 1 already meets this limit, so only the time limit
		// and pollUntilMax decide.
		this.maxTotalPollRepetitions = maxTotalPollRepetitions;
	}

	/**
	 * @return the pollUntilMax
	 */
	public boolean isPollUntilMax() {
		return pollUntilMax;
	}

	/**
	 * @param pollUntilMax
	 *            the pollUntilMax to set
	 */
	public void setPollUntilMax(boolean pollUntilMax) {
		this.pollUntilMax = pollUntilMax;
	}

	/**
	 * @return the pollPause
	 */
	public long getPollPause() {
		return pollPause;
	}

	/**
	 * @param pollPause
	 *            the pollPause to set
	 */
	public void setPollPause(long pollPause) {
		// The value is in milliseconds, because it is passed straight to Thread.sleep.
		this.pollPause = pollPause;
	}
}
