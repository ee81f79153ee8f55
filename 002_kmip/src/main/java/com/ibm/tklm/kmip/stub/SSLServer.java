package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.IOException;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A simple SSLServer implementation.
 */
public class SSLServer implements KMIPSSLServer {

	/**
	 * The logger.
	 */
	private static Logger logger = Logger.getLogger(SSLServer.class.getName());
	
	/**
	 * The default port to be used.
	 */
	public static final int DEFAULT_PORT = 9696;

	/**
	 * The default value of needClientAuth
	 */
	public static final boolean DEFAULT_NEED_CLIENT_AUTH = true;
	/**
	 * The default value of closeConnection
	 */
	public static final boolean DEFAULT_CLOSE_CONNECTION = false;
	/**
	 * The SSLServerSocket for this stub.
	 */
	protected SSLServerSocket serverSocket;

	/**
	 * The KMIPDispatcherInterface for this stub.
	 */
	protected KMIPDispatcherInterface dispatcher;

	/**
	 * The encoder class for this stub.
	 */
	protected Class<?> encoderClass;

	/**
	 * The decoder class for this stub.
	 */
	protected Class<?> decoderClass;

	/**
	 * The thread pool used by this server implemented by an Executor service. Threads are added to this pool by the <code>execute()</code> methods and the
	 * pool in managed by the Executor.
	 */
	protected ExecutorService executorService;

	/**
	 * Default constructor for a <code>SSLServer</code>.
	 * 
	 * @throws Exception
	 */
	public SSLServer() throws Exception {
	}

	/**
	 * Constructs an <code>SSLServer</code> and initializes it.
	 * 
	 * @param params
	 *            The <code>Properties</code> object.
	 * @param aEncoderClass
	 *            The encoder class to be used.
	 * @param aDecoderClass
	 *            The decoder class to be used.
	 * @param aDispatcher
	 *            The <code>KMIPDispatcherInterface</code> for this server.
	 * 
	 * @throws Exception
	 *             If the constructor initialization fails.
	 */
	public SSLServer(Properties params, Class<?> aEncoderClass, Class<?> aDecoderClass, KMIPDispatcherInterface aDispatcher) throws Exception {
		init(params);
		setEncoderClass(aEncoderClass);
		setDecoderClass(aDecoderClass);
		setDispatcher(aDispatcher);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.kmip.stub.KMIPSSLServer#init(java.util.Properties)
	 */
	public void init(Properties aParam) throws IOException {
		// Only checks and logs the standard JSSE key and trust store system properties; a missing
		// file is logged but does not stop startup.
		try {

			String trustStore = System.getProperty("javax.net.ssl.trustStore");

			logger.debug(MessageFormat.format(Messages.getString("SSLServer.21"), new Object[] { trustStore })); //$NON-NLS-1$ //$NON-NLS-2$
			if (!Utilities.fileExists(trustStore)) {
				logger.error(MessageFormat.format(Messages.getString("SSLServer.22"), new Object[] { trustStore })); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			String keyStore = System.getProperty("javax.net.ssl.keyStore");	
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.24"), new Object[] { keyStore })); //$NON-NLS-1$ //$NON-NLS-2$
			if (!Utilities.fileExists(keyStore)) {
				logger.error(MessageFormat.format(Messages.getString("SSLServer.25"), new Object[] { keyStore })); //$NON-NLS-1$ //$NON-NLS-2$
			}			
		} catch (SecurityException se) {
			// Thrown when a security manager denies reading the system properties; startup
			// continues.
			logger.debug(Messages.getString("SSLServer.26")); //$NON-NLS-1$
		}
		// Defaults come from overridable methods so a subclass can change the port and client-auth
		// policy.
		int port = getDefaultPort();
		boolean needClientAuth = getDefaultClientAuth();
		if(aParam == null)
		{
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.0"), new Object[] { Integer.valueOf(port) })); //$NON-NLS-1$ //$NON-NLS-2$
		}else {

			try {
				String s = aParam.getProperty("KMIPSSLServerPort");
				// An unparseable port is logged and the default is kept.
				if (s != null){
					port = Integer.parseInt(s);
				}
			} catch (Exception e) {
				logger.info(MessageFormat.format(Messages.getString("SSLServer.2"), new Object[] { Integer.valueOf(port) }), e);
			}
			try{		
				String s = aParam.getProperty("KMIPSSLNeedClientAuth");
				if (s != null){
					// parseBoolean never throws; any value other than "true", in any case,
					// disables client auth, so "yes" gives false.
					needClientAuth  = Boolean.parseBoolean(s);	
				}
			} catch (Exception e) {
				logger.info(MessageFormat.format(Messages.getString("SSLServer.4"), new Object[] { Boolean.valueOf(needClientAuth) }), e);
			}
			// The close-connection property key comes from the message bundle. It sets a static
			// flag shared by every SSLRequestProcessor; with aParam null the flag is left as it
			// was.
			String s = aParam.getProperty(Messages.getString("SSLServer.29"));//$NON-NLS-1$
			if(s == null)
			{
				SSLRequestProcessor.setCloseConnection(DEFAULT_CLOSE_CONNECTION);
			}else {
				SSLRequestProcessor.setCloseConnection(Boolean.parseBoolean(s));
			}
		}
		
		
		// If opening the socket throws, the executor is not created and the IOException reaches
		// the caller.
		init(port,needClientAuth);

		executorService = Executors.newCachedThreadPool();
	}

	/**
	 * Create a <code> SSLServerSocket </code> using the specified port and the value of needClientAuth
	 * @param port  port on which it will listen
	 * @param need  true is need Client authentication
	 * @throws IOException
	 */
	protected void init(int port,boolean need) throws IOException {
		try {
			logger.debug("ssl.SocketFactory.provider=" + Security.getProperty("ssl.SocketFactory.provider")); //$NON-NLS-1$ //$NON-NLS-2$
			logger.debug("ssl.ServerSocketFactory.provider=" + Security.getProperty("ssl.ServerSocketFactory.provider")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (SecurityException se) {
			logger.debug(Messages.getString("SSLServer.27")); //$NON-NLS-1$
		}
		
		// The default factory is configured from the javax.net.ssl system properties logged in
		// init(Properties). This overload binds all local interfaces.
		serverSocket = (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(port);
	
		serverSocket.setNeedClientAuth(need);

	}

	/**
	 * Subclass hook; must return a valid TCP port.
	 */
	protected int getDefaultPort() {
		return DEFAULT_PORT;
	}
	/**
	 * Subclass hook for the default client-auth policy used when KMIPSSLNeedClientAuth is absent.
	 */
	protected boolean getDefaultClientAuth() {
		return DEFAULT_NEED_CLIENT_AUTH;

	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.kmip.stub.KMIPSSLServer#setDispatcher(com.ibm.tklm.kmip.KMIPDispatcherInterface)
	 */
	public void setDispatcher(KMIPDispatcherInterface aDispatcher) {
		this.dispatcher = aDispatcher;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.kmip.stub.KMIPSSLServer#getDispatcher()
	 */
	public KMIPDispatcherInterface getDispatcher() {
		return this.dispatcher;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.kmip.stub.KMIPSSLServer#setEncoderClass(java.lang.Class)
	 */
	public void setEncoderClass(Class<?> aEncoderClass) {
		this.encoderClass = aEncoderClass;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.kmip.stub.KMIPSSLServer#getEncoderClass()
	 */
	public Class<?> getEncoderClass() {
		return this.encoderClass;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.kmip.stub.KMIPSSLServer#setDecoderClass(java.lang.Class)
	 */
	public void setDecoderClass(Class<?> aDecoderClass) {
		this.decoderClass = aDecoderClass;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.kmip.stub.KMIPSSLServer#getDecoderClass()
	 */
	public Class<?> getDecoderClass() {
		return this.decoderClass;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		SSLSocket clientSocket;
		logger.debug(Messages.getString("SSLServer.28")); //$NON-NLS-1$
		// An SSLException ends the accept loop for good; other exceptions, such as the processor
		// rejecting a null argument, are logged and retried after one second, unless the thread is
		// interrupted (after shutdown).
		while (true)
			try {
				clientSocket = (SSLSocket) serverSocket.accept();
				try {
					executorService.execute(new SSLRequestProcessor(clientSocket, encoderClass, decoderClass, dispatcher));
				} catch (Exception ex) {
					clientSocket.close();
					throw ex;
				}
			} catch (SSLException se) {
				logger.error(Messages.getString("SSLServer.5"), se); //$NON-NLS-1$
				break;
			} catch (Exception e) {
				logger.error(Messages.getString("SSLServer.6"), e); //$NON-NLS-1$
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ee) {
					break;
				}
			}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.kmip.stub.KMIPSSLServer#shutdown()
	 */
	public void shutdown() throws Exception {
		serverSocket.close();
		executorService.shutdown();
	}

	/**
	 * Main entry point for the Test SSLServer program.
	 * 
	 * @param args
	 *            property files to load.
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Console logging at DEBUG level, so the message and hex dumps logged by the processors
		// are shown.
		Logger.getRootLogger().setLevel(Level.DEBUG);

		Properties params = new Properties();

		for (int i = 0; i < args.length; i++) {
			Utilities.loadProperties(params, args[i]);
		}
	
		// create the SSLServer
		SSLServer sslServer = new SSLServer();
		// The socket is bound before the dispatcher and codecs are chosen; clients that connect
		// now wait in the backlog until run() is called.
		sslServer.init(params);

		KMIPStub stub = null;
		KMIPDispatcherInterface dispatcher = null;
		String dispatcherClass = params.getProperty("KMIPDispatcher");
		// Without a KMIPDispatcher property the dispatcher stays null and is passed on as null to
		// the stub and the server.
		if (!Utilities.isEmpty(dispatcherClass)) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.8"), new Object[] { dispatcherClass })); //$NON-NLS-1$ //$NON-NLS-2$
			dispatcher = (KMIPDispatcherInterface) Class.forName(dispatcherClass).newInstance();
			dispatcher.init(params);
			sslServer.setDispatcher(dispatcher);
		} else {
			logger.debug(Messages.getString("SSLServer.9")); //$NON-NLS-1$
		}
		
		String stubClass = params.getProperty("KMIPStub", "com.ibm.tklm.kmip.stub.KMIPStub");
		if (!Utilities.isEmpty(stubClass)) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.12"), new Object[] { stubClass })); //$NON-NLS-1$ //$NON-NLS-2$
			stub = (KMIPStub) Class.forName(stubClass).newInstance();
			stub.setDispatcher(dispatcher);
		} else {
			logger.debug(Messages.getString("SSLServer.13")); //$NON-NLS-1$
		}

		String locEncoderClass = params.getProperty("KMIPEncoder", "com.ibm.tklm.kmip.encoder.TTLVEncoder"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!Utilities.isEmpty(locEncoderClass)) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.16"), new Object[] { locEncoderClass })); //$NON-NLS-1$ //$NON-NLS-2$
			Class encoderClass = Class.forName(locEncoderClass);
			if (stub != null) {
				stub.setEncoderClass(encoderClass);
			}
			sslServer.setEncoderClass(encoderClass);
		}

		String locDecoderClass = params.getProperty("KMIPDecoder", "com.ibm.tklm.kmip.decoder.TTLVDecoder"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!Utilities.isEmpty(locDecoderClass)) {
			logger.debug(MessageFormat.format(Messages.getString("SSLServer.19"), new Object[] { locDecoderClass })); //$NON-NLS-1$ //$NON-NLS-2$
			Class decoderClass = Class.forName(locDecoderClass);
			if (stub != null) {
				stub.setDecoderClass(decoderClass);
			}
			sslServer.setDecoderClass(decoderClass);
		}
		
		// KMIPConfig is initialized from the same properties before run() so it is ready before
		// the first connection is accepted.
		KMIPConfig config = KMIPConfig.getInstance();
		if (config!=null) {
			config.init(params);
		} else {
			logger.error(Messages.getString("SSLServer.30")); //$NON-NLS-1$
		}

		sslServer.run();
	}
}
