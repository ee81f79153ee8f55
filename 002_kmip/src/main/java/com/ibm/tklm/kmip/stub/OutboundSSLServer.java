package com.ibm.tklm.kmip.stub;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.kmipadapter.OutboundKMIPDispatcher;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test KMIP server that accepts client-authenticated TLS connections and hands each one to an
 * OutboundSSLRequestProcessor on a cached thread pool.
 */
public class OutboundSSLServer implements KMIPSSLServer {
	
	private static final KMSDebug debug = KMSDebug.getDebug();
	
	/**
	 * The default port to be used.
	 */
	public static final int DEFAULT_PORT = 9999;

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
	 * The name of the trust store (keyring).
	 */
	public static final String TRUST_STORE_NAME = "defaultKeyStore";
	
	/**
	 * The name of the key store (keyring).
	 */
	public static final String KEY_STORE_NAME = "defaultKeyStore";
	/**
	 * The password for the trust store.
	 */
	public static final String TRUST_STORE_PW = "<keystore-password>";

	/**
	 * The password for the key store.
	 */
	public static final String KEY_STORE_PW = "<keystore-password>";

	/**
	 * The type of the trust store.
	 */
	public static final String TRUST_STORE_TYPE = "jceks";
	
	/**
	 * The type of the key store.
	 */
	public static final String KEY_STORE_TYPE = "jceks";
	
	/**
	 * Default constructor for a <code>OutboundSSLServer</code>.
	 * 
	 * @throws Exception
	 */
	public OutboundSSLServer() throws Exception {

	}

	/**
	 * Constructs an <code>OutboundSSLServer</code> and initializes it.
	 * 
	 * @param aParams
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
	public OutboundSSLServer(Properties aParams, Class<?> aEncoderClass, Class<?> aDecoderClass, KMIPDispatcherInterface aDispatcher) throws Exception {
		// Opens the listening socket before the encoder, decoder and dispatcher are set;
		// connections are accepted only once run() starts.
		init(aParams);
		this.setEncoderClass(aEncoderClass);
		this.setDecoderClass(aDecoderClass);
		this.setDispatcher(aDispatcher);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.kmip.stub.KMIPSSLServer#init(java.util.Properties)
	 */
	public void init(Properties aParams) throws IOException {
		System.out.println("Starting...");

		try {
			System.out.println("Opening Server socket...");
			// Property names are "host" and "port". The defaults bind to localhost on 9999, so
			// only local clients can connect unless "host" is set.
			InetAddress host = InetAddress.getByName(aParams.getProperty("host", "localhost"));
			int port = Integer.parseInt(aParams.getProperty("port", "9999"));

			// Any failure here, including an unparseable port, is printed and rethrown as an
			// IOException.
			serverSocket = openSocket(port, host);
			if (serverSocket == null) {
				throw new IOException("Could not open server socket on " + host + ":" + port);
			}
		} catch (Exception e) {
			System.out.println("Error ..." + e.getMessage());
			e.printStackTrace();
			throw new IOException("Error ..." + e.getMessage(), e);
		}

		this.executorService = Executors.newCachedThreadPool();
	}
	
	
	/**
	 *  Creates the SSL server socket, requiring client authentication.
	 * @param port  the port to listen on
	 * @param host  the local address to bind to
	 * @return the SSLServerSocket, or null if it could not be created
	 */
	public SSLServerSocket openSocket(int port , InetAddress host) {
		debug.entry("klmapi", "TestPut", "openSocket()");
		
		SSLServerSocket serverSocket = null;
		try {

			/*
			 * Create the socket factory which will be used to create the SLL Socket. First we need to create the Privte Key Store
			 */
			KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);
			// The key store file name is resolved against the process working directory.
			FileInputStream ksIn = new FileInputStream(KEY_STORE_NAME);
			try {
				ks.load(ksIn, KEY_STORE_PW.toCharArray());
			} finally {
				ksIn.close();
			}
			// Needs the IBMJSSE2 provider; if it is absent, getInstance throws and openSocket
			// returns null.
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("IbmX509", "IBMJSSE2");
			kmf.init(ks, KEY_STORE_PW.toCharArray());
			
			KeyStore ts = null;

			// Both names are the same constant, so the key store also serves as the trust store
			// and the else branch runs only if they differ.
			if (TRUST_STORE_NAME.equals(KEY_STORE_NAME)) 
			{
				ts = ks;
			} 
			else 
			{
				ts = KeyStore.getInstance(TRUST_STORE_TYPE);
				ts.load(new FileInputStream(TRUST_STORE_NAME), TRUST_STORE_PW.toCharArray());
			}

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "IBMJSSE2");
			tmf.init(ts);
			TrustManager[] tm = tmf.getTrustManagers();

			SSLContext sc = SSLContext.getInstance("TLS", "IBMJSSE2");

			// A null SecureRandom makes the context use the default source of randomness.
			sc.init(kmf.getKeyManagers(), tm, null);

			SSLServerSocketFactory serverSocketFactory = (SSLServerSocketFactory)sc.getServerSocketFactory();
			// Up to 50 connections can wait in the accept queue before further connection attempts
			// are refused.
			int backlog = 50;
			serverSocket = (SSLServerSocket)serverSocketFactory.createServerSocket(port, backlog, host);
			
			// Clients without a certificate trusted by ts fail the handshake. The processor sees
			// getNeedClientAuth() as true on accepted sockets.
			serverSocket.setNeedClientAuth(true);
			
			
			debug.trace("klmapi", "TestPut", "openSocket()",
					"Created a server socket.");
		} catch (Exception e) {
			debug.trace("klmapi", "TestPut", "openSocket()",
					"Exception when creating a server socket. Failed on " + host
							+ ":" + port, e);
			
			return null;
		}
		
		if (serverSocket == null) {
			debug.trace("klmapi", "TestPut", "openSocket()",
					"Server socket is null. Failed on " + host
							+ ":" + port);
			return null;
		} else {
			return serverSocket;
		}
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
		System.out.println("run");
		if (this.serverSocket == null) {
			System.out.println("error: server socket is not open");
			return;
		}
		// An SSLException ends the accept loop for good; any other exception, including the
		// processor rejecting a null encoder, decoder or dispatcher, is printed and retried after
		// one second.
		while (true)
			try {
				clientSocket = (SSLSocket) this.serverSocket.accept();
				
				try {
					this.executorService.execute(new OutboundSSLRequestProcessor(clientSocket, this.encoderClass, this.decoderClass, this.dispatcher));
				} catch (Exception ex) {
					clientSocket.close();
					throw ex;
				}
			} catch (SSLException se) {
				
				System.out.println("error:" + se.getMessage());
				break;
			} catch (Exception e) {
				System.out.println("error:" + e.getMessage());
				try {
					Thread.sleep(1000);
				} catch (Exception ee) {

				}
			}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.tklm.kmip.stub.KMIPSSLServer#shutdown()
	 */
	public void shutdown() throws Exception {
		
	}

	/**
	 * Main entry point for the Test SSLServer program.
	 * 
	 * @param args
	 *            not used.
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		
		// Reads the product configuration file; the same properties drive both the socket and the
		// dispatcher.
		FileInputStream fileInputStream = new FileInputStream(TKLMUtil.TKLM_ROOT + TKLMUtil.CONFIG_FILE);

		props.load(fileInputStream);
		fileInputStream.close();
		
		OutboundSSLServer sslServer = new OutboundSSLServer();
		sslServer.init(props);
		
		KMIPStub stub = null;
		KMIPDispatcherInterface dispatcher = null;
	
		// The dispatcher type is fixed here rather than read from the properties.
		dispatcher = new OutboundKMIPDispatcher();
		dispatcher.init(props);
		sslServer.setDispatcher(dispatcher);
		
		String stubClass = props.getProperty("KMIPStub", "com.ibm.tklm.kmip.stub.KMIPStub");
		
		// The stub gets the same dispatcher, encoder and decoder as the server.
		if (!Utilities.isEmpty(stubClass)) {
			System.out.println("stub");
			stub = (KMIPStub) Class.forName(stubClass).newInstance();
			stub.setDispatcher(dispatcher);
		} else {
			System.out.println("error stub empty");
		}
		
		String locEncoderClass = props.getProperty("KMIPEncoder", "com.ibm.tklm.kmip.encoder.TTLVEncoder");
		if (!Utilities.isEmpty(locEncoderClass)) {
			System.out.println("encoder");
			Class encoderClass = Class.forName(locEncoderClass);
			if (stub != null) {
				stub.setEncoderClass(encoderClass);
			}
			sslServer.setEncoderClass(encoderClass);
		}
		
		String locDecoderClass = props.getProperty("KMIPDecoder", "com.ibm.tklm.kmip.decoder.TTLVDecoder");
		if (!Utilities.isEmpty(locDecoderClass)) {
			System.out.println("decoder");
			Class decoderClass = Class.forName(locDecoderClass);
			if (stub != null) {
				stub.setDecoderClass(decoderClass);
			}
			sslServer.setDecoderClass(decoderClass);
		}
		
		sslServer.run();
	}

}
