/*
 * Holds the key server's shared state in static fields and exposes it through one shared instance.
 * That state covers the configuration, audit, debug tracer, key store and its SKI view, key group
 * manager, client handler and password. initialize() must run first: it records the password and
 * handler, builds the instance and loads the key store, and getInstance() throws until then and
 * again after shutdown(). reload() re-reads the configuration and refreshes the services that
 * depend on it. The key-store methods delegate to KeyStoreLoader and rebuild the SKI view after
 * the store changes. The logging methods turn messages and stack traces into audit runtime events.
 */
package com.ibm.tklm.keyserver.ekm;

import com.ibm.security.keystoreski.KeyStoreSKI;
import com.ibm.security.keystoreski.KeyStoreSKIFactory;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.keyserver.ekm.keygroups.KeyGroupManager;
import com.ibm.tklm.keyserver.ekm.keystore.KeyStoreLoader;
import com.ibm.tklm.keyserver.ekm.km.EkmKeyManager;
import com.ibm.tklm.keyserver.ekm.logic.CharWhitelist;

import java.security.KeyStore;

public class EkmService {

	private static Audit audit = null;

	private static Config config = null;

	private static KeyStore keyStore = null;

	/**
	 * Always rebuilt from keyStore whenever a store is loaded, reloaded or stored, so both
	 * describe the same store.
	 */
	public static KeyStoreSKI keyStoreSKI = null;

	/**
	 * Instance fields are set only when the instance is built, after the static initializer has
	 * filled strings, so strings[13] is available here.
	 */
	private PropertyResource resources = new PropertyResource(strings[13]);

	private static KeyGroupManager keyGroupManager = null;

	public static CharWhitelist logic = null;

	private static KMSDebug debug = null;

	private static EkmClient serviceHandler = null;

	private static EkmService instance = null;

	private static String password = null;

	private static KeyStoreLoader keyStoreLoader = null;

	private static String className = EkmService.class.getName();

	private static boolean initialized = false;

	/**
	 * Order matters here. Config must be initialised from filePath before Audit and KMSDebug take
	 * it, and debug must exist before loadKeyStore traces. Any failure is rethrown as a
	 * KLMException that carries only e.toString().
	 */
	private EkmService(EkmClient handler, String filePath) throws KLMException {
		try {
			String pkg = strings[12];
			config = Config.getInstance(pkg);
			config.init(filePath);
			audit = Audit.getInstance();
			audit.init(config);
			debug = KMSDebug.getInstance();
			debug.init(config);
			EkmKeyManager.getInstance();
			logic = CharWhitelist.getInstance(debug);
			// loadKeyStore leaves keyStore null when no password is known yet, so this step may
			// load nothing.
			if (keyStore == null) {
				loadKeyStore(password);
			}
			if (keyGroupManager == null) {
				// Receives this instance while its constructor is still running.
				keyGroupManager = KeyGroupManager.getInstance(config, audit,
						this);
			}
			if (serviceHandler == null) {
				serviceHandler = handler;
			}

		} catch (Exception e) {
			throw new KLMException(e.toString());
		}
	}

	/**
	 * Being static and synchronized, concurrent callers build at most one instance. The first
	 * non-null password and the first non-null handler are kept, and later values for them are
	 * ignored here.
	 */
	public static synchronized EkmService initialize(EkmClient handler,
			String filePath, String passwd) throws KLMException {
		if (password == null) {
			password = passwd;
		}

		if (serviceHandler == null) {
			serviceHandler = handler;
		}
		if (instance == null) {
			instance = new EkmService(handler, filePath);
		}
		// Covers an instance that already exists without a store. For example, a first call with a
		// null password builds the instance but loads nothing; a later call with a password stores
		// it and loads the store here.
		if (keyStore == null) {
			loadKeyStore(password);
		}

		return instance;

	}

	public static EkmService getInstance() throws KLMException {
		if (instance != null) {
			return instance;
		} else {
			throw new KLMException(strings[20]);
		}
	}

	/**
	 * Depends on config and debug already being set. With a null password it only traces and
	 * keyStore stays null. With an already loaded store it only traces.
	 */
	private static void loadKeyStore(String passwd) throws KLMException {
		String method = strings[4];
		debug.entry(method, className, strings[2]);

		if (keyStore == null) {
			if (passwd == null) {
				debug.trace(method, className, strings[2], strings[1]);
			} else {
				debug.trace(method, className, strings[2], strings[0]);
				keyStoreLoader = KeyStoreLoader.getInstance(config, debug);
				keyStore = keyStoreLoader.loadKeyStore(
						strings[5], passwd.toCharArray(), false);

				keyStoreSKI = KeyStoreSKIFactory.newKeyStoreSKI(keyStore);
			}
		} else {
			debug.trace(method, className, strings[2],
					strings[3]);
		}
		debug.exit(method, className, strings[2]);
	}

	public Config getConfig() {
		return config;
	}

	/**
	 * Returns a new array on each call, so a caller can clear its copy without changing the stored
	 * password.
	 */
	public char[] getPassword() {
		if (password != null) {
			return password.toCharArray();
		} else {
			return null;
		}
	}

	public Audit getAudit() {
		if (audit != null) {
			return audit;
		} else {
			return null;
		}
	}

	public KMSDebug getDebug() {
		if (debug != null) {
			return debug;
		} else {
			return null;
		}
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public KeyGroupManager getKeyGroupManager() {
		return keyGroupManager;
	}

	/**
	 * The three setters ignore null, so they can replace a field but never clear it.
	 */
	public void setConfig(Config _config) {
		if (_config != null) {
			config = _config;
		}
	}

	public void setAudit(Audit _audit) {
		if (_audit != null) {
			audit = _audit;
		}
	}

	public void setKeyStore(KeyStore _keyStore) {
		if (_keyStore != null) {
			keyStore = _keyStore;
		}
	}

	/**
	 * config.reload() runs before the instance is fetched again. Audit and debug are refreshed
	 * with the new config and then re-fetched, and the key group manager is refreshed last with
	 * both. Failures are traced and wrapped in a KLMException.
	 */
	public void reload() throws KLMException {
		try {
			config.reload();
			String pkg = strings[12];
			config = Config.getInstance(pkg);
			audit.refresh(config);
			audit = Audit.getInstance();
			debug.refresh(config);
			debug = KMSDebug.getInstance();
			debug.init(config);
			keyGroupManager.refresh(config, audit);
		} catch (Exception e) {
			debug.trace(strings[7], strings[24],
					strings[25], e);
			throw new KLMException(e.toString());
		}
	}

	/**
	 * Unlike initialize(), this overwrites any password already stored.
	 */
	public static void setPassword(String pwd) {
		password = pwd;
	}

	/**
	 * Shuts down the audit first, then the client handler. Only the instance is cleared, so the
	 * next initialize() builds a new instance but reuses the existing key store, key group
	 * manager, handler and password.
	 */
	public void shutdown() throws KLMException {
		try {
			audit.shutdown();
			System.out
					.println(strings[9]);
			debug.trace(strings[7], strings[8],
					strings[6], strings[11]);
			if (serviceHandler != null)
				serviceHandler.shutdown();
			System.out
					.println(strings[10]);

			instance = null;
		} catch (Exception e) {
			debug.trace(strings[7], strings[8],
					strings[6], e);
			throw new KLMException(e.toString());
		}
	}

	/**
	 * Any failure from the loader is traced and wrapped in a KLMException.
	 */
	public synchronized KLMKeyStore getKLMKeyStore(String kspath)
			throws KLMException {
		try {
			return keyStoreLoader.getKLMKeyStore(kspath);
		} catch (Exception e) {
			debug.trace(strings[7], strings[8],
					strings[17], e);
			throw new KLMException(e);
		}
	}

	public KeyStore getKeyStoreObj(String kspath) throws KLMException {
		try {
			return keyStoreLoader.getKeyStoreObj(kspath);
		} catch (Exception e) {
			debug.trace(strings[7], strings[8],
					strings[17], e);
			throw new KLMException(e);
		}
	}

	/**
	 * Rejects a path the key manager does not know before touching the loader. A KLMException is
	 * traced and rethrown as is, while other exceptions are wrapped. After reloading, keyStore and
	 * its SKI view are replaced with the loader's object for kspath.
	 */
	public synchronized void reloadKeyStore(String kspath, char[] password)
			throws KLMException {
		try {
			if (EkmKeyManager.getInstance().getKeyStoreByName(kspath) == null) {
				throw new KLMException(strings[22]);
			}
			keyStoreLoader.reloadKeyStore(kspath, password);
			keyStore = keyStoreLoader.getKeyStoreObj(kspath);
			keyStoreSKI = KeyStoreSKIFactory.newKeyStoreSKI(keyStore);
		} catch (KLMException e) {
			debug.trace(strings[21], className,
					strings[23], e);
			throw e;
		} catch (Exception e) {
			debug.trace(strings[7], strings[8],
					strings[17], e);
			throw new KLMException(e);
		}
	}

	/**
	 * The SKI view is rebuilt from the current keyStore. Exceptions from the loader reach the
	 * caller unwrapped.
	 */
	public synchronized void storeKeyStore(String filename, char[] password) throws KLMException {
		keyStoreLoader.storeKeyStore(filename, password);
		keyStoreSKI = KeyStoreSKIFactory.newKeyStoreSKI(keyStore);
	}

	/**
	 * Builds one line per stack frame and appends the exception message to the given message. It
	 * joins that text to the frame lines with the line separator and records a runtime event when
	 * the audit check passes. For example, message "m", exception message "x" and frames f1 and f2
	 * give "mx", the separator, then "f1\nf2\n". A KLMException from the audit is dropped.
	 */
	void logThrowable(Throwable ex, String message) {
		try {
			String trace = null;
			StackTraceElement[] stack = ex.getStackTrace();
			if (stack != null) {
				for (int i = 0; i < stack.length; i++) {
					if (trace == null) {
						trace = stack[i].toString() + "\n";
					} else {
						trace = trace + stack[i].toString() + "\n";
					}
				}
			}
			if (trace == null) {
				trace = "";
			}
			if (ex.getMessage() != null) {
				message = message + "" + ex.getMessage();
			}
			if (message != null) {
				trace = message + TKLMUtil.LINE_SEP + trace;
			}
			if (audit.isOn(strings[16], strings[15])) {
				Runtime_Event event = new Runtime_Event(this,
						strings[14], trace, false);
				audit.record(event);
			}
		} catch (KLMException e) {
		}
	}

	/**
	 * Follows the same steps as logThrowable, for an Exception.
	 */
	void logException(Exception ex, String message) {
		try {
			String trace = null;
			StackTraceElement[] stack = ex.getStackTrace();
			if (stack != null) {
				for (int i = 0; i < stack.length; i++) {
					if (trace == null) {
						trace = stack[i].toString() + "\n";
					} else {
						trace = trace + stack[i].toString() + "\n";
					}
				}
			}
			if (trace == null) {
				trace = "";
			}
			if (ex.getMessage() != null) {
				message = message + "" + ex.getMessage();
			}
			if (message != null) {
				trace = message + TKLMUtil.LINE_SEP + trace;
			}
			if (audit.isOn(strings[16], strings[15])) {
				Runtime_Event event = new Runtime_Event(this,
						strings[14], trace, false);
				audit.record(event);
			}
		} catch (KLMException e) {
		}
	}

	/**
	 * A null trace is recorded as an empty string; audit failures are dropped.
	 */
	void logMessage(String trace) {
		try {
			if (trace == null) {
				trace = "";
			}
			if (audit.isOn(strings[16], strings[15])) {
				Runtime_Event event = new Runtime_Event(this,
						strings[14], trace, false);
				audit.record(event);
			}
		} catch (KLMException e) {
		}
	}

	/**
	 * Differs from logMessage in the table entries used for the audit check and the event, and in
	 * passing true to Runtime_Event.
	 */
	public void logAuditEvent(String trace) {
		if (trace == null) {
			trace = "";
		}
		try {

			if (audit.isOn(strings[16], strings[18])) {
				Runtime_Event event = new Runtime_Event(this,
						strings[19], trace, true);
				audit.record(event);
			}
		} catch (KLMException e) {
		}
	}

	private static final String strings[];
	static {
		// j moves through -1 (default) and then 0 to 24, storing into tmp[0] to tmp[25] in order.
		// Case 24 stores the last entry and exits, giving 26 entries.
		String[] tmp = new String[26];
		int i = 0;
		int j = -1;
		String tmp5 = "";
		decode: while (true) {
			char ac[] = tmp5.toCharArray();
			// each string is XOR-encoded with a rolling five-value key
			for (int k = 0; k < ac.length; k++) {
				switch (k % 5) {
				case 0:
					ac[k] = (char) (ac[k] ^ 0x27);
					break;

				case 1:
					ac[k] = (char) (ac[k] ^ 0x25);
					break;

				case 2:
					ac[k] = (char) (ac[k] ^ 0x3e);
					break;

				case 3:
					ac[k] = (char) (ac[k] ^ 6);
					break;

				default:
					ac[k] = (char) (ac[k] ^ 0x75);
					break;
				}
			}
			String s3 = (new String(ac)).intern();
			switch (j) {
			default:
				tmp[i] = s3;
				i = 1;
				j = 0;
				tmp5 = "";
				break;

			case 0:
				tmp[i] = s3;
				i = 2;
				j = 1;
				tmp5 = "";
				break;

			case 1:
				tmp[i] = s3;
				i = 3;
				j = 2;
				tmp5 = "";
				break;

			case 2:
				tmp[i] = s3;
				i = 4;
				j = 3;
				tmp5 = "";
				break;

			case 3:
				tmp[i] = s3;
				i = 5;
				j = 4;
				tmp5 = "";
				break;

			case 4:
				tmp[i] = s3;
				i = 6;
				j = 5;
				tmp5 = "";
				break;

			case 5:
				tmp[i] = s3;
				i = 7;
				j = 6;
				tmp5 = "";
				break;

			case 6:
				tmp[i] = s3;
				i = 8;
				j = 7;
				tmp5 = "";
				break;

			case 7:
				tmp[i] = s3;
				i = 9;
				j = 8;
				tmp5 = "";
				break;

			case 8:
				tmp[i] = s3;
				i = 10;
				j = 9;
				tmp5 = "";
				break;

			case 9:
				tmp[i] = s3;
				i = 11;
				j = 10;
				tmp5 = "";
				break;

			case 10:
				tmp[i] = s3;
				i = 12;
				j = 11;
				tmp5 = "";
				break;

			case 11:
				tmp[i] = s3;
				i = 13;
				j = 12;
				tmp5 = "";
				break;

			case 12:
				tmp[i] = s3;
				i = 14;
				j = 13;
				tmp5 = "";
				break;

			case 13:
				tmp[i] = s3;
				i = 15;
				j = 14;
				tmp5 = "";
				break;

			case 14:
				tmp[i] = s3;
				i = 16;
				j = 15;
				tmp5 = "";
				break;

			case 15:
				tmp[i] = s3;
				i = 17;
				j = 16;
				tmp5 = "";
				break;

			case 16:
				tmp[i] = s3;
				i = 18;
				j = 17;
				tmp5 = "";
				break;

			case 17:
				tmp[i] = s3;
				i = 19;
				j = 18;
				tmp5 = "";
				break;

			case 18:
				tmp[i] = s3;
				i = 20;
				j = 19;
				tmp5 = "";
				break;

			case 19:
				tmp[i] = s3;
				i = 21;
				j = 20;
				tmp5 = "";
				break;

			case 20:
				tmp[i] = s3;
				i = 22;
				j = 21;
				tmp5 = "";
				break;

			case 21:
				tmp[i] = s3;
				i = 23;
				j = 22;
				tmp5 = "";
				break;

			case 22:
				tmp[i] = s3;
				i = 24;
				j = 23;
				tmp5 = "";
				break;

			case 23:
				tmp[i] = s3;
				i = 25;
				j = 24;
				tmp5 = "";
				break;

			case 24:
				tmp[i] = s3;
				break decode;
			}
		}
		strings = tmp;
		// Static initializers run in text order, so these lines run after the field initializers
		// above. The class therefore starts with every shared reference null until initialize()
		// fills them.
		audit = null;
		config = null;
		keyStore = null;
		keyStoreSKI = null;
		keyGroupManager = null;
		logic = null;
		debug = null;
		serviceHandler = null;
		className = EkmService.class.getName();
		initialized = false;
	}
}
