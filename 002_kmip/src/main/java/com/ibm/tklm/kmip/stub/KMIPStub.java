package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.Messages;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Decodes a request, parses it, dispatches it and encodes the reply. A fresh encoder and decoder
 * is created on each call, so no instance is shared between requests.
 */
public class KMIPStub implements Stub {

	private static Logger logger = Logger.getLogger(KMIPStub.class.getName());

	protected KMIPDispatcherInterface dispatcher;

	/**
	 * TTLV by default; replacements need a no-argument constructor because of Class.newInstance().
	 */
	protected Class<?> encoder = TTLVEncoder.class;
	protected Class<?> decoder = TTLVDecoder.class;

	// Set KMIPEncoder class
	public void setEncoderClass(Class<?> encoder) {
		this.encoder = encoder;
	}

	// Get KMIPEncoder class
	public Class<?> getEncoderClass() {
		return encoder;
	}

	// Set KMIPDecoder class
	public void setDecoderClass(Class<?> decoder) {
		this.decoder = decoder;
	}

	// Get KMIPDecoder
	public Class<?> getDecoder() {
		return decoder;
	}

	public void setDispatcher(KMIPDispatcherInterface dispatcher) {
		this.dispatcher = dispatcher;
	}

	public KMIPDispatcherInterface getDispatcher() {
		return dispatcher;
	}

	public void init() {
		logger.debug(Messages.getString("KMIPStub.0")); //$NON-NLS-1$
	}

	/**
	 * Decode, parse and dispatch failures become an error KMIPMessage instead of being thrown.
	 * Returns null when no reply fits the client's maximum response size.
	 */
	@Override
	public byte[] process(InputStream is, KMIPClientIdentification client) throws Exception {
		byte[] response = null;

		KMIPMessage parsedRequest = null;

		KMIPMessage responseMessage = null;
		String errorResponse = null;

		try {

			// Print request received time stamp
			logger.info(MessageFormat.format(Messages.getString("KMIPStub.1"), new Date().toString())); //$NON-NLS-1$

			// Read KMIPMessage from stream
			Decoder dec = (Decoder) this.decoder.newInstance();

			KMIPDataTypeObject requestBeforeParse = dec.decode(is);
			is = null;

			// If pretty-printing fails, the raw toString() is logged instead.
			try {
				String msgRep = Utilities.formatKMIPDataTypeObjectOutput(requestBeforeParse, 0);
				StringBuilder ob = new StringBuilder();
				ob.append("KMIPMessage");
				
				ob.append(": ");
				ob.append(msgRep);
				logger.debug(MessageFormat.format(Messages.getString("KMIPStub.2"), ob.toString())); //$NON-NLS-1$
			} catch (Exception ex) {
				logger.debug(MessageFormat.format(Messages.getString("KMIPStub.3"), requestBeforeParse.toString())); //$NON-NLS-1$
			}

			// Parse KMIPMessage from KMIPRequest
			parsedRequest = KMIPConfig.getInstance().getParser().parseMessage(requestBeforeParse);

			// Verify the request
			if (parsedRequest.isRequest()) {
				// Call the dispatcher
				responseMessage = dispatcher.process(parsedRequest, client);

				// Error handling
				if (responseMessage == null) {
					errorResponse = Messages.getString("KMIPStub.4"); //$NON-NLS-1$
					logger.error(errorResponse);
				}
			} else {
				// Invalid request
				errorResponse = Messages.getString("KMIPStub.5"); //$NON-NLS-1$
				logger.error(errorResponse);
				logger.error(parsedRequest.toString());
			}

			dec = null;
		} catch (Exception ex) {
			logger.error(Messages.getString("KMIPStub.6"), ex); //$NON-NLS-1$
			// parsedRequest is null here if decoding or parsing failed.
			responseMessage = new KMIPMessage(ex, parsedRequest);
		}

		// Reached when the dispatcher returned null or the message was not a request;
		// errorResponse holds the reason.
		if (responseMessage == null) {
			// Generate error response with KMIPMessage (result reason 4)
			responseMessage = KMIPMessage.errorResponse(parsedRequest, 4, errorResponse);
		}

		// Response message
		logger.debug(MessageFormat.format(Messages.getString("KMIPStub.7"), responseMessage.toString())); //$NON-NLS-1$

		// Build KMIPResponse
		Encoder enc = (Encoder) this.encoder.newInstance();
		response = enc.encode(responseMessage.getKMIPStruct());

		enc = null;

		// Check for max response size
		if (parsedRequest != null && parsedRequest.getHeader() != null) {
			// The limit applies only to a parsed request with a header. Up to three encodings are
			// tried: the full reply, an error with text, and an error without text.
			Integer maxResponseSize = parsedRequest.getHeader().getMaxResponseSize();
			// For example, a limit of 100 with a 150-byte reply replaces the reply with a reason-2
			// error.
			if (maxResponseSize != null && maxResponseSize.intValue() < response.length) {
				logger.debug(MessageFormat.format(Messages.getString("KMIPStub.9"), maxResponseSize, response.length)); //$NON-NLS-1$	
				// Result reason 2: response too large
				KMIPMessage errorMessage = KMIPMessage.errorResponse(parsedRequest, 2,
						MessageFormat.format(Messages.getString("KMIPStub.10"), response.length, maxResponseSize)); //$NON-NLS-1$

				enc = (Encoder) this.encoder.newInstance();
				response = enc.encode(errorMessage.getKMIPStruct());

				enc = null;

				// Make sure that even the simple error response is not too
				// large
				// - however rare that can be - but yes the response header
				// itself may take more space than the maxResponseSize
				//
				if (maxResponseSize.intValue() < response.length) {
					logger.debug(MessageFormat.format(Messages.getString("KMIPStub.11"), response.length)); //$NON-NLS-1$	
					// Dropping the message text is the last way to shrink the reply.
					errorMessage = KMIPMessage.errorResponse(parsedRequest, 2, null);
					enc = (Encoder) this.encoder.newInstance();
					response = enc.encode(errorMessage.getKMIPStruct());

					enc = null;

					// Set the response to null if it is still not smaller than
					// the max response size
					if (maxResponseSize.intValue() < response.length) {
						logger.error(MessageFormat.format(Messages.getString("KMIPStub.12"), response.length)); //$NON-NLS-1$	
						// A null return makes the servlet answer 500 with its fallback text.
						response = null;
					}
				}

				logger.debug(MessageFormat.format(Messages.getString("KMIPStub.13"), errorMessage.toString())); //$NON-NLS-1$

				errorMessage = null;
			}
		}

		// Dump the response that can be written over wire
		if (response != null) {
			logger.debug(MessageFormat.format(Messages.getString("KMIPStub.8"), Utilities.byteArrayToHexString(response))); //$NON-NLS-1$
		}

		return response;
	}
}
