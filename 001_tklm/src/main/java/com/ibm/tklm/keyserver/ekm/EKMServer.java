package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

/**
 * The key server program and the status the admin interfaces ask it for.
 *
 * Usage: EKMServer [configFile [keyStorePassword [mode]]]. The configuration file defaults to the
 * server's (TKLMUtil.getConfigFile()); without a password the key store is not loaded; the mode
 * is handed to EkmClient, which starts the listeners it names.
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
		getInstance().start(configFile, password, mode);
	}
}
