package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

import java.util.Arrays;

/**
 * The key server program and the status the admin interfaces ask it for.
 *
 * Usage: EKMServer [configFile [keyStorePassword [mode [listenerClass [listener arguments...]]]]].
 * The configuration file defaults to the server's (TKLMUtil.getConfigFile()); without a password
 * the key store is not loaded; the mode is handed to EkmClient, which starts the listeners it
 * names. A listener class (a KMIP TLS listener such as com.ibm.tklm.kmip.stub.TKLMSSLServer) then
 * runs its main with the remaining arguments in this JVM, where the key server's service supplies
 * its certificate and trust check.
 */
public class EKMServer {

	private static EKMServer instance = null;

	private EKMServer() {
	}

	public static synchronized EKMServer getInstance() {
		if (instance == null)
			instance = new EKMServer();
		return instance;
	}

	/**
	 * Starts the key server: its service with the configuration file and key store password, and
	 * its listeners. Returns once the listeners listen.
	 */
	public void start(String configFile, String keyStorePassword, String mode) throws Exception {
		EkmClient.initialize(configFile, keyStorePassword, mode);
	}

	/**
	 * Reads the key server's configuration again and passes it on to its parts.
	 */
	public void refreshAll() throws KLMException {
		EkmService.getInstance().reload();
	}

	/** 1 when the key server runs with its key store loaded, else 0. */
	public int getEKMKeyStoresInitd() {
		EkmService session = EkmClient.getSession();
		return session != null && session.getKeyStore() != null ? 1 : 0;
	}

	/** 1 when the secondary (SSL) listener is started, else 0. */
	public int getSslTransportStarted() {
		KeyServerDispatcher dispatcher = KeyServerDispatcher.getCurrent();
		return dispatcher != null && dispatcher.isSecondaryStarted() ? 1 : 0;
	}

	/** 1 when the TCP listener is started, else 0. */
	public int getTcpTransportStarted() {
		KeyServerDispatcher dispatcher = KeyServerDispatcher.getCurrent();
		return dispatcher != null && dispatcher.isPrimaryStarted() ? 1 : 0;
	}

	public static void main(String[] args) throws Exception {
		String configFile = args.length > 0 ? args[0] : TKLMUtil.getConfigFile();
		String password = args.length > 1 ? args[1] : null;
		String mode = args.length > 2 ? args[2] : "";
		try {
			getInstance().start(configFile, password, mode);
		} catch (Exception e) {
			// the service is up even when a key server listener fails; a listener class runs on it
			if (args.length < 4 || EkmClient.getSession() == null)
				throw e;
			KMSDebug.getInstance().trace("keyserver", EKMServer.class.getName(), "main", e);
		}
		if (args.length > 3)
			Class.forName(args[3]).getMethod("main", String[].class).invoke(null,
					(Object) Arrays.copyOfRange(args, 4, args.length));
	}
}
