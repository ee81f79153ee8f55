package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.BaseTKLMUtil;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.util.ContextProperties;
import com.ibm.tklm.kmip.util.SystemProperties;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Entry point for KMIP over HTTP. A POST body is handed to the stub and the encoded reply is
 * written back. init() can also start a separate SSL server thread. All state is static, so every
 * instance of this servlet shares one stub, dispatcher and SSL server.
 */
public class KMIPServlet extends HttpServlet {

	/**
	 * Serial UID for serialization
	 */
	private static final long serialVersionUID = -7352608391765071516L;

	private static Logger logger;

	private static KMSDebug debug;

	private static KMIPStub stub;

	/**
	 * KMIP Server Configurations
	 */
	private static ContextProperties props;

	/**
	 * Max request size read for debug logging
	 */
	private static int maxLen = 0x80000;

	/**
	 * SSL server
	 */
	private static KMIPSSLServer sslServer;

	/**
	 * Flag to indicate if HTTPS is supported
	 */
	private static boolean enableHTTPS;

	/**
	 * Thread running the SSL server
	 */
	private static Thread sslServerThread;

	/**
	 * Request dispatcher
	 */
	private static KMIPDispatcherInterface kmipDispatcher;
	
	/**
	 * doPost refuses every request when the configured KMIPSSLServer class name contains this
	 * text.
	 */
	private final String TKLMSSLServer  = "TKLMSSLServer";

	private String replicationConfigFile;

	/**
	 * Stays null when ReplicationStatus.getInstance() throws during init().
	 */
	public static ReplicationStatus rs = null;

	/**
	 * Servlet initialization
	 * 
	 */
	@Override
	public void init() throws ServletException {
		// Order matters here. The dispatcher is built before the stub and after the SSL server, so
		// both receive it. KMIPConfig is initialised and the SSL thread is started only after the
		// encoder and decoder are set. Any exception aborts init().
		try {
			// Initialize system properties referenced for configuration
			SystemProperties.init(this);

			// Initialize logger
			debug = KMSDebug.getDebug();
			logger = Logger.getLogger(KMIPServlet.class.getName());
			logger.debug(Messages.getString("KMIPServlet.0")); //$NON-NLS-1$

			try {
				rs= ReplicationStatus.getInstance();

			} catch (KLMException e) {
				debug.trace("replication",this.getClass().getName(),"init()","Error getting instance of ReplicationStatus.");
			}

			// Replication only starts when a valid config file exists
			String configLocation = TKLMUtil.getConfigLocation();
			replicationConfigFile = configLocation + TKLMUtil.REPLICATION_CONFIG_FILE;

			File file = new File(replicationConfigFile);
			ReplicationConfigValidator rcv = new ReplicationConfigValidator();
			// Replication starts only when the file exists and its values validate. A missing file
			// and an invalid file both log the same message.
			if(!file.exists() || !rcv.validateConfigFileValues()){
				debug.trace("replication",this.getClass().getName(),"init()","Replication configuration file does not exist. Create one and restart TKLM. Attempted to open: " + replicationConfigFile);
			} else {
				debug.trace("replication",this.getClass().getName(),"init()","EKM using replication configFile =" + replicationConfigFile);
				//start replication
				debug.trace("replication",this.getClass().getName(),"init()","Starting replication config poller thread.");
				if (rs != null)
					rs.startReplication();
				debug.trace("replication",this.getClass().getName(),"init()","After starting replication config poller thread.");
			}

			// Print library path and Java runtime details to log output
			try {
				logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.46"), System.getProperty("java.library.path"))); //$NON-NLS-1$ //$NON-NLS-2$
				logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.48"), System.getProperty("java.version"))); //$NON-NLS-1$ //$NON-NLS-2$
				logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.50"), System.getProperty("java.home"))); //$NON-NLS-1$ //$NON-NLS-2$
				logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.52"), System.getProperty("java.class.path"))); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (SecurityException ex) {
				logger.error(Messages.getString("KMIPServlet.54"), ex); //$NON-NLS-1$
			}

			// Properties
			props = SystemProperties.getProperties();

			// Defaults to true when the property is absent. Any value other than "true"
			// (case-insensitive) disables SSL, because of Boolean.parseBoolean.
			boolean enableSSL = true;

			// Get flag to see if SSL connections are enabled
			String sEnableSSL = props.getStringProperty("KMIPEnableSSL", null); //$NON-NLS-1$
			if (sEnableSSL != null) {
				enableSSL = Boolean.parseBoolean(sEnableSSL);
			}

			logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.40"), enableSSL)); //$NON-NLS-1$

			// Same rule as enableSSL: absent means true, and anything but "true" means false.
			enableHTTPS = true;

			// Get flag to see if HTTPS is enabled
			String sEnableHTTPS = props.getStringProperty("KMIPEnableHTTPS", null); //$NON-NLS-1$
			if (sEnableHTTPS != null) {
				enableHTTPS = Boolean.parseBoolean(sEnableHTTPS);
			}

			logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.42"), enableHTTPS)); //$NON-NLS-1$

			// SSL server to initialize
			String sslServerStr = props.getStringProperty("KMIPSSLServer", null); //$NON-NLS-1$

			// Check and initialize SSLServer
			if (!Utilities.isEmpty(sslServerStr) && enableSSL) {
				logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.2"), sslServerStr)); //$NON-NLS-1$

				// Initialize SSL Server
				sslServer = (KMIPSSLServer) Class.forName(sslServerStr).newInstance();
				sslServer.init(props);
			} else if (enableHTTPS && !Utilities.isEmpty(sslServerStr)) {
				// HTTPS on with an SSL server class named but SSL disabled: the server is not
				// created, and this is only logged.
				logger.debug(Messages.getString("KMIPServlet.3")); //$NON-NLS-1$
			}

			// KMIP Dispatcher
			String kmipDispatcherClass = props.getStringProperty("KMIPDispatcher"); //$NON-NLS-1$
			// If no dispatcher class is configured, kmipDispatcher stays null and the stub below
			// receives null.
			if (!Utilities.isEmpty(kmipDispatcherClass)) {
				logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.5"), kmipDispatcherClass)); //$NON-NLS-1$

				// Initialize KMIP Dispatcher
				kmipDispatcher = (KMIPDispatcherInterface) Class.forName(kmipDispatcherClass).newInstance();
				kmipDispatcher.init(props);

				// sslServer is non-null only if it was created above, so this must run after the
				// SSL server step.
				if (sslServer != null)
					sslServer.setDispatcher(kmipDispatcher);
			} else {
				logger.debug(Messages.getString("KMIPServlet.6")); //$NON-NLS-1$
			}

			String KMIPStubStr = props.getStringProperty("KMIPStub"); //$NON-NLS-1$
			if (!Utilities.isEmpty(KMIPStubStr)) {
				logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.8"), KMIPStubStr)); //$NON-NLS-1$

				// The configured class must be KMIPStub or a subclass and have a no-argument
				// constructor.
				stub = (KMIPStub) Class.forName(KMIPStubStr).newInstance();

				stub.setDispatcher(kmipDispatcher);
			} else {
				logger.debug(Messages.getString("KMIPServlet.9")); //$NON-NLS-1$
			}

			// Check for KMIP encoder
			String kmipEncoderClassStr = props.getStringProperty("KMIPEncoder", "com.ibm.tklm.kmip.encoder.TTLVEncoder"); // $NON-NLS-1$ //$NON-NLS-2$
			// Because of the default class name, this branch runs whenever the property is absent.
			if (!Utilities.isEmpty(kmipEncoderClassStr)) {
				logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.12"), kmipEncoderClassStr)); //$NON-NLS-1$

				// Set KMIP encoder class for stub
				Class<?> encoder = Class.forName(kmipEncoderClassStr);
				// Relies on the stub created above.
				if (stub != null)
					stub.setEncoderClass(encoder);

				// Initialize KMIP SSL Server
				if (sslServer != null)
					sslServer.setEncoderClass(encoder);
			}

			// Check for KMIP decoder class
			String kmipDecoderClassStr = props.getStringProperty("KMIPDecoder", "com.ibm.tklm.kmip.decoder.TTLVDecoder"); // $NON-NLS-1$ //$NON-NLS-2$
			if (!Utilities.isEmpty(kmipDecoderClassStr)) {
				logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.15"), kmipDecoderClassStr)); //$NON-NLS-1$

				Class<?> decoder = Class.forName(kmipDecoderClassStr);
				// Set KMIP decoder class for stub
				if (stub != null)
					stub.setDecoderClass(decoder);

				// Initialize KMIP SSL Server
				if (sslServer != null)
					sslServer.setDecoderClass(decoder);
			}

			// Initialize KMIP configuration
			KMIPConfig kmipConfig = KMIPConfig.getInstance();
			// The stub's parser comes from KMIPConfig, so this must complete before the SSL thread
			// starts serving requests.
			if (kmipConfig != null)
				kmipConfig.init(props);
			else {
				logger.error(Messages.getString("KMIPServlet.56")); //$NON-NLS-1$
			}

			// Execute SSL server if configured
			if (sslServer != null) {
				logger.debug(Messages.getString("KMIPServlet.16")); //$NON-NLS-1$

				// Started last, so the server already has its dispatcher, encoder and decoder.
				sslServerThread = new Thread(sslServer);
				sslServerThread.start();
			}
		} catch (Exception ex) {
			// Logs the error and writes an audit event, ignoring any failure in the audit call. It
			// then rethrows, so the container does not put the servlet into service.
			logger.error(ex);
			// writer audit event for runtime failure
			try {
				BaseTKLMUtil.writeAuditRuntimeFailEvent(this, Messages.getString("KMIPServlet.100"), ex); //$NON-NLS-1$
			} catch (Exception e2) {
				// ignore exception
			}
			throw new ServletException(ex);
		}
	}

	/**
	 * doGET method handles HTTP get requests.
	 * 
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET only returns a static HTML page and processes no KMIP.
		logger.debug(Messages.getString("KMIPServlet.17")); //$NON-NLS-1$

		// Set content type
		resp.setContentType("text/html"); //$NON-NLS-1$

		// Print out message
		PrintWriter out = resp.getWriter();

		out.println("<HTML>"); //$NON-NLS-1$
		out.println("<HEAD><TITLE>Key Management Interoperability Protocol (KMIP)</TITLE></HEAD>"); //$NON-NLS-1$
		out.println("<BODY>"); //$NON-NLS-1$
		out.println(Messages.getString("KMIPServlet.22")); //$NON-NLS-1$
		out.println("</BODY>"); //$NON-NLS-1$
		out.println("</HTML>"); //$NON-NLS-1$
	}

	/**
	 * doPost implements the KMIP POST method to process KMIP requests over
	 * HTTPS.
	 * 
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.debug(Messages.getString("KMIPServlet.26")); //$NON-NLS-1$
		// This check runs before the enableHTTPS test, so the refusal applies whether or not HTTPS
		// is enabled.
		String sslServerName = (String)props.get("KMIPSSLServer"); //$NON-NLS-1$
		if(sslServerName != null){
			if(sslServerName.contains(KMIPServlet.this.TKLMSSLServer)){
				throw new ServletException(Messages.getString("KMIPServlet.101"));
			}
		}

		// On any failure the response stream is closed before rethrowing, so no partial body
		// follows.
		try {
			
			// Process request only if HTTPS is enabled
			if (enableHTTPS) {
				
				processKMIPRequest(req, resp);
			} else {
				printHTTPSNotEnabled(req, resp);
			}
		} catch (Exception ex) {
			// Close the response stream
			try {
				resp.getOutputStream().close();
			} catch (IOException ex2) {
				logger.debug(Messages.getString("KMIPServlet.37")); //$NON-NLS-1$
			}

			throw new ServletException(ex);
		}
	}

	/**
	 * Answers 503 with a fixed message; client details and certificates are only logged.
	 */
	protected void printHTTPSNotEnabled(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Get the client host name and address
		String clientHost = req.getRemoteHost();
		String clientIP = req.getRemoteAddr();

		logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.27"), clientHost, clientIP)); //$NON-NLS-1$

		// The container sets this attribute for TLS client certificates. It is null when the
		// client presents none.
		X509Certificate certs[] = (X509Certificate[]) req.getAttribute("javax.servlet.request.X509Certificate"); //$NON-NLS-1$

		// Dump certificate for debugging purpose
		Utilities.debugCertificates(certs);

		logger.debug(Messages.getString("KMIPServlet.43")); //$NON-NLS-1$

		sendErrorResponse(resp, javax.servlet.http.HttpServletResponse.SC_SERVICE_UNAVAILABLE, Messages.getString("KMIPServlet.44")); // $NON-NLS-1$
	}

	/**
	 * Builds the client identity from the connection and certificates, runs the stub, and writes
	 * either the encoded reply or a 500 with text.
	 */
	protected void processKMIPRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Get the client host name and address
		String clientHost = req.getRemoteHost();
		String clientIP = req.getRemoteAddr();
		int serverPort = req.getServerPort();
		String serverName = req.getServerName();
		String serverPath = req.getServletPath();

		logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.27"), clientHost, clientIP)); //$NON-NLS-1$

		X509Certificate certs[] = (X509Certificate[]) req.getAttribute("javax.servlet.request.X509Certificate"); //$NON-NLS-1$

		// Dump certificate for debugging purpose
		Utilities.debugCertificates(certs);

		KMIPClientIdentification client = new KMIPClientIdentification();
		client.setHost(clientHost);
		client.setAddress(clientIP);
		client.setCertificates(certs); 
		
		client.setServerName(serverName);
		client.setServerPath(serverPath);
		client.setServerPort(serverPort);


		// Get the input stream to read the payload
		InputStream is = req.getInputStream();
		// Only at DEBUG level is the body buffered, so it can be hex-dumped and then replayed to
		// the stub from memory.
		if (Level.DEBUG.isGreaterOrEqual(logger.getEffectiveLevel())) {
			int iLen = req.getContentLength();
			// Caps the buffer at maxLen bytes; for example, a 600000-byte body buffers only 524288
			// bytes.
			if (iLen > maxLen) {
				logger.info(MessageFormat.format(Messages.getString("KMIPServlet.29"), iLen, maxLen)); //$NON-NLS-1$
				iLen = maxLen;
			}

			// getContentLength() returns -1 when the length is unknown. The original stream is
			// then passed on unbuffered.
			if (iLen < 0)
				logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.55"), iLen)); //$NON-NLS-1$
			else {
				byte[] reqBuf = new byte[iLen];
				int offset = 0;
				InputStream in = new BufferedInputStream(is);

				// read() may return fewer bytes than asked for, so loop until the buffer is full.
				// A -1 before that means the body is shorter than declared.
				while (offset != iLen) {
					int len = in.read(reqBuf, offset, iLen - offset);
					if (len == (-1)) {
						String errMsg = Messages.getString("KMIPServlet.30"); //$NON-NLS-1$

						logger.error(errMsg);
						throw new IOException(errMsg);
					}

					offset += len;
				}

				if (offset != iLen) {
					String errMsg = Messages.getString("KMIPServlet.30"); //$NON-NLS-1$

					logger.error(errMsg);

					throw new IOException(errMsg);
				}

				// Debug
				logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.31"), Utilities.byteArrayToHexString(reqBuf))); //$NON-NLS-1$

				// Reset input stream from which request will be read
				is = new SequenceInputStream(new ByteArrayInputStream(reqBuf), in);
			}
		}

		byte[] response = null;
		String errorResponse = null;

		// Process the request
		try {
			// A stub exception is not rethrown; its message becomes the 500 body below.
			response = stub.process(is, client);
		} catch (Exception ex) {
			errorResponse = ex.getMessage();

			logger.error(Messages.getString("KMIPServlet.32"), ex); //$NON-NLS-1$
			// writer audit event for runtime failure
			try {
				BaseTKLMUtil.writeAuditRuntimeFailEvent(this, null, ex);
			} catch (Exception e2) {
			}
		}

		// Write response to the stream
		if (response != null) {
			// Content length is set before any byte is written, matching the exact encoded size.
			resp.setContentLength(response.length);

			// Debug
			logger.debug(MessageFormat.format(Messages.getString("KMIPServlet.35"), Utilities.byteArrayToHexString(response))); //$NON-NLS-1$

			BufferedOutputStream out = new BufferedOutputStream(resp.getOutputStream());
			out.write(response);
			out.flush();

			logger.debug(Messages.getString("KMIPServlet.36")); //$NON-NLS-1$

			out.close();
		} else if (errorResponse != null) {
			sendErrorResponse(resp, javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorResponse);
		} else {
			// The stub returned null without throwing, for example when even a minimal error
			// exceeded the client's maximum response size.
			sendErrorResponse(resp, javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Messages.getString("KMIPServlet.45")); //$NON-NLS-1$
		}
	}

	/**
	 * A null message sends the status with an empty body. The stream is flushed but left open.
	 */
	protected void sendErrorResponse(HttpServletResponse resp, int httpResponseCode, String messageText) throws IOException {
		resp.setStatus(httpResponseCode);

		// Output text
		BufferedOutputStream out = new BufferedOutputStream(resp.getOutputStream());
		if (messageText != null)
			out.write(messageText.getBytes("UTF-8")); //$NON-NLS-1$
		out.flush();
	}

	/**
	 * Servlet destroyed
	 */
	@Override
	public void destroy() {
		logger.debug(Messages.getString("KMIPServlet.38")); //$NON-NLS-1$
		// Stops the SSL server that init started: its socket is released and its thread ends.
		if (sslServer != null) {
			try {
				sslServer.shutdown();
			} catch (Exception ex) {
				logger.error(ex);
			}
			sslServer = null;
		}
		if (sslServerThread != null) {
			sslServerThread.interrupt();
			sslServerThread = null;
		}
	}
}
