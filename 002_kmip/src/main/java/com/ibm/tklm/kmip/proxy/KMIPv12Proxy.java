/*
 * Configures and drives a KMIP 1.2 client proxy built on the 1.1 proxy. The constructor and init
 * both pass properties through setVersion, which fills in major version 1 and minor version 2 only
 * when absent, then hand them to the shared KMIPConfig singleton. The constructor also adds the
 * 1.2 payload parser class when no parser class is set. The seven-flag query builds a 1.2 query
 * request, sends it through process, and unwraps the single Query batch item.
 */
package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPv12QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12QueryResponse;
import com.ibm.tklm.kmip.util.Utilities;

import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPv12Proxy extends KMIPv11Proxy { // NO_UCD (use default)

	private static final Logger logger = Logger.getLogger(KMIPv12Proxy.class
			.getName());
	
	protected static final KMIPProtocolVersion version12 = new KMIPProtocolVersion(
			1, 2);
 
	public KMIPv12Proxy() {
		KMIPConfig config;
		try {
			config = KMIPConfig.getInstance();
			Properties sysprops = null;
			try {
				// System.getProperties returns the live JVM property set, so the puts below and
				// the defaults from setVersion become visible process-wide.
				sysprops = System.getProperties();
				
			} catch (Exception e) {
				logger.error("Error reading system properties, ignoring", e);
				sysprops = new Properties();
				
			}
			if (!sysprops.containsKey("KMIPPayloadParsingClass")) {
				sysprops.put("KMIPPayloadParsingClass", "com.ibm.tklm.kmip.parser.KMIPv12DefaultPayloadParser");
				
			}
			logger.debug(sysprops.getProperty("KMIPVersionMajor"));
			sysprops = setVersion(sysprops);
			logger.debug(sysprops.getProperty("KMIPVersionMajor"));
			
			config.init(sysprops);
		} catch (Exception e) {
			// Any configuration failure is only logged, so the proxy is still built and its
			// version field still set.
			logger.error("Error configurating KMIP", e);
			
		}
		this.version = version12;
	}
	
	@Override
	public void init(Properties sysprops) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException, KMIPException {
		
		KMIPConfig config = KMIPConfig.getInstance();
		// A null argument becomes an empty set so the version defaults still apply; unlike the
		// constructor, no parser class is added here.
		if (null == sysprops) {
			sysprops = new Properties();
			
		}
		sysprops = setVersion(sysprops);
		config.init(sysprops);
	}
	
	public KMIPv12QueryResponse query(boolean queryOption1,
			boolean queryOption2, boolean queryOption3, boolean queryOption4,
			boolean queryOption5, boolean queryOption6, boolean queryOption7)
			throws KMIPProxyException, KMIPPendingException {

		KMIPMessage requestMessage = createQueryMessage(queryOption1,
				queryOption2, queryOption3, queryOption4, queryOption5,
				queryOption6, queryOption7);

		KMIPMessage responseMessage = process(requestMessage);

		return queryResponse(responseMessage);
	}


	public static KMIPMessage createQueryMessage(boolean queryOption1, boolean queryOption2,
			boolean queryOption3, boolean queryOption4, boolean queryOption5,
			boolean queryOption6, boolean queryOption7) {

		KMIPMessage requestMessage = new KMIPMessage(KMIPHeader.createRequestHeader(),
				KMIPBatchItem.createBody(new KMIPv12QueryRequest(
						queryOption1, queryOption2, queryOption3,
						queryOption4, queryOption5, queryOption6,
						queryOption7)));
		return requestMessage;
	} 
	
	@Override
	protected KMIPv12QueryResponse queryResponse(KMIPMessage responseMessage)
			throws KMIPProxyException, KMIPPendingException {
		if (responseEmptyAndBatching(responseMessage))
			return null;
		Object response = null;
		try {
			// A payload of another class fails this cast with ClassCastException rather than
			// KMIPProxyException.
			response = (KMIPv12QueryResponse) (Utilities
					.getSingleBatchItemPayload(responseMessage, KMIPOperation.Query));
		} catch (KMIPCheckException e) {
			throw new KMIPProxyException(11,
					"Unexpected Query response", responseMessage,
					e);

		}
		return (KMIPv12QueryResponse) response;
	}
	
	/**
	 * The superclass constructor calls setVersion virtually, so this override already runs there,
	 * before this class's constructor body.
	 */
	@Override
	protected Properties setVersion(Properties sysprops) {
		// setup major and minor versions if needed

		if (sysprops.containsKey("KMIPVersionMajor")) {
			String major = sysprops.getProperty("KMIPVersionMajor");

			logger.debug(MessageFormat.format(
					"System properties defined KMIP Version Major to {0}",
					major));
		} else {
			logger.debug(MessageFormat
					.format("KMIP Version Major not defined in system properties, setting it to {0}",
							Integer.valueOf(1)));
			sysprops.setProperty("KMIPVersionMajor", "1");
			
		}
		// Existing values are kept: properties holding major "1" and minor "1" stay 1.1, while
		// major "1" alone gains minor "2".
		if (sysprops.containsKey("KMIPVersionMinor")) {
			String minor = sysprops.getProperty("KMIPVersionMinor");

			logger.debug(MessageFormat.format(
					"System properties defined KMIP Version Minor to {0}",
					minor));
		} else {
			logger.debug(MessageFormat
					.format("KMIP Version Minor not defined in system properties, setting it to {0}",
							Integer.valueOf(2)));
			sysprops.setProperty("KMIPVersionMinor", "2");
		}
		return sysprops;
	}
}
