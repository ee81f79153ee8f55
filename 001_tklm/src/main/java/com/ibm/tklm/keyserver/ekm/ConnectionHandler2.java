/*
 * Runs one client connection on its own thread. The constructor requires both a transport and a
 * service, traces the peer address and port, and keeps the worker that registered it. run() builds
 * a SpikeLogic over the transport and service and starts it, then unregisters from the worker.
 * stop() disposes that SpikeLogic. A five-entry table of trace text and the trace class name are
 * built once when the class loads.
 */
package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.spike.SpikeLogic;
import com.ibm.tklm.keyserver.ekm.transport.Transport;

public class ConnectionHandler2 implements Runnable {

	public Transport transport;

	public EkmService service;

	private SpikeLogic spikeLogic;

	ConnectionWorker listener = null;

	private KMSDebug debug = KMSDebug.getInstance();

	/**
	 * Throws KLMException when either the transport or the service is null, so every handler that
	 * is built holds both and has a worker to report back to.
	 */
	ConnectionHandler2(ConnectionWorker worker, Transport transport,
			EkmService service) throws KLMException {
		if (transport != null && service != null) {
			this.service = service;
			this.transport = transport;
			debug.trace(strings[1], traceClass, strings[0],
					strings[4] + transport.getInetAddress());
			debug.trace(strings[1], traceClass, strings[0],
					strings[3] + transport.getPort());
			listener = worker;
		} else {
			throw new KLMException(strings[2]);
		}
	}

	@Override
	public void run() {
		try {
			// spikeLogic is assigned only here, so it stays null until run() has begun on the
			// handler thread.
			spikeLogic = new SpikeLogic(transport, service);
			spikeLogic.start();
		} catch (Exception e) {
		}
		// Reached when start() returns and also after any exception from building or starting the
		// logic, so the worker is told in each of those cases that the connection has ended.
		listener.unregister();
	}

	void stop() {
		spikeLogic.dispose();
	}

	private static final String[] strings;

	private static String traceClass;
	static {
		// The switch on k moves through -1 (default), 0, 1, 2 and 3, storing into tmp[0] to tmp[4]
		// in order. Case 3 stores the fifth entry and leaves the loop, so the table is exactly
		// five entries long.
		String[] tmp = new String[5];
		int j = 0;
		int k = -1;
		String tmp5 = "";
		decode: for (;;) {
			String s = xorString(xorChars(tmp5));
			switch (k) {
			default:
				tmp[j] = s;
				j = 1;
				k = 0;
				tmp5 = "";
				break;

			case 0:
				tmp[j] = s;
				j = 2;
				k = 1;
				tmp5 = "";
				break;

			case 1:
				tmp[j] = s;
				j = 3;
				k = 2;
				tmp5 = "";
				break;

			case 2:
				tmp[j] = s;
				j = 4;
				k = 3;
				tmp5 = "";
				break;

			case 3:
				tmp[j] = s;
				break decode;
			}
		}
		strings = tmp;
		traceClass = xorString(xorChars(""));
	}

	// single-character strings get an extra XOR before the rolling key is applied
	private static char[] xorChars(String value) {
		char ac[] = value.toCharArray();
		if (ac.length == 1) {
			ac[0] ^= 0x4e;
		}
		return ac;
	}

	/**
	 * XORs each char with one of five key chars chosen by index modulo 5; for example, indexes 0
	 * and 5 share the first key char and index 4 uses the default. The result is interned.
	 */
	private static String xorString(char ac[]) {
		for (int i = 0; i < ac.length; i++) {
			switch (i % 5) {
			case 0:
				ac[i] = (char) (ac[i] ^ '\017');
				break;

			case 1:
				ac[i] = (char) (ac[i] ^ '.');
				break;

			case 2:
				ac[i] = (char) (ac[i] ^ '7');
				break;

			case 3:
				ac[i] = (char) (ac[i] ^ '-');
				break;

			default:
				ac[i] = (char) (ac[i] ^ 'N');
				break;
			}
		}

		return (new String(ac)).intern();
	}
}
