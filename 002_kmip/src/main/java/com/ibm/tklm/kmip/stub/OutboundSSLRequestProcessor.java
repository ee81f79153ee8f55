package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.common.util.BaseTKLMUtil;
import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.text.MessageFormat;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * Serves one accepted TLS connection: reads KMIP requests in a loop, processes each one and writes
 * back one response per request, until the client closes the connection, an unrecoverable error
 * occurs, or closeConnection is set.
 */
public class OutboundSSLRequestProcessor implements Runnable {
	/**
	 * The logger.
	 */
	private static Logger logger = Logger.getLogger(OutboundSSLRequestProcessor.class.getName());
	
	/**
	 * Flag to indicate that the connection should not be kept open.
	 */
	protected static volatile boolean closeConnection = false;

	/**
	 * The KMIPDispatcherInterface for this connection
	 */
	protected KMIPDispatcherInterface dispatcher;
	
	/**
	 * The socket for this connection
	 */
	protected SSLSocket socket;
	/**
	 * Both classes are instantiated reflectively in run(), so they need public no-argument
	 * constructors and must be an Encoder and a Decoder; otherwise run() fails and the connection
	 * ends without a response.
	 */
	protected Class<?> encoderClass;
	protected Class<?> decoderClass;

	/**
	 * Creates an <code>OutboundSSLRequestProcessor</code> and initializes it.
	 * 
	 * @param socket
	 *            The socket to be used.
	 * @param encoderClass
	 *            The encoder class to be used
	 * @param decoderClass
	 *            The decoder class to be used
	 * @param dispatcher
	 *            The <code>KMIPDispatcherInterface</code> to process the messages.
	 * 
	 * @throws Exception
	 */
	public OutboundSSLRequestProcessor(SSLSocket socket, Class<?> encoderClass, Class<?> decoderClass,
			KMIPDispatcherInterface dispatcher) throws Exception {
		if (socket == null) {
			throw new Exception(MessageFormat.format(Messages.getString("SSLRequestProcessor.0"), new Object[] { "Socket" })); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// Disables Nagle's algorithm so each flushed response goes out at once rather than
			// waiting to be coalesced.
			socket.setTcpNoDelay(true);
		}

		if (encoderClass == null) {
			throw new Exception(MessageFormat.format(Messages.getString("SSLRequestProcessor.0"), new Object[] { "Encoder" })); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (decoderClass == null) {
			throw new Exception(MessageFormat.format(Messages.getString("SSLRequestProcessor.0"), new Object[] { "Decoder" })); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (dispatcher == null) {
			throw new Exception(MessageFormat.format(Messages.getString("SSLRequestProcessor.0"), new Object[] { "Dispatcher" })); //$NON-NLS-1$ //$NON-NLS-2$
		}

		this.socket = socket;
		this.encoderClass = encoderClass;
		this.decoderClass = decoderClass;
		this.dispatcher = dispatcher;
	}

	/**
	 * Sets the closeConnection. true for a non-persistent connection and false for a persistent to persistent connection. Persistent connection means client
	 * sends multiple requests over the same socket and receives response over the same socket.
	 * 
	 * @param flag
	 *            The 'closeConnection' indicator. true to close socket after each request.
	 */
	public static void setCloseConnection(boolean flag) {
		// The flag is static, so it applies to every processor in the JVM, including connections
		// already open; each loop reads it after writing a response.
		logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.13"), new Object[] { flag })); //$NON-NLS-1$ //$NON-NLS-2$
		OutboundSSLRequestProcessor.closeConnection = flag;
	}

	/**
	 * Gets the closeConnection.
	 * 
	 * @return The closeConnection flag.
	 */
	public static boolean getCloseConnection() {
		return OutboundSSLRequestProcessor.closeConnection;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		Certificate[] certs = null;

		try {
			// getSession starts the handshake if it has not happened yet; a failed handshake
			// yields an invalid session rather than an exception here.
			SSLSession session = this.socket.getSession();

			// An accepted socket takes this setting from its server socket. When it is set, a
			// missing peer certificate makes getPeerCertificates throw, and the outer handler ends
			// the connection.
			if (this.socket.getNeedClientAuth()) {
				logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.4"), new Object[] { session.getCipherSuite() })); //$NON-NLS-1$ //$NON-NLS-2$

				Principal principal;
				String localPrincipal = null;

				if ((principal = session.getLocalPrincipal()) != null) {
					localPrincipal = principal.toString();
				}

				logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.5"), new Object[] { localPrincipal })); //$NON-NLS-1$ //$NON-NLS-2$

				String peerPrincipal = null;

				if ((principal = session.getPeerPrincipal()) != null) {
					peerPrincipal = principal.toString();
				}

				logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.6"), new Object[] { peerPrincipal })); //$NON-NLS-1$ //$NON-NLS-2$

				certs = session.getPeerCertificates();
				Utilities.debugCertificates(certs);
			} else {
				logger.debug(Messages.getString("SSLRequestProcessor.7")); //$NON-NLS-1$
				try{
					// Without required client auth the peer may send no certificate; the failure
					// is ignored and certs stays null for the client identification.
					certs = session.getPeerCertificates();
					Utilities.debugCertificates(certs);
				}catch(Exception e){
					logger.debug("Can not get peer cert. It is an error if it is not Query.Noting this and continuing.. ");
				}
			}

			logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.4"), new Object[] { session.getCipherSuite() })); //$NON-NLS-1$ //$NON-NLS-2$

			KMIPClientIdentification clientIdentification = new KMIPClientIdentification();
			InetAddress address = this.socket.getInetAddress();
			// getHostName may do a reverse DNS lookup, which can delay the first request on a
			// connection.
			clientIdentification.setHost(address.getHostName());
			clientIdentification.setAddress(address.getHostAddress());
			clientIdentification.setCertificates(certs);

			// One decoder serves every request on this connection, while each response gets a
			// fresh encoder instance.
			Decoder decoder = (Decoder) this.decoderClass.newInstance();
			BufferedInputStream requestIn = new BufferedInputStream(this.socket.getInputStream());

			while (true) {
				KMIPMessage response = null;
				KMIPMessage requestMessage = null;
				// Get request stream, parse it into KMIPMessage
				try {

					// Blocks until a full message is read. End of stream surfaces as EOFException
					// and a reset as SocketException; both leave the loop without sending a
					// response.
					KMIPDataTypeObject requestStruct = decoder.decode(requestIn);
					// If decoding or parsing fails, requestMessage stays null, and the error
					// response below is built without request context.
					requestMessage = KMIPConfig.getInstance().getParser().parseMessage(requestStruct);
					System.out.println("Received object...");
					logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.12"), new Object[] { requestMessage.toString() }));

					// send KMIPMessage to disptacher
					response = dispatcher.process(requestMessage, clientIdentification);

				} catch (EOFException e) {
					logger.debug(Messages.getString("SSLRequestProcessor.14"), e);
					break;
				} catch (SocketException e) {
					logger.debug("SocketException when trying to read request - Connection closed by client",e);
					
					break;
				} catch (Exception e) {
					logger.error(Messages.getString("SSLRequestProcessor.8"), e); //$NON-NLS-1$
					
					try{
						// Audit and diagnostic failures are swallowed so they cannot stop the
						// error response from being sent.
						BaseTKLMUtil.writeAuditRuntimeFailEvent(this, null, e);
						if(e instanceof SSLException){
							if(e.getCause() instanceof SSLHandshakeException){
								logger.debug("Server does not trust the client certificate. This may also occur if the database is unavailable or password is incorrect.");
							}
						}
					}catch(Exception ten){}
					// Return a result message with an Exception indicating what
					// happened
					response = new KMIPMessage(e, requestMessage);
				}

				// send response KMIPMessage back to socket output stream
				logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.9"), new Object[] { response.toString() })); //$NON-NLS-1$ //$NON-NLS-2$

				// The size limit is checked on the encoded bytes, so it counts the full wire
				// length of the response.
				byte[] buffer = ((Encoder) this.encoderClass.newInstance()).encode(response.getKMIPStruct());

				// Check if maximum response size is indicated in the request, and returned response is longer than that value
				// First attempt with a KMIP Result Message
				if (requestMessage != null && requestMessage.getHeader() != null) {
					// The limit applies only when the request was parsed and has a header; error
					// responses for unparseable requests are never size-checked.
					Integer maxResponseSize = requestMessage.getHeader().getMaxResponseSize();
					
					if (maxResponseSize != null && maxResponseSize < buffer.length) {
						logger.debug(MessageFormat.format("Encoded response message is longer than Maximum Response Size value set in request header, " +  //$NON-NLS-1$
								"creating error response to return (max size: {0}, response size: {1}",  //$NON-NLS-1$
								maxResponseSize, buffer.length));
						// Create a message with Response Too Long error, send that instead
						KMIPMessage errorResponse = KMIPMessage.errorResponse(requestMessage, 2,
								MessageFormat.format("Response size: {0}, Maximum Response Size indicated in request: {1}", buffer.length, maxResponseSize));
						// Example with a limit of 100: a 180-byte response is replaced by an error
						// response; if that encodes to 120 bytes, the message text is dropped and
						// it is encoded again; at 90 bytes it is sent, at 110 buffer becomes null.
						buffer = ((Encoder)encoderClass.newInstance()).encode(errorResponse.getKMIPStruct());
						
						if (maxResponseSize < buffer.length) {
							logger.debug(MessageFormat.format("Response too big with Result Message ({0}), trying without", buffer.length)); //$NON-NLS-1$
							// Second try, send error response without Result Message
							errorResponse = KMIPMessage.errorResponse(requestMessage, 2, null);
							buffer = ((Encoder)encoderClass.newInstance()).encode(errorResponse.getKMIPStruct());

							if (maxResponseSize < buffer.length) {
								logger.error(MessageFormat.format("Response too big without Result Message ({0}), cannot return response", buffer.length)); //$NON-NLS-1$
								buffer = null;
							}
						}
						
						if (buffer != null) {
							logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.9"), new Object[] { errorResponse.toString() })); //$NON-NLS-1$ //$NON-NLS-2$
						}
						errorResponse = null;
					}
				}
				
				// This guard covers only the hex dump log line.
				if (buffer != null)
				logger.debug(MessageFormat.format(Messages.getString("SSLRequestProcessor.10"), new Object[] { buffer.length, Utilities.byteArrayToHexString(buffer) })); //$NON-NLS-1$ //$NON-NLS-2$
				// get output stream, create buffer for it, write to it and
				// flush outputstream
				OutputStream out = this.socket.getOutputStream();
				BufferedOutputStream outBuffer = new BufferedOutputStream(out);
				
				if (buffer != null) {
					outBuffer.write(buffer);
					outBuffer.flush();
				} else {
					logger.error("No response to write, closing connection");
				}
				System.out.println("Push Response sent...");

				// if closeConnection flag is set, close socket
				if (OutboundSSLRequestProcessor.closeConnection || buffer == null) {
					logger.debug(Messages.getString("SSLRequestProcessor.15")); //$NON-NLS-1$
					// this.socket is set to null so the cleanup after the loop does not flush or
					// close the socket a second time.
					this.socket.getInputStream().close();
					out.close();
					if (!this.socket.isClosed())
						this.socket.close();
					this.socket = null;
					break;
				}

				// if closeConnection flag is not set, do not close socket and
				// go in the while loop to receive next request
			}
		} catch (EOFException e) {
			logger.debug(Messages.getString("SSLRequestProcessor.16"), e); //$NON-NLS-1$
		} catch (SocketException e) {
			logger.debug(Messages.getString("SSLRequestProcessor.17"), e); //$NON-NLS-1$
		} catch (Throwable t) {
			logger.error(Messages.getString("SSLRequestProcessor.11"), t); //$NON-NLS-1$
		}

		// Reached after every exit from the loop except a close above. Flushing and closing are
		// caught separately, so a failed flush still lets the socket close.
		if (socket != null) {
			try {
				socket.getOutputStream().flush();
				socket.getOutputStream().close();
			} catch (IOException fis) {
				logger.debug("Could not flush output stream, maybe it was already closed");

			}
			try {
				socket.close();
			} catch (IOException ios) {
				logger.debug("Could not close socket, maybe it was already closed");
			}
		}
	}
}
