/*
 * Listens for client connections on a configured TCP port and hands each accepted socket to a
 * connection handler created by the dispatcher context. configure must run first to set the port
 * and keep the Config, and setContext must be called before listen. listen synchronizes on that
 * context and calls notifyAll once binding succeeds or fails. It then loops on accept, rebinding
 * after socket errors or recoverable I/O errors, until stop sets status to -1 and closes the
 * socket, which makes the loop return.
 */
package com.ibm.tklm.keyserver.ekm.transport.listener;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.keyserver.ekm.KeyServerDispatcher;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.tklm.keyserver.ekm.transport.ConnectionHandler;
import com.ibm.tklm.keyserver.ekm.transport.TransportConfigException;
import com.ibm.tklm.keyserver.ekm.transport.TransportService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocketServerTransport extends TransportService {
	public static final String transportName;
	public static final String configKey;
	private static final String[] TEXT;
	private int port;
	private int threadCount;
	private KeyServerDispatcher context;
	private KMSDebug debug = KMSDebug.getInstance();
	private HashMap attributes;
	private Config config;
	private ServerSocket serverSocket;
	// 1 while listening, -1 once stopped
	private int status;
	private PropertyResource messages = new PropertyResource(
	TEXT[5]);
	private PropertyResource errorMessages = new PropertyResource(
	TEXT[6]);

	static {
		configKey = decode("");
		transportName = decode("");
		TEXT = new String[] {
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode("") };
	}

	// strings are kept XOR-masked and unmasked once at class load
	private static String decode(String masked) {
		// Each character is XORed with a mask chosen by its index modulo 5, so index 7 uses 112
		// and index 10 uses 102; applying the same masks again restores the input.
		char[] chars = masked.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			switch (n % 5) {
			case 0:
				mask = 102;
				break;
			case 1:
				mask = 7;
				break;
			case 2:
				mask = 112;
				break;
			case 3:
				mask = 81;
				break;
			default:
				mask = 123;
				break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public void configure(Config config)
	throws TransportConfigException, KLMException {
		Object portConfig = null;

		this.config = config;
		// The port comes from configKey, or failing that from a key derived from configKey; if
		// neither yields a value, TransportConfigException is raised rather than KLMException.
		portConfig = config.get(configKey);
		if (portConfig == null)
			portConfig = config.get(configKey.substring(configKey.indexOf("") + 1));
		// parse out port
		if (portConfig != null)
			try {

				// Whitespace is trimmed, so " 3801 " gives 3801. Zero or a negative value is
				// rejected, and text such as "abc" fails to parse and is rethrown as KLMException,
				// with the parser's detail appended when there is one.
				this.port = new Integer(((String) portConfig).trim()).intValue();
				if (port <= 0)
					throw new KLMException(
							messages
							.getString(TEXT[18]));
			} catch (NumberFormatException e) {
				debug.trace(TEXT[2],
				TEXT[1],
				TEXT[19],
				e);
				if (e.getLocalizedMessage() != null)
					throw new KLMException(
							messages
							.getString(TEXT[18])
							+ " " + e.getLocalizedMessage());//$NON-NLS-1$
				throw new KLMException(
						messages
						.getString(TEXT[18]));
			}
		else {
			debug.trace(TEXT[2],
			TEXT[1],
			TEXT[19],
			TEXT[17]);
			throw new TransportConfigException(
			messages.getString(TEXT[20]));
		}
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public KeyServerDispatcher getContext() {
		return context;
	}

	@Override
	public void setContext(KeyServerDispatcher context) {
		this.context = context;
	}

	@Override
	public void listen() {
		
		
		// Binding happens under the context monitor, so waiters woken by notifyAll see the status
		// already set: 1 after a successful bind, or -1 through stop when binding fails.
		synchronized (context) {

			try {
				serverSocket = new ServerSocket(port);
				configureSocket(serverSocket);
				status = 1;	
			} catch (Exception e) {
				e.printStackTrace();
				debug
						.trace(
								TEXT[2],
								TEXT[1],
								TEXT[14],
								e);
							
				stop();
				context.notifyAll();
				return;
			} 
			// notify context to notify waiters
			context.notifyAll();
		}
				
		while (true) {
			Socket mySocket = null;
			try {
				debug
						.trace(
								TEXT[2],
								TEXT[1],
								TEXT[14],
								TEXT[12]
										+ port);
				mySocket = serverSocket.accept();
				debug
						.trace(
								TEXT[2],
								TEXT[1],
								TEXT[14],
								TEXT[10]
										+ (!mySocket.isClosed()));
				// Each accepted socket is wrapped and given the same Config. It is then passed to
				// a fresh handler from the context, which is set as owner before the handler is
				// started.
				SocketConnection connection = new SocketConnection(
						mySocket);
				connection.configure(config);
				ConnectionHandler transport = context.createConnectionHandler();
				transport.setOwner(context);
				transport.setTransport(Transport.getInstance(connection));
				transport.start();
				System.out.println(TEXT[16]
						+ transport.getName() + transport.toString());

			} catch (Exception e) {
				e.printStackTrace();
				debug
						.trace(
								TEXT[2],
								TEXT[1],
								TEXT[14],
								e);
				// A status of -1 means stop closed the socket, which makes accept throw, so the
				// loop returns quietly instead of rebinding.
				if(status == -1){
				debug
				.trace(
						TEXT[2],
						TEXT[1],
						TEXT[14],
						TEXT[15]);
                return;
				}
				// On a SocketException the old socket is closed, and binding to the same port is
				// retried once a second until it succeeds or stop is called.
				if ( e instanceof SocketException){					
					try {
						serverSocket.close();
					} catch (Exception ex) {
					}
					boolean success = false;
					while (!success){
						try {
							Thread.sleep(1000);
						} catch (Exception ex) {
						}
						synchronized (context) {
							try {
								serverSocket = new ServerSocket(port);
								success = true;
								configureSocket(serverSocket);
								status = 1;	
							} catch (Exception ex) {
								if(status == -1){
								debug
								.trace(
										TEXT[2],
										TEXT[1],
										TEXT[14],
										TEXT[15]);
				                return;
								}
								continue;
							} 
							// notify context to notify waiters
							context.notifyAll();
						}						
						}
               
				}else if(e instanceof IOException){
				// Other IOExceptions get the same one-second rebind loop only when isRecoverable
				// accepts them. Otherwise the listener stops, wakes waiters, reports the error to
				// the context and ends by throwing the exception wrapped in a RuntimeException.
				if(isRecoverable(e)){
					debug
					.trace(
							TEXT[2],
							TEXT[1],
							TEXT[14],
							TEXT[13]);
					boolean success = false;
					while (!success){
						try {
							Thread.sleep(1000);
						} catch (Exception ex) {
						}
						synchronized (context) {
							try {
								serverSocket = new ServerSocket(port);
								success = true;
								configureSocket(serverSocket);
								status = 1;	
							} catch (Exception ex) {
								if(status == -1){
								debug
								.trace(
										TEXT[2],
										TEXT[1],
										TEXT[14],
										TEXT[15]);
				                return;
								}
								continue;
							} 
							// notify context to notify waiters
							context.notifyAll();
						}						
						}
				}else{
				  stop();
				  synchronized (context) {
				  context.notifyAll();	
				}
				  reportError(e, errorMessages.getString(TEXT[11]));	
				  debug
				   .trace(
						TEXT[2],
						TEXT[1],
						TEXT[14],
						TEXT[15]);
				  throw (RuntimeException) new RuntimeException().initCause(e);
				}
				}
				else{		
				// Any exception that is not an IOException ends listening the same way as an
				// unrecoverable I/O error.
				stop();
				synchronized (context) {
					context.notifyAll();
				}
				reportError(e, errorMessages.getString(TEXT[11]));
				debug
				.trace(
						TEXT[2],
						TEXT[1],
						TEXT[14],
						TEXT[15]);
				throw (RuntimeException) new RuntimeException().initCause(e);
			}
			}
		}
	}
	private boolean isRecoverable( Exception e ) {
		try{		
		  // A system property must hold the expected value and the exception must be an instance
		  // of a class looked up by name. An unset property throws a NullPointerException and an
		  // unloadable class throws as well; either makes this return false.
		  if (((System.getProperty(TEXT[9])).equals(TEXT[8])) & 
				  Class.forName(TEXT[7]).isInstance(e) ) {
			  return true;
		  }
		}catch (Exception ex) {	
				
				return false;
			}
          return false;
	}
	void reportError(Exception e, String message) {
		getContext().reportError(e, message);
	}

	private void configureSocket(ServerSocket serverSocket)
	throws IOException, KLMException {
		// nop

	}
    
	@Override
	public void stop() {
		String methodName = TEXT[0];
	debug.entry(TEXT[2],
	TEXT[1],
	methodName);
	// Setting status before closing lets the accept loop, and any rebind loop, recognise the
	// resulting exception and return.
	status = -1;
		if (serverSocket != null) {
			try {

				serverSocket.setSoTimeout(1);
				serverSocket.close();

			} catch (IOException e) {
				debug.trace(
						TEXT[2],
						TEXT[1],
						methodName,
						e);
			}
			// Clearing the field makes a second stop call skip the close.
			serverSocket = null;
		}
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void setOption(String option, Object value) {
	}

	@Override
	public List getNames() {
		// Only one name is reported.
		List result = new ArrayList();
		result.add(transportName);
		return result;
	}

	@Override
	public Object getConfigValue(String name) {
		try {
			// A lookup failure is traced and turned into null, so null can mean either an absent
			// value or a read error.
			return config.get(name);
		} catch (KLMException e) {
			debug.trace(
					TEXT[2],
					TEXT[1],
					TEXT[3],
					e);
		}
		return null;
	}

	@Override
	public String getTransportName() {

		return TEXT[4];
	}

	@Override
	public int getStatus() {

		// Stays 0 until listen first binds or stop runs.
		return this.status;
	}
}
