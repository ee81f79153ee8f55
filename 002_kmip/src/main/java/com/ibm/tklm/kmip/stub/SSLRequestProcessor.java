package com.ibm.tklm.kmip.stub;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.keystore.TKLMTrustManager;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.BaseTKLMUtil;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.adapter.TKLMDeviceMediaInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.JSONDecoder;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.decoder.XMLDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.JSONEncoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.encoder.XMLEncoder;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.Crypto;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class SSLRequestProcessor implements Runnable {
	private static String CLASS_NAME = SSLRequestProcessor.class.getName();

	private static KMSDebug debug = APIUtil.getDebug();
	private static Logger logger = Logger.getLogger(SSLRequestProcessor.class.getName()); 
	private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");
	
	/**
	 * Static and volatile, so one setter call reaches every processor thread; each loop checks it
	 * only after writing a reply, so open connections close after their current response rather
	 * than mid-request.
	 */
	protected static volatile boolean closeConnection = false;
	
	protected KMIPDispatcherInterface dispatcher;
	protected SSLSocket socket;
	/**
	 * Only checked for null in the constructor; run builds its encoder from the format flags
	 * instead.
	 */
	protected Class<?> encoderClass;
	/**
	 * Instantiated once at the start of run; each request then replaces that instance with the
	 * decoder getDecoder returns.
	 */
	protected Class<?> decoderClass;
	/**
	 * Read in run for the host name lookup setting.
	 */
	private Config config;
	
	/**
	 * Format flags set by getDecoder for the current request; at most one of isTTLV, isXML and
	 * isJSON becomes true, while isHttp can be true alongside any of them.
	 */
	private boolean isTTLV = false;
	private boolean isXML = false;
	private boolean isJSON = false;
	private boolean isHttp = false;
	/**
	 * Overwritten from the request line of an HTTP request and echoed back in the status line of
	 * createHttpHeader.
	 */
	private String requestHttpVersion = "1.0";
	/**
	 * Set by getDecoder when an XML body starts with a declaration; the XML encoder leaves out its
	 * own declaration when this is false.
	 */
	private boolean requestXMLHasDecl = false;
	/**
	 * Peer principal name from getCertDN, or empty when the peer is unauthenticated; used only in
	 * traces.
	 */
	private String certDN = ""; // Certificate DN

	/**
	 * Rejects each missing argument with a message that names it, checking the socket first so the
	 * no-delay option below is set on a real socket.
	 */
	public SSLRequestProcessor(SSLSocket socket, Class<?> encoderClass,
			Class<?> decoderClass, KMIPDispatcherInterface dispatcher)
			throws Exception {
		if (socket == null) {
			throw new Exception(MessageFormat.format(Messages
					.getString("SSLRequestProcessor.0"), "Socket"));
		}
		// Turns off Nagle's algorithm so short KMIP replies are sent at once instead of waiting to
		// be merged with later writes.
		socket.setTcpNoDelay(true);
		if (encoderClass == null) {
			throw new Exception(MessageFormat.format(Messages
					.getString("SSLRequestProcessor.0"), "Encoder"));
		}
		if (decoderClass == null) {
			throw new Exception(MessageFormat.format(Messages
					.getString("SSLRequestProcessor.0"), "Decoder"));
		}
		if (dispatcher == null) {
			throw new Exception(MessageFormat.format(Messages
					.getString("SSLRequestProcessor.0"), "Dispatcher"));
		}
		this.socket = socket;
		this.encoderClass = encoderClass;
		this.decoderClass = decoderClass;
		this.dispatcher = dispatcher;
		this.config = TKLMUtil.getConfig();
	}
	
	/**
	 * Set closeConnection flag
	 * 
	 * @param close
	 */
	public static void setCloseConnection(boolean close) {
		// Static setter; the new value applies to every processor, and each one reads it only
		// after its next reply.
		logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.13"), close));
		closeConnection = close;
	}
	
	/**
	 * Get closeConnection flag
	 */
	public static boolean getCloseConnection() {
		return closeConnection;
	}

	/**
	 * Request loop for one connection: identify the peer once, then repeat sniff, decode, check
	 * trust, dispatch, encode, size-check and write. Every exit path ends in the cleanup after the
	 * loop unless the loop already closed the socket and set it to null.
	 */
	public void run() {
		String method_name = "run()";
		String requestTrace;
		Certificate[] clientCerts = null;

		try {
			SSLSession session = socket.getSession();

			// When the server demanded client authentication, a failure of getPeerCertificates is
			// not caught here and reaches the outer handler, which ends the connection; in the
			// optional case below such a failure is swallowed.
			if (socket.getNeedClientAuth()) {
				logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.4"), session.getCipherSuite()));	
				
				// Despite the variable name, this is the server's own certificate principal,
				// logged for the trace.
				Principal peerPrincipal = session.getLocalPrincipal();
				String localPrincipal = null;
				if (peerPrincipal != null) {
					localPrincipal = peerPrincipal.toString();
				}
				
				logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.5"), localPrincipal));
				
				certDN = getCertDN(session);

				requestTrace = MessageFormat.format(Messages.getString("SSLRequestProcessor.6"), certDN);
				debug.trace("kmipmessage", CLASS_NAME, "run", requestTrace);
				logger.debug(requestTrace);
				
				// Full peer chain, leaf first; stored in clientId and checked against the trust
				// store for every request.
				clientCerts = session.getPeerCertificates();
				Utilities.debugCertificates(clientCerts);
				
			} else {
				logger.debug(Messages.getString("SSLRequestProcessor.7"));
				// Without required authentication the peer may send no certificate, in which case
				// getPeerCertificates throws and clientCerts stays null so the request can still
				// be handled.
				try {
				certDN = getCertDN(session);

				requestTrace = MessageFormat.format(Messages.getString("SSLRequestProcessor.6"), certDN);
				debug.trace("kmipmessage", CLASS_NAME, "run", requestTrace);
				
				clientCerts = session.getPeerCertificates();
				if (clientCerts != null) {
					logger.debug("SSLRequestProcessor.run - ClientCerts # -" + clientCerts.length);
				}
				Utilities.debugCertificates(clientCerts);
				
				
			}
				catch (Exception ignoreex) {
			    // Query or DiscoverVersions do not need client certificate.
			    logger.debug("Can not get peer cert. It is an error if it is not Query or DiscoverVersions.Noting this and continuing.. ");
			}
			}	

			
			
			logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.4"), session.getCipherSuite()));

			// Built once per connection and reused for every request on it; the dispatcher and
			// device group processing read the address, port and certificates from it.
			KMIPClientIdentification clientId = new KMIPClientIdentification();
			String fromAddr = "";
			int fromPort =0;
			
			InetAddress inetAddress = socket.getInetAddress();
			fromPort = socket.getPort();
			
			// Check config settings for host name lookup
			String hostNameLookup = (String)config.get("kmip.request.processing.hostNameLookup");
			// Reverse lookup of the peer name runs only when the setting is exactly the string
			// "true"; otherwise only the numeric address is recorded.
			if(hostNameLookup != null && "true".equals(hostNameLookup)) {
				clientId.setHost(inetAddress.getHostName());
			}
			
			fromAddr = inetAddress.getHostAddress();
			
			clientId.setAddress(fromAddr);
			clientId.setCertificates(clientCerts);
			clientId.setClientPort(fromPort);
			
			Decoder decoder;
			// Requires the configured decoder class to have an accessible no-argument constructor.
			decoder = (Decoder) decoderClass.newInstance();
			DataInputStream inputStream = null;

			// One pass per request; the loop only ends through a break or an exception.
			while (true) 
			{
				Encoder encoder = null;
				byte fromServer[] = null;
				KMIPMessage request = null;
				KMIPMessage response = null;
				Object rawRequestBytes = null;
				Object headList = null;
				Object responseHeaderBytes = null;
				KMIPCredential cred = null;		
				// Cleared each pass so a format detected for the previous request can't pick the
				// encoder for this one.
				isXML = false;
				isTTLV = false;
				isJSON = false;
				isHttp = false;
				
				// decode message
				try {
					InputStream rawInputStream = socket.getInputStream();
					// Created once and kept across requests, so bytes already buffered past the
					// end of one request stay available to the next.
					if (inputStream == null) {
						inputStream = new DataInputStream(
							new BufferedInputStream(rawInputStream));
					}

					// mark so the stream can be reset after reading the raw request for tracing
					inputStream.mark(8192);

					// Reads up to 8192 bytes only to hex-dump them for tracing; the mark set just
					// above lets reset rewind to the first byte. For example a 300-byte request
					// fills 300 bytes here, is copied into a 300-byte array for the dump and then
					// rewound.
					byte[] headerList = new byte[8192];
					int bytesRead = inputStream.read(headerList);
					// A negative count means the peer closed the connection, so the loop ends
					// without a reply.
					if(bytesRead<0) {
						logger.debug("Invalid request message. Empty request message/reached end of input stream... "
								+ "Message not processed...");
						break;
					}
					
					responseHeaderBytes = new byte[bytesRead];
					System.arraycopy(headerList, 0, responseHeaderBytes, 0, bytesRead);
									
					requestTrace = "Raw Request Message From Stream: \n"
							+ new HexDumpEncoder().encodeBuffer((byte[]) responseHeaderBytes);
					debug.trace("kmipmessage", CLASS_NAME, method_name, requestTrace);
					
					// Drops the trace copy before decoding.
					headList = null;
					responseHeaderBytes = null;
					
					// position input stream to beginning
					inputStream.reset();
					
					// get appropriate decoder
					decoder = getDecoder(inputStream);
					
					// A null decoder means the first bytes were neither a TTLV tag nor a POST with
					// a usable content type; the loop ends and the socket is closed without a
					// reply.
					if(decoder == null) {
						logger.debug("Invalid request message. Unable to determine decoder(TTLV/XML/JSON) from the request message content. "
								+ "Message not processed...");
						break;
					}

					// use message content (message) and decoder to create KMIPDataTypeObject (dto)
					KMIPDataTypeObject dto = decoder.decode(inputStream);

					// use dto to create request (of type KMIPMessage)
					request = KMIPConfig.getInstance().getParser()
							.parseMessage(dto);

					// Request parsed; the dispatcher is reached only after the trust checks that
					// follow.
					requestTrace = "Request From: " + inetAddress + ":" + fromPort;
					debug.trace("kmipmessage", CLASS_NAME, method_name, requestTrace);

					requestTrace = MessageFormat.format(
							Messages.getString("SSLRequestProcessor.12"),
							new Object[] { request.toString() });
					debug.trace("kmipmessage", CLASS_NAME, method_name, requestTrace);

					logger.debug("SSLRequestProcessor.run -Getting credential from KMIP message header..");
					// May be null when the header carries no credential; device group processing
					// then takes its no-credential path.
					cred = request.getHeader().getAuthenticationCredential();
					
				
					// Determine if client certificate is trusted in SKLM cacerts truststore
					clientCerts = clientId.getCertificates();
										
					// A new trust manager is set up for every request, so each request is checked
					// against the trust store as it stands at that moment.
					TKLMTrustManager tklmTrustManager = new TKLMTrustManager();
					tklmTrustManager.setupTrustedCerts();
					tklmTrustManager.getAcceptedIssuers();
					
					// Check the client certificate against the trust store
					if ((clientCerts != null) && (clientCerts.length > 0)) {
						// Only the leaf certificate is checked, passed as a one-element chain with
						// an empty auth type.
						logger.debug("SSLRequestProcessor.run -Client Certs obtained");
						
									    
					    X509Certificate xc = (X509Certificate) clientId.getCertificates()[0];
					    X509Certificate[] xcarray = {xc};
					    try {
					        logger.debug("SSLRequestProcessor.run - Checking if client certificate(SSLCLIENT type) is trusted or exists in SKLM trust store.");
					        // Throws CertificateException when the leaf is not trusted.
					        tklmTrustManager.checkClientTrusted(xcarray, "");
					    }
					    
					    catch (CertificateException ce) {
					    	logger.debug("SSLRequestProcessor.run - Client certificate(SSLCLIENT type)  is not  trusted... or does not exist in SKLM trust store");
					    	// Rethrown so the general handler below runs device group processing
					    	// with trustedCert false and may still serve the request.
					    	throw ce;
					    }
				}
				else
				{
					logger.debug("SSLRequestProcessor.run -Could not obtain Client Certificate");
				}
					
					// Client certificate is trusted
					if ((clientId.getCertificates() != null) && (clientCerts != null)){
						logger.debug("SSLRequestProcessor.run - Client certificate(SSLCLIENT type)  is  trusted... or exists in SKLM trust store...");
						// Trusted path; a KMIPException thrown here, such as for a certificate
						// just placed in pending, lands in the general handler and becomes an
						// error response carrying its own reason.
						performDeviceGroupSpecificProcessing(clientId,cred, true);
					}
				
					
					
					// Dispatch happens only after the trust check and device group processing
					// succeeded.
					response = this.dispatcher.process(request, clientId);
							
				} catch (java.io.EOFException ex) {
					// Stream ended while decoding; the peer is gone, so nothing is written back.
					logger.debug(Messages
							.getString("SSLRequestProcessor.14"), ex);
					break;
				} catch (java.net.SocketException ex) {
					logger
							.debug(
									"SocketException when trying to read request - Connection closed by client",
									ex);
					break;
				} catch (Exception ex) {
					
					// append client certificate DN to the message
					debug.trace("kmipmessage", CLASS_NAME, "run", certDN, ex);
					
					// Any other failure, including trust failures and decoding errors, is turned
					// into an error response rather than closing the connection.
					logger
							.error(
									Messages
											.getString("SSLRequestProcessor.8"),
									ex);
					
					// A code of 1 from device group processing means the untrusted certificate
					// matches a trusted certificate record for its device type, so the request is
					// still dispatched below.
					int   deviceGroupHandlingCode =0;
					KMIPException deviceGroupHandlingKMIPEx = null;
					
					try{
						// Audit failures are caught by the surrounding try so they can't stop the
						// error response.
						BaseTKLMUtil.writeAuditRuntimeFailEvent(this, null, ex);							
						
						// Handshake failures arrive wrapped in an SSLException; only that shape
						// leads to device group processing here.
						if (ex instanceof SSLException) {
							if (ex.getCause() instanceof SSLHandshakeException) {

								logger.debug("Server does not trust the client certificate. "
										+ "This may also occur if the database is unavailable or password is incorrect.");
									// perform device group specific processing only if  client certificate is not trusted..
								    if ((clientId.getCertificates() != null) && (clientCerts != null)) {
								    	// Untrusted path; the certificates are present, so device
								    	// group processing can look for a stored trusted record or
								    	// push the certificate to pending.
								    	logger.debug("SSLRequestProcessor.run - client certificate(SSLCLIENT deviceType)  is not trusted or does not exist in SKLM trust store...");
								    	
								    try{
								    	// A KMIPException is kept so its reason, not the original
								    	// trust failure, becomes the reply.
								    	deviceGroupHandlingCode = performDeviceGroupSpecificProcessing(clientId,cred,false);
								    }
								    catch(KMIPException kmipEx){
								    	deviceGroupHandlingKMIPEx = kmipEx;
								    }
								
								
								    }
							}
						}
						else
						if (ex instanceof CertificateException){
							// perform device group specific processing if  certificate is not trusted..
							
								logger.debug("Server does not trust the client certificate. "
										+ "This may also occur if the database is unavailable or password is incorrect.");
					    	
									
									// perform device group specific processing only if  client certificate is not trusted..
								    if ((clientId.getCertificates() != null) && (clientCerts != null)) {
								    	logger.debug("SSLRequestProcessor.run - client certificate(SSLCLIENT deviceType)  is not trusted or does not exist in SKLM trust store...");
								    	
								    try{
								    	deviceGroupHandlingCode = performDeviceGroupSpecificProcessing(clientId,cred,false);
								    }
								    catch(KMIPException kmipEx){
								    	deviceGroupHandlingKMIPEx = kmipEx;
								    }
								
								
								    }
							
							
							
						}
	
					} catch (Exception temp) {
						logger.error("Error during audit write or device group processing", temp);
					    
					}	
					
					// Order matters: an allowed device-type certificate wins over any error, then
					// a device group error, then the original exception's own reason.
					if(deviceGroupHandlingCode == 1){
						response = this.dispatcher.process(request, clientId);
					}
					else
					if(deviceGroupHandlingKMIPEx != null){
						response = KMIPMessage.errorResponse(request, deviceGroupHandlingKMIPEx.getResultReason(), deviceGroupHandlingKMIPEx.getResultMessage());
					}
					else if (ex instanceof KMIPException) {
						// A KMIP exception already carries a result reason and message, which are
						// copied into the error response.
						KMIPException ke = (KMIPException) ex;
						response = KMIPMessage.errorResponse(request, ke
								.getResultReason(), ke.getResultMessage());
					} else {
						// Any non-KMIP exception is reported with the fixed result reason 4 and
						// its localized message.
						response = KMIPMessage.errorResponse(request, 4, ex
								.getLocalizedMessage());
					}
				}
				
				// Debug only
				String responseTrace = MessageFormat.format(Messages.getString("SSLRequestProcessor.9"), response.toString());
				// prefix client certificate DN for the trace
				debug.trace("kmipmessage", CLASS_NAME, "run", "Responding to " + certDN + "\n" + responseTrace);
				logger.debug(responseTrace);
				
				// encode response
				if(isTTLV) {
					// The reply uses the same encoding as the request; XML and JSON encoders are
					// built with the dialects their decoder recorded while decoding.
					encoder = new TTLVEncoder();
				} else if(isXML) {
					// This cast holds because isXML is set only in the branch of getDecoder that
					// returns an XMLDecoder, which run stored in decoder.
					encoder = new XMLEncoder(((XMLDecoder)decoder).getDialects());
					// Set XML Declaration
					((XMLEncoder)encoder).setOmitXMLDeclaration(!requestXMLHasDecl); // If no XML decl in request, don't add one in response
				} else if(isJSON) {
					encoder = new JSONEncoder(((JSONDecoder)decoder).getDialects());
				} else {
					// Fallback when no format flag is set, for example when an exception occurred
					// before getDecoder ran.
					encoder = new TTLVEncoder();
				}
				fromServer = encoder.encode(response.getKMIPStruct());
				
				// check response size if maximum response size is in request header
				if(request!=null && request.getHeader()!=null) {
					// The limit is compared with the TTLV encoding of the reply whatever the wire
					// format is. For example, with a limit of 100 and a 180-byte reply, an error
					// response with reason 2 and a message replaces it; if that encodes to 120
					// bytes, it is rebuilt without the message; if that then fits at 90 bytes, it
					// is re-encoded in the request's own format.
					Integer maxResponseSize = request.getHeader().getMaxResponseSize();
					if(maxResponseSize!=null) {
						Encoder tmpEncoder = new TTLVEncoder();
						byte[] tmpFromServer = tmpEncoder.encode(response.getKMIPStruct());
						// Replies within the limit keep the bytes already encoded above.
						if(maxResponseSize<tmpFromServer.length) {
							
							// response message too big (based on TTLV encoding)
							logger.debug(MessageFormat.format("TTLV-encoded response message is longer than Maximum Response Size value set in request header, "
									+ "creating error response to return (max size: {0}, response size: {1}", maxResponseSize, fromServer.length));
							
							// create error response
							response = KMIPMessage.errorResponse(request, 2, MessageFormat.format("Response size: {0}, Maximum Response Size indicated in request: {1}", tmpFromServer.length, maxResponseSize));
							
							// check that error response is not too big (in TTLV)
							tmpFromServer = tmpEncoder.encode(response.getKMIPStruct());
							if(maxResponseSize<tmpFromServer.length) {
								
								// remove Result Message in error response and try again...
								logger.debug(MessageFormat.format("Response too big with Result Message ({0}), trying without", tmpFromServer.length));
								// Second attempt: the same reason with no result message, the
								// smallest error reply built here.
								response = KMIPMessage.errorResponse(request, 2, null);
								
								tmpFromServer = tmpEncoder.encode(response.getKMIPStruct());
								if(maxResponseSize<tmpFromServer.length) {
									
									// error response message too big (even without Result Message)
									logger.error(MessageFormat.format("Response too big without Result Message ({0}), cannot return response", tmpFromServer.length));
									// A null reply means nothing is written, and the check after
									// writing then closes the connection.
									fromServer = null;
								} else { 
									
									// re-encode using proper encoder
									fromServer = encoder.encode(response.getKMIPStruct());
								}
							} else { 
								
								// re-encode using proper encoder
								fromServer = encoder.encode(response.getKMIPStruct());
							}
							
							// Debug only
							if(fromServer!=null) {
								responseTrace = MessageFormat.format(Messages.getString("SSLRequestProcessor.9"), response.toString());
								logger.debug(responseTrace);
							}
							
							// The TTLV copies were only for measuring, so they are released.
							tmpFromServer = null;
							tmpEncoder = null;
						}
					}
				}
				
				// HTTP
				byte[] temp = null;
				// For HTTP the reply becomes one array holding the header bytes followed by the
				// body bytes.
				byte[] httpmsg = null;
				
				if(isHttp) {
					// Create HTTP Header
					if(fromServer != null) {
						// Header carries the body length; for example a 300-byte body with a
						// 120-byte header yields a 420-byte message with the body at offsets 120
						// to 419.
						String tempStr = createHttpHeader(fromServer.length);
						// Uses the platform default charset; the header text built by
						// createHttpHeader is plain ASCII.
						temp = tempStr.getBytes();
	
						// Append header to beginning of response message
						httpmsg = new byte[temp.length + fromServer.length];
						for (int i = 0; i < temp.length; ++i)
							httpmsg[i] = temp[i];
			
						int len;
						// Copies the body after the header; the index runs over the combined array
						// and subtracts the header length to read the body.
						for (len = temp.length; len < fromServer.length + temp.length; ++len)
							httpmsg[len] = fromServer[len - temp.length];
					}
						
				}

				requestTrace = "Response To: " + inetAddress + ":" + fromPort;
				debug.trace("kmipmessage", CLASS_NAME, method_name, requestTrace);
		
				// Trace only: raw replies are dumped as hex, HTTP replies as header text plus a
				// hex or pretty-printed body.
				if ((fromServer != null) && !isHttp) {
					debug.trace("kmipmessage", CLASS_NAME, method_name, MessageFormat.format(Messages
							.getString("SSLRequestProcessor.10"), new Object[] {
							new Integer(fromServer.length), Utilities.byteArrayToHexString(fromServer) }));
				} else if ((fromServer != null) && isHttp) {
		
					
					// Reported length counts both header and body bytes.
					int responseHeaderLength = 0;
					responseHeaderLength = temp.length;
					int lengthOfMesageFromServerInBytes = responseHeaderLength
							+ fromServer.length;

					// For XML and JSON the trace shows the encoder's formatted document rather
					// than the bytes actually sent.
					StringBuffer lsb = new StringBuffer(new String(temp));
					if(isTTLV) {
						lsb.append(Utilities.byteArrayToHexString(fromServer));
					} else if(isXML) {
						String encodedXMLMsg = ((XMLEncoder)encoder).getEncodedXMLDocAsString(true);
						debug.trace("kmipmessage", CLASS_NAME, method_name, "KMIP XML Response:");
						debug.trace("kmipmessage", CLASS_NAME, method_name, encodedXMLMsg);
						lsb.append(encodedXMLMsg);
					} else if(isJSON) {
						String encodedJSONMsg = ((JSONEncoder)encoder).getEncodedJSONObjectAsString(true);
						debug.trace("kmipmessage", CLASS_NAME, method_name, "KMIP JSON Response:");
						debug.trace("kmipmessage", CLASS_NAME, method_name, encodedJSONMsg);
						lsb.append(encodedJSONMsg);
					}
					
					debug.trace("kmipmessage", CLASS_NAME, method_name, MessageFormat.format(Messages
							.getString("SSLRequestProcessor.10"), new Object[] {
							new Integer(lengthOfMesageFromServerInBytes),
							lsb.toString() }));
				}
		
				byte[] msgToBeSentBack = null;
				// A fresh buffered wrapper around the same socket stream is made for each reply;
				// the flush below pushes its bytes out before the next read.
				OutputStream rawOutputStream = socket.getOutputStream();
				BufferedOutputStream outputStream = new BufferedOutputStream(
						rawOutputStream);

				// HTTP replies send the combined header and body; other replies send the encoded
				// bytes as they are.
				if (fromServer != null) {
						if (httpmsg != null) {
							outputStream.write(httpmsg);
						} else {
							msgToBeSentBack = fromServer;
							outputStream.write(msgToBeSentBack);
						}
						outputStream.flush();
				} else {
					logger.error("No response to write, closing connection");				
				}

				// Closes after this reply when the shared flag is set or when no reply could be
				// sent.
				if (closeConnection || fromServer == null) {
					logger.debug(Messages
							.getString("SSLRequestProcessor.15"));

					// Both socket streams are closed before the socket itself.
					socket.getInputStream().close();
					rawOutputStream.close();

					if (!socket.isClosed()) {
						socket.close();
					}

					// Setting the socket to null makes the cleanup after the loop skip the second
					// close.
					socket = null;
					break;

				}

			}

		} catch (java.io.EOFException ex) {
			// catch any EOF and ignore them
			logger.debug(Messages
					.getString("SSLRequestProcessor.16"), ex);
		} catch (java.net.SocketException ex) {
			logger.debug(Messages
					.getString("SSLRequestProcessor.17"), ex);
		} catch (Throwable t) {
			logger.error(
					Messages.getString("SSLRequestProcessor.11"), t);
		}

		// Runs after a break or exception that left the socket open, for example end of stream or
		// an unknown request format.
		if (socket != null) {
			try {
				socket.getOutputStream().flush();
				socket.getOutputStream().close();
			} catch (IOException ex) {
				logger
						.debug("Could not flush output stream, maybe it was already closed");
			}
			try {
				socket.close();
			} catch (IOException ex) {
				logger.debug("Could not close socket, maybe it was already closed");
			}
		}

	}

	/**
	 * Reads the leading bytes of the next request without consuming them, sets the format flags,
	 * and returns a matching decoder positioned at the message body, or null when the format is
	 * not recognised. For HTTP the header lines are consumed here, so the decoder starts at the
	 * body.
	 */
	private Decoder getDecoder(DataInputStream dataInputStream)
			throws IOException {
		logger.debug(CLASS_NAME + ":getDecoder");

		// check 2 bytes to determine format/encoding of request message
		// use dataInputStream.mark(...) and dataInputStream.reset() for
		// positioning data input stream
		int numBytes = 2; // how many bytes to check
		byte[] message = new byte[numBytes];

		// Each peek is wrapped in mark and reset so the decoder later sees these bytes again.
		dataInputStream.mark(numBytes);
		int read = dataInputStream.read(message, 0, numBytes);
		dataInputStream.reset();

		// The bytes 0x42 0x00 begin a KMIP TTLV tag, so a raw TTLV request is recognised from its
		// first two bytes.
		if (message[0] == 0x42 && message[1] == 0x00) {
			// KMIP TTLV message
			logger
					.debug("KMIP Request is TTLV over non-https protocol...");
			isTTLV = true;
			logger.debug("returning TTLVDecoder...");
			return new TTLVDecoder();
		}
		// Otherwise the first four bytes are compared with the text POST to detect an HTTP
		// request.
		String tempStr = "POST";
		byte[] temp = tempStr.getBytes();
		
		message = new byte[temp.length];

		numBytes = tempStr.length(); // how many bytes to check
		dataInputStream.mark(numBytes);
		read = dataInputStream.read(message, 0, temp.length);
		dataInputStream.reset();
		
		tempStr = new String(message);
		if (tempStr.equals("POST")) {
			// HTTP...
			logger
					.debug("KMIP Request is over https protocol...");
			// From here on the reply will be wrapped in an HTTP header even if no body format is
			// later matched, though in that case null is returned and run stops.
			isHttp = true;
			
			String word = "";
			int contentLength = -1;
			String contentType = "application/octet-stream";
			String empty = "";
			String quote = "'";
			String HEADER_HTTP = "HTTP";
			
			// Reads header lines up to the first blank line, leaving the stream at the first body
			// byte; when no Content-Type line is found the default octet-stream stays in effect.
			while ((word = dataInputStream.readLine()) != null && !word.equals(empty)) {
				logger.debug(word);
				if(word.contains(HEADER_HTTP)) {
					// Text after HTTP and the next character; for the request line POST /kmip
					// HTTP/1.1 this yields 1.1.
					requestHttpVersion = word.substring(word.indexOf(HEADER_HTTP) + HEADER_HTTP.length() + 1).trim();
				} else if (word.contains("Content-Length")) {
					// Takes the text after the first colon, so Content-Length: 512 yields 512; a
					// value that is not a number leaves the length at -1.
					String tmp = word.split(":")[1];
					tmp = tmp.trim();
					try { 
						contentLength = Integer.valueOf(tmp);
					} catch(NumberFormatException nfe) {
						// Missing or invalid Content-Length header
						contentLength = -1;
					}
				} else if (word.contains("Content-Type")) {
					
					// Keeps any parameters, such as a charset, after the media type; the contains
					// checks below still match.
					contentType = word.split(":")[1];
					contentType = contentType.trim();
					
				}
			}

			// An octet-stream body is accepted only when it starts with the TTLV tag bytes;
			// otherwise the method falls through to null.
			if(contentType.contains("application/octet-stream")) {
				message = new byte[2];
				
				dataInputStream.mark(2);
				read = dataInputStream.read(message, 0, 2);
				dataInputStream.reset();
				if (message[0] == 0x42 && message[1] == 0x00) {
					// KMIP TTLV message over https
					logger
							.debug("KMIP request is TTLV over https...");
					isTTLV = true;
					logger.debug("returning TTLVDecoder...");
					return new TTLVDecoder();
				}
			} else if(contentType.contains("text/xml")) {
				// XML MESSAGE
				
				// Skip leading spaces before the first XML character
				dataInputStream.mark(256); // arbitrary
				// Skips only space bytes to find the first significant byte, which for XML must be
				// the opening angle bracket.
				byte b;
				do {
				b = dataInputStream.readByte();
				} while(b==0x20); // Ignore spaces
				// Reads the four bytes after that first byte; for a body starting with <?xml they
				// spell ?xml, marking a declaration.
				String tempStr2 = "?xml";
				byte[] temp2 = tempStr2.getBytes();
				byte[] message2 = new byte[temp2.length];
				dataInputStream.read(message2, 0, temp2.length);
				// Rewinds to the start of the body, spaces included, before the decoder reads it.
				dataInputStream.reset();
				tempStr2 = new String(message2);
				if (tempStr2.equals("?xml")) {
					requestXMLHasDecl = true;
				}
				if(requestXMLHasDecl) {
					logger.debug("Request XML has XML Declaration/Prolog");
				} else {
					logger.debug("Request XML has no XML Declaration/Prolog");
				}
				
				// 0x3C is the opening angle bracket; any other first byte leaves the request
				// unrecognised.
				if( b == 0x3C ) {
                    // '<'
                    logger.debug("KMIP request is XML over https...");
                    isXML = true;
                    XMLDecoder decoder = new XMLDecoder();
                    decoder.setContentLength(contentLength);
                    logger.debug("Returning XMLDecoder...");
                    return decoder;
             } 
			} else if(contentType.contains("application/json")) {
				// For JSON the first non-space byte is read but not checked, so any JSON content
				// type yields a JSON decoder.
				dataInputStream.mark(256); // arbitrary
				byte b;
				do {
					b = dataInputStream.readByte();
				} while(b==0x20); // Ignore spaces
				dataInputStream.reset();
					
				// JSON message over https
				logger.debug("KMIP request is JSON over https...");
				isJSON = true;
				logger.debug("Returning JSONDecoder...");
				// The header's body length, or -1 when it was absent or invalid, is passed to the
				// decoder.
				JSONDecoder decoder = new JSONDecoder();
				decoder.setContentLength(contentLength);
				return decoder;
			}
		}

		// Run treats null as an unrecognised request and closes the connection without a reply.
		logger.debug("Returning NULL Decoder...");
		return null;
	}

	/**
	 * Builds the reply's HTTP header: status line, content type matching the request format, body
	 * length and no-cache lines, each ended by CRLF. For version 1.1, an XML reply and a 420-byte
	 * body it begins HTTP/1.1 200 OK then Content-Type: text/xml and Content-Length: 420.
	 */
	private String createHttpHeader(int contentLength) {
		StringBuffer header = new StringBuffer();
		String status = "HTTP/" + requestHttpVersion + " 200 OK";
		String contentType = "Content-Type: application/octet-stream";
		if(isXML) {
			contentType = "Content-Type: text/xml";
		} else if(isJSON) {
			contentType = "Content-Type: application/json";
		}
		
		String contentLen = "Content-Length: " + contentLength;
		String pragma = "Pragma: no-cache";
		String cache = "Cache-Control: no-cache";
		String CRLF = "\r\n";

		header.append(status).append(CRLF);
		header.append(contentType).append(CRLF);
		header.append(contentLen).append(CRLF);
		header.append(pragma).append(CRLF);
		header.append(cache).append(CRLF);
		// The extra CRLF makes the blank line that ends the header, so the body follows directly.
		header.append(CRLF);

		return header.toString();

	}
	
	
	
	
	/*
	 * This  routine performs device group specific processing 
	 */
	private int performDeviceGroupSpecificProcessing(KMIPClientIdentification clientId,KMIPCredential cred, boolean trustedCert) throws Exception{
		// Returns 1 only for an untrusted certificate whose credential names a
		// many-devices-to-many-keys device group holding a trusted certificate with the same
		// serial number; every other path returns 0 or throws. It throws KMIPException when the
		// named group doesn't exist, and for trusted certificates when the group's settings reject
		// them, and may push the certificate to pending and create client and relation records as
		// side effects.
		logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing; trustedClientCert =" + trustedCert);
	    
	    int ret = 0;
	    
	    // Precondition: the client identification holds at least one certificate; only the leaf is
	    // used.
	    X509Certificate clientCert = (X509Certificate) clientId.getCertificates()[0];
	    
	    // Without a credential no device group can be found, so an untrusted certificate goes to
	    // pending with no device type and a trusted one changes nothing; both return 0.
	    if(cred== null){
	    	logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing; KMIPCredential = null");
	    	
	    	
	    	if (!trustedCert){
	    		 // add certificate to be added to pending
	    	      KLMClientCertificate newCert = new KLMClientCertificate();
	    	      newCert.setCertificateMaterial(clientCert);
	    	      // The push runs through runAsSystem so the pending insert executes with system
	    	      // privileges instead of the connection thread's identity.
	    	      PrivilegedCertPushAction pcA = new PrivilegedCertPushAction(newCert);
	    	      // Needs special privileges
	    	      String certUUID = (String) ContextManagerFactory.getInstance().runAsSystem(pcA);
	    	      logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Client Certificate pushed to the server as pending cert  with uuid = " + certUUID);
	    	}
	    			       
	    	return ret;
	    }

     	     
		try{
			// The device group name comes from metadata carried in the request credential; it
			// stays null when there is no metadata.
			DeviceMetadata dm = new TKLMDeviceMediaInformation(cred).getDeviceMetadata();
			
			String dg = null;
			
			if(dm!=null){
				dg = dm.getDeviceGroup();
			}
			
			logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;deviceGroup = " + dg);
			
			KLMDeviceType devType = null;
			
			// Looked up only when a group was named; a named group with no match is rejected at
			// the end.
			if(dg!=null){				
				devType = APIUtil.getDataStore()
										.lookupDeviceType(dg);
			
			}
			
			boolean existingCert = false;
			boolean certInsertedInPending = false;
			
			if(devType!=null){
		
 				  // The stored family is an integer compared with the enum's ordinal.
 				  if(devType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()){
 					       
					       logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing; deviceGroup - " + dg + " belongs to ManyDvcToManyKey family");
 					      				       
 					       String certUUID = null;
 					       
					       // Untrusted certificate: look for a trusted certificate record with the
					       // same serial number and device type; a match lets the request proceed.
					       if (!trustedCert){
					    	     logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing -Device Type Client Cert Not Trusted in SKLM trust store ... Checking if trusted device type cert exists in DB...");
								
								 // Runs under system privileges and returns trusted certificates
								 // matching both the serial number and the device type id.
								 PrivilegedCertQueryAction pqA = new PrivilegedCertQueryAction(clientCert.getSerialNumber(),devType.getInstanceId());
								 ArrayList<KLMCertificate> certList = (ArrayList<KLMCertificate>) ContextManagerFactory.getInstance().runAsSystem(pqA);
								
								 if(certList == null || certList.size() == 0){									 
									  existingCert = false;
								 }
								 else
									 existingCert = true;
								
								 if(existingCert){
									 certUUID = certList.get(0).getUUID();
									 logger.debug("SSLRequestProcessor.run -Device Type Client Cert Not Trusted in SKLM trust store ... but trusted device type cert exists in DB...");
									 // Signals run to dispatch the request despite the failed
									 // trust store check.
									 ret = 1;
								 }
					      }
					      
					      // Trusted certificate: the same lookup is used only to find the UUID of
					      // an existing record for the client relation below.
					      if (trustedCert){
					    	  logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing -Client Cert exists in trust store...Checking if device type client cert exists in DB...");
					    	  
 							  PrivilegedCertQueryAction pqA = new PrivilegedCertQueryAction(clientCert.getSerialNumber(),devType.getInstanceId());
 							  ArrayList<KLMCertificate> certList = (ArrayList<KLMCertificate>) ContextManagerFactory.getInstance().runAsSystem(pqA);
 							
 				              if(certList == null || certList.size() == 0){
 				            	  existingCert = false;
 				              }
 				              else
 				            	  existingCert = true;
 				              
 							 if(existingCert){
 								 certUUID = certList.get(0).getUUID();
 								logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing -Device type Client Cert with UUID - " + certUUID + " exists in DB..");
 							 }
					    	  
					      }
 					             

 					      // Get the device group attributes
 					      
                           Properties p =  APIUtil.getDataStore().getDeviceTypeAttributes(devType.getInstanceId());
                           
                          
                          
                          // New certificates go to pending unless AddNewCertsToPending is set to something other than true
 					      if((!p.containsKey("AddNewCertsToPending") || "true".equals(p.getProperty("AddNewCertsToPending")))){
	 					      // A missing AddNewCertsToPending attribute counts as true.
	 					      logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Attr - AddNewCertsToPending  for device group - " + dg + " is true...");
	 					      
	 					      // If new, then add to certificates to pending certificate table as usual
	 					      if(!existingCert){						    	  
	 					    	
	 					    	 // add certificate to be added to pending
	 					    	 
	 					    	 KLMClientCertificate newCert = new KLMClientCertificate();
	 					    	 // Tagged with the device type so the pending entry belongs to
	 					    	 // this group.
	 					    	 newCert.setCertificateMaterial(clientCert);
	 					    	 newCert.setDeviceType(devType.getInstanceId());
	 					    	 PrivilegedCertPushAction pcA = new PrivilegedCertPushAction(newCert);
	 					    	 // Needs special privileges
	 					    	 certUUID = (String) ContextManagerFactory.getInstance().runAsSystem(pcA);
	 					    	 logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;GPFS Device Group Client Certificate pushed to the server as pending cert  with uuid=" + certUUID);
		
		 						 certInsertedInPending = true;  // this will set to true only if the cert is inserted into Pending table
	 					      
	 					      }
	
	    					  // Client records are matched by the peer's host name; the first
	    					  // match is reused and one is created when none exist.
	    					  ClientService cs = new ClientService();
	 	 						     					  
	    					  // Resolves the peer name here even when host name lookup is turned
	    					  // off in the settings.
	    					  String host = socket.getInetAddress().getHostName();
							  
	    					  KLMClient criteria = new KLMClient();
	 						  criteria.setHost(host);
	 						  
	 						  
	 						 ArrayList<KLMClient> clients = (ArrayList<KLMClient>) cs.searchClient(criteria);
	 						 
	 						 KLMClient existingClient = null;
	 						 
	 					     if(clients.size() == 0){
	 					    	logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Adding Client  with host - " + host + ", deviceType - " + devType.getInstanceId());
	 					    	
	 					    	KLMClient newClient = new KLMClient();
	 					    	newClient.setHost(host);
	 					    	newClient.setType(KLMClient.TYPE_CLIENT);
	 					    	newClient.setDeviceTypeUUID(devType.getInstanceId());
	 				
	 					      	// The new client is created as a plain client tied to this device
	 					      	// type.
	 					      	existingClient = cs.addClient(newClient);
	 					     }
	 					     else
	 					    	 existingClient = (KLMClient)clients.get(0);
	 					      
	 					       	    
	 					    
	 					      // See if relation exists
	 						  KLMClientKeyCertRelation relCriteria = new KLMClientKeyCertRelation();
	 						  // certUUID is assigned before this point, either from the matching
	 						  // stored record or from the pending push, so the relation search
	 						  // uses a concrete certificate.
	 						  relCriteria.setClientUUID(existingClient.getUuid());
	 						  relCriteria.setKeyCertUUID(certUUID);
	 						  ArrayList<KLMClientKeyCertRelation> cert_rel_list = (ArrayList<KLMClientKeyCertRelation>) cs.searchClientKeyCertRelation(relCriteria);
					     
	 						  // A relation is added only when none exists for this client and
	 						  // certificate, so repeated requests don't add duplicates.
	 						  if(cert_rel_list.size() == 0){
	 							 logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Adding Client Cert Relation...");
	 							 
	 							 //Now add relation
	 							 KLMClientKeyCertRelation rel = new KLMClientKeyCertRelation();
	 							 rel.setClientUUID(existingClient.getUuid());
	 							 rel.setKeyCertUUID(certUUID);
	 							 // Stores a SHA256 hash of the certificate's signature bytes with
	 							 // the relation.
	 							 rel.setKeyCertHash(new Crypto().calculateHashValue(clientCert.getSignature(), "SHA256"));
	 							 cs.addClientKeyCertRelation(rel);
	 							 
	 							logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Added  ClientKeyCertRelation  with Client UUID - " + existingClient.getUuid() + ", Certificate UUID  - " + certUUID);
	 						  }
		 						
		 					  // A trusted certificate that this call just placed in pending is
		 					  // refused with an error reply, even though its pending entry and
		 					  // relation were recorded.
		 					  if(trustedCert){
	 						    if(certInsertedInPending){
	 						    	throw new KMIPException(-2147483646, tpr.getString("CTGKM1534E"));
	 						    }
			 		          }
		 					  
 					      }// AddNewCertsToPending =true
 					      else{
 					    	  
 					    	 // With AddNewCertsToPending not true, a trusted certificate without a
 					    	 // stored record for this device type is refused; an untrusted one
 					    	 // simply returns 0.
 					    	 if(trustedCert){
 					 	    	   if(!existingCert){
 					    	               throw new KMIPException(-2147483647, tpr.getString("CTGKM1533E"));
 					    	        }
 					   		   }
 					      }
				 }// if(devType.getBaseDeviceFamily() == BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal())
				 else{
					 // non-GPFS devgrp , untrusted cert -> add to pending table

				      if (!trustedCert){
				    	 // add certificate to be added to pending
				    	 KLMClientCertificate newCert = new KLMClientCertificate();
				    	 // Other device families: an untrusted certificate goes to pending without
				    	 // a device type, and a trusted one needs nothing further.
				    	 newCert.setCertificateMaterial(clientCert);
				    	 PrivilegedCertPushAction pcA = new PrivilegedCertPushAction(newCert);
				    	 // Needs special privileges
				    	 String certUUID = (String) ContextManagerFactory.getInstance().runAsSystem(pcA);
				    	 logger.debug("SSLRequestProcessor.performDeviceGroupSpecificProcessing;Client Certificate pushed to the server as pending cert  with uuid = " + certUUID);
				    	  
				    	  
				      }
				 }
			}
			else{
					// devType is null but dg is set..means dg is not found
				    if(dg!= null){
				    // A group was named but not found, so the request is refused with an error
				    // naming the group.
				    throw new KMIPException(-2147483643, new KLMException("CTGKM3020E", new Object[]{dg}).getMessage());
				    }
				 
			}
			
		}
		catch(KMIPException kex){
			// Each listed exception type is logged and rethrown unchanged; other exceptions pass
			// straight to the caller.
			logger.debug(kex);
    		throw kex;
    	}
    	catch(TklmDataStoreException tds){
    		logger.debug(tds);
    		throw tds;
    	}
    	catch(KLMException kex){
    		logger.debug(kex);
    		throw kex;
    	}
			
		return ret;
	}
	

	/**
	 * Privileged lookup used under runAsSystem; returns the trusted certificates matching one
	 * serial number and device type, which the caller casts to ArrayList.
	 */
	class PrivilegedCertQueryAction implements PrivilegedExceptionAction {
		 private BigInteger certSerialNum = null;
		 /**
		  * -1 until set by the constructor; callers always pass a device type instance id.
		  */
		 private int deviceType =-1;
		  
		 public PrivilegedCertQueryAction(BigInteger certSerialNum, int deviceType) {
		    
			 this.certSerialNum = certSerialNum;
			 this.deviceType = deviceType;
				 
		}

		/**
		 * Failures are printed and rethrown, so runAsSystem passes them up to
		 * performDeviceGroupSpecificProcessing.
		 */
		public Object run() throws Exception {
			    try {
			     return searchCertificates(certSerialNum, deviceType);
			    } catch (Exception e) {
			      e.printStackTrace();
			      throw e;
			    } 
		}

		private List <KLMCertificate> searchCertificates(BigInteger certSerial, int deviceType) throws KLMException {
			      KeyCertManagement kcm = KeyCertManagement.getInstance();
			      KLMCertificate criteria = new KLMCertificate();
			      criteria.setSerialNumber(certSerial);
			      criteria.setDeviceType(deviceType);
			      // Restricts the search to certificates marked trusted, so a pending or untrusted
			      // copy never counts as a match.
			      criteria.setTrusted(KLMCertificate.TRUSTED);
			     
			      return kcm.searchCertificates(criteria);
			     
		 }
		        
	}
	
	
	/**
	 * Privileged action that adds a client certificate to the pending table and returns the
	 * correlation UUID assigned to the pending entry.
	 */
	class PrivilegedCertPushAction implements PrivilegedExceptionAction {
	        
		 KLMClientCertificate clientCert;
	        
	        public PrivilegedCertPushAction(KLMClientCertificate clientCert) {
	            this.clientCert = clientCert;
	        }

	        public Object run() throws Exception {
	            try {
	                // A null certificate is rejected with a KLMException before the store is
	                // touched.
	                if (this.clientCert == null)
	                    throw new KLMException("CTGKM0522E");
	                KeyCertManagement kcm = KeyCertManagement.getInstance();
	                String pending_correlation_uuid = kcm.addPendingClientCert(clientCert);
	                return pending_correlation_uuid;
	            } catch (Exception e) {
	                e.printStackTrace();
	                throw e;
	            } 
	        }
	        
	}
	
	/**
	 * Returns the peer principal's name, or an empty string when there is no session or the peer
	 * was not authenticated.
	 */
	protected String getCertDN(SSLSession ss) {
		String certDN = "";
		
		if (ss != null) {
			Principal principal = null;
			try {
				// Throws SSLPeerUnverifiedException when the client sent no certificate; that case
				// gives an empty name instead of an error.
				principal = ss.getPeerPrincipal();
			} catch (SSLPeerUnverifiedException pue) {
				// means client not authenticated
				principal = null;
			}
			if (principal != null) {
				certDN = principal.getName();
			}
		} 
		
		return certDN;
	}

}
