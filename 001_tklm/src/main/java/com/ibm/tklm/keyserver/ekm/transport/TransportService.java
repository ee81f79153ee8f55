package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.KeyServerDispatcher;

import java.util.List;

/**
 * A listener of the key server. An implementation defines the operations under its own names
 * (configure, listen, getContext, ...); TransportWrapper calls them through the names below,
 * which hand each call on to the implementation.
 */
@SuppressWarnings("unchecked")
public abstract class TransportService implements Runnable {

	/** The count kept by setLevel and given by getCount. */
	private int count;

	public abstract void configure(Config config) throws TransportConfigException, KLMException;

	public abstract int getPort();

	public abstract KeyServerDispatcher getContext();

	public abstract void setContext(KeyServerDispatcher context);

	/** Accepts connections until the service is stopped. */
	public abstract void listen();

	public abstract void stop();

	public abstract void setPort(int port);

	public abstract void setOption(String option, Object value);

	public abstract List getNames();

	public abstract Object getConfigValue(String name);

	public abstract String getTransportName();

	public abstract int getStatus();

	public final void setProperty(String name, Object value) {
		setOption(name, value);
	}

	public final List getList() {
		return getNames();
	}

	public final Object getProperty(String name) {
		return getConfigValue(name);
	}

	public final void setLevel(int size) {
		count = size;
	}

	public final int getCount() {
		return count;
	}

	public final KeyServerDispatcher getOwner() {
		return getContext();
	}

	public final void setOwner(KeyServerDispatcher owner) {
		setContext(owner);
	}

	public final void start() throws KLMException {
		listen();
	}

	@Override
	public final void run() {
		listen();
	}

	public final String getName() {
		return getTransportName();
	}

	public final int getState() {
		return getStatus();
	}
}
