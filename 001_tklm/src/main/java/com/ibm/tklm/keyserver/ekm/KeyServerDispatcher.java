package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.km.EkmKeyManager;
import com.ibm.tklm.keyserver.ekm.transport.ConnectionHandler;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.tklm.keyserver.ekm.transport.TransportFailureException;
import com.ibm.tklm.keyserver.ekm.transport.listener.SocketServerTransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The core of the key server. It starts the listener, which hands each accepted connection to a
 * routing handler; the routing handler reads the first message and calls dispatch, which gives
 * the connection to a ConnectionWorker that serves it on its own thread.
 */
public class KeyServerDispatcher {

	private static final String COMPONENT = "keyserver";

	private static final String CLASS_NAME = KeyServerDispatcher.class.getName();

	/** The dispatcher created last, the one of the running key server. */
	private static KeyServerDispatcher current = null;

	private EkmService service;

	private ThreadGroup transportThreadGroup;

	private ThreadGroup workerThreadGroup;

	private List<ConnectionWorker> workers = new ArrayList<ConnectionWorker>();

	private List<ConnectionHandler> handlers = new ArrayList<ConnectionHandler>();

	private boolean primaryStarted = false;

	private KMSDebug debug = KMSDebug.getInstance();

	private KeyServerDispatcher(EkmService service, String name) {
		this.service = service;
		transportThreadGroup = new ThreadGroup(name + "-transport");
		workerThreadGroup = new ThreadGroup(name + "-worker");
	}

	/**
	 * Creates the dispatcher of the service; the name names its thread groups.
	 */
	public static synchronized KeyServerDispatcher create(EkmService service, String name) {
		current = new KeyServerDispatcher(service, name);
		return current;
	}

	static synchronized KeyServerDispatcher getCurrent() {
		return current;
	}

	/**
	 * Starts the TCP listener on the configured port and returns once it listens.
	 */
	public void startPrimary() throws KLMException {
		debug.entry(COMPONENT, CLASS_NAME, "startPrimary");
		TransportLauncher launcher = new TransportLauncher(this, SocketServerTransport.class.getName(),
				service.getConfig());
		synchronized (this) {
			launcher.getThread().start();
			// the listener notifies this dispatcher once it listens or has given up
			try {
				while (launcher.getTransport().getState() == 0 && launcher.getThread().isAlive())
					wait(1000);
			} catch (InterruptedException e) {
				throw new KLMException(e);
			}
		}
		if (launcher.getTransport().getState() != 1)
			throw new TransportFailureException("KeyServerDispatcher.listenerNotStarted");
		primaryStarted = true;
		debug.exit(COMPONENT, CLASS_NAME, "startPrimary");
	}

	/**
	 * The secondary (SSL) transport: no transport service for it is part of this key server.
	 */
	public void startSecondary() throws KLMException {
		throw new TransportFailureException("KeyServerDispatcher.noSecondaryTransport");
	}

	boolean isPrimaryStarted() {
		return primaryStarted;
	}

	boolean isSecondaryStarted() {
		return false;
	}

	public ThreadGroup getTransportThreadGroup() {
		return transportThreadGroup;
	}

	public ThreadGroup getWorkerThreadGroup() {
		return workerThreadGroup;
	}

	public EkmService getDispatchContext() {
		return service;
	}

	public ConnectionHandler createConnectionHandler() {
		ConnectionHandler handler = new ConnectionHandler();
		synchronized (handlers) {
			handlers.add(handler);
		}
		return handler;
	}

	public void handlerFinished(ConnectionHandler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	/**
	 * Gives the connection to a worker for its type; a connection that no worker serves is closed.
	 */
	public void dispatch(Transport transport, EkmService session, int type, short minorType) throws KLMException {
		debug.trace(COMPONENT, CLASS_NAME, "dispatch", "type " + type + " minor " + minorType);
		ConnectionWorker worker = new ConnectionWorker(this, transport, session, type, minorType);
		if (worker.getThread() == null) {
			try {
				transport.close();
			} catch (IOException e) {
				debug.trace(COMPONENT, CLASS_NAME, "dispatch", e);
			}
			return;
		}
		synchronized (workers) {
			workers.add(worker);
		}
		worker.getThread().start();
	}

	void removeWorker(ConnectionWorker worker) {
		synchronized (workers) {
			workers.remove(worker);
		}
	}

	public void reportError(Exception e, String message) {
		debug.trace(COMPONENT, CLASS_NAME, "reportError", message, e);
		service.logException(e, message);
	}

	/**
	 * 0 when the key with this id is known to the key server, else -1.
	 */
	int lookupKey(String hexKeyId) throws KLMException {
		return EkmKeyManager.getInstance().findKey(hexKeyId) != null ? 0 : -1;
	}

	/**
	 * Stops the workers and interrupts the key server's threads.
	 */
	void shutdown() {
		synchronized (workers) {
			for (ConnectionWorker worker : workers) {
				try {
					if (worker.getReader() != null)
						worker.getReader().stop();
					if (worker.getWriter() != null)
						worker.getWriter().stop();
				} catch (Exception e) {
					debug.trace(COMPONENT, CLASS_NAME, "shutdown", e);
				}
			}
			workers.clear();
		}
		workerThreadGroup.interrupt();
		transportThreadGroup.interrupt();
	}
}
