/*
 * Loads, caches and writes back the key stores, key managers and trust managers the key server
 * works with. Key-store metadata is looked up by name through EkmKeyManager. The matching KeyStore
 * is then opened from a PKCS#11 token, from a stream class built by reflection, or from a URL or
 * file path. Results are cached in static tables keyed by key-store UUID and by name. Key and
 * trust managers are cached per id. All state is static and shared through the singleton, so
 * getInstance(config, debug) must run before any method that uses config or dbg, and a key store
 * must be loaded before it can be stored, reloaded or used as a trust store.
 */
package com.ibm.tklm.keyserver.ekm.keystore;

import com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl;
import com.ibm.jsse2.IBMJSSEProvider2;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.KeyStoreLoaderInterface;
import com.ibm.tklm.common.keystore.TKLMKMIPTrustManager;
import com.ibm.tklm.common.keystore.TKLMKeyManager;
import com.ibm.tklm.common.keystore.TKLMTrustManager;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.keyserver.ekm.km.EkmKeyManager;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.security.auth.Subject;

public class KeyStoreLoader implements KeyStoreLoaderInterface {
	/**
	 * Singleton created by the first valid getInstance(config, debug) call and set back to null by
	 * removeAll.
	 */
	private static KeyStoreLoader instance = null;

	/**
	 * Loaded KeyStore objects keyed by key-store UUID. Written only after a successful load in
	 * loadKeyStoreByName, and read back by the trust-store and store paths.
	 */
	private static Hashtable ksMap;

	/**
	 * Same KeyStore objects keyed by the config name they were loaded under, so one store loaded
	 * under two names has two entries here.
	 */
	private static Hashtable ksMapName;

	/**
	 * Trust-manager arrays per id, filled by both loadKeyManagers and loadTrustManagers. Values
	 * are TKLMTrustManager[] or TKLMKMIPTrustManager[] depending on the id.
	 */
	private static Hashtable tmList;

	/**
	 * One-element TKLMKeyManager arrays per id, read back by setKeyStoreProps.
	 */
	private static Hashtable kmList;

	/**
	 * Written by the private constructor, so each new instance replaces the shared value.
	 */
	private static Config config = null;

	private static KMSDebug dbg = null;

	private static Audit audit;

	/**
	 * Key-store metadata by UUID, holding the password last used to load each store.
	 * loadTrustStore, getKLMKeyStore, reloadKeyStore and storeKeyStoreByName all require an entry
	 * here.
	 */
	private static Map klmKSMap;

	public static final String ADMIN_KEYSTORE;

	public static final String LISTENER_KEYSTORE;

	static final String ADMIN_KS_NAME;

	static final String ADMIN_KS_TYPE;

	static final String ADMIN_KS_PASSWORD;

	static final String ADMIN_TS_NAME;

	static final String ADMIN_TS_TYPE;

	static final String TRANSPORT_KS_NAME;

	static final String TRANSPORT_KS_TYPE;

	static final String TRANSPORT_KS_PASSWORD;

	static final String TRANSPORT_TS_NAME;

	static final String TRANSPORT_TS_TYPE;

	static final String TAPE_KS_PROVIDER;

	static final String TAPE_KS_TYPE;

	static final String TAPE_KS_FILE;

	static final String TAPE_KS_PASSWORD;

	/**
	 * Reassigned from EkmKeyManager.getInstance() before each lookup rather than cached once.
	 */
	static EkmKeyManager kmgrImpl = null;

	/**
	 * Messages, config keys, class names and key-store type names, read by index. Indices 1 and 5
	 * lead every trace call.
	 */
	private static final String[] stringTable;
	static {
		// Every constant is set from the result of decode when the class loads, so its value is
		// whatever decode produces from the stored form.
		LISTENER_KEYSTORE = decode("");
		ADMIN_TS_TYPE = decode("");
		TAPE_KS_PROVIDER = decode("");
		TRANSPORT_KS_NAME = decode("");
		ADMIN_KEYSTORE = decode("");
		TRANSPORT_KS_TYPE = decode("");
		ADMIN_TS_NAME = decode("");
		TRANSPORT_KS_PASSWORD = decode("");
		TRANSPORT_TS_TYPE = decode("");
		TRANSPORT_TS_NAME = decode("");
		TAPE_KS_PASSWORD = decode("");
		ADMIN_KS_NAME = decode("");
		ADMIN_KS_TYPE = decode("");
		TAPE_KS_FILE = decode("");
		ADMIN_KS_PASSWORD = decode("");
		TAPE_KS_TYPE = decode("");

		// Index positions here are the ones used throughout the class, so reordering entries
		// changes which message or key each call site gets.
		String[] table = new String[60];
		table[0] = decode("");
		table[1] = decode("");
		table[2] = decode("");
		table[3] = decode("");
		table[4] = decode("");
		table[5] = decode("");
		table[6] = decode("");
		table[7] = decode("");
		table[8] = decode("");
		table[9] = decode("");
		table[10] = decode("");
		table[11] = decode("");
		table[12] = decode("");
		table[13] = decode("");
		table[14] = decode("");
		table[15] = decode("");
		table[16] = decode("");
		table[17] = decode("");
		table[18] = decode("");
		table[19] = decode("");
		table[20] = decode("");
		table[21] = decode("");
		table[22] = decode("");
		table[23] = decode("");
		table[24] = decode("");
		table[25] = decode("");
		table[26] = decode("");
		table[27] = decode("");
		table[28] = decode("");
		table[29] = decode("");
		table[30] = decode("");
		table[31] = decode("");
		table[32] = decode("");
		table[33] = decode("");
		table[34] = decode("");
		table[35] = decode("");
		table[36] = decode("");
		table[37] = decode("");
		table[38] = decode("");
		table[39] = decode("");
		table[40] = decode("");
		table[41] = decode("");
		table[42] = decode("");
		table[43] = decode("");
		table[44] = decode("");
		table[45] = decode("");
		table[46] = decode("");
		table[47] = decode("");
		table[48] = decode("");
		table[49] = decode("");
		table[50] = decode("");
		table[51] = decode("");
		table[52] = decode("");
		table[53] = decode("");
		table[54] = decode("");
		table[55] = decode("");
		table[56] = decode("");
		table[57] = decode("");
		table[58] = decode("");
		table[59] = decode("");
		stringTable = table;

		// The capacities are only initial sizes. Hashtable grows as needed and synchronizes each
		// single call.
		ksMap = new Hashtable(3);
		ksMapName = new Hashtable(3);
		tmList = new Hashtable(2);
		kmList = new Hashtable(1);
		audit = Audit.getInstance();
		klmKSMap = new Hashtable();
	}

	// Undoes the XOR masking of the class's string constants.
	private static String decode(String str) {
		// Each char is XORed with one of five fixed keys, chosen by its position modulo 5. XOR
		// with the same key undoes itself, so running the output through again gives back the
		// input.
		char[] chars = str.toCharArray();
		int length = chars.length;
		int pos = 0;
		// The length check keeps a zero-length input out of the do-while body, which would
		// otherwise index an empty array.
		if (length > 0) do {
			int key;
			switch (pos % 5) {
			case 0:
				key = 27;
				break;
			case 1:
				key = 9;
				break;
			case 2:
				key = 3;
				break;
			case 3:
				key = 22;
				break;
			default:
				key = 34;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
			pos++;
		} while (pos < length);
		// intern hands back the pooled instance, so equal results share one String object.
		return new String(chars).intern();
	}

	/**
	 * Assigns the static fields, so it affects every user of the class, not only this object.
	 */
	private KeyStoreLoader(Config config, KMSDebug debug) {
		KeyStoreLoader.config = config;
		KeyStoreLoader.dbg = debug;
	}

	/**
	 * Only makes sure the singleton exists, using the utility's config and debug. The object built
	 * here is not the one stored in instance.
	 */
	public KeyStoreLoader() throws KLMException {
		getInstance(TKLMUtil.getConfig(), TKLMUtil.getDebug());
	}

	/**
	 * A null config or debug throws with the same message. Once the singleton exists, later calls
	 * return it and ignore their arguments, so config and debug cannot be replaced this way.
	 */
	public static synchronized KeyStoreLoader getInstance(
			Config config, KMSDebug debug) throws KLMException {
		if (config == null)
			throw new KLMException(stringTable[44]);
		if (debug == null)
			throw new KLMException(stringTable[44]);
		if (instance != null)
			return instance;

		instance = new KeyStoreLoader(config, debug);

		return instance;
	}

	/**
	 * Never creates an instance: returns null before the first getInstance(config, debug) call or
	 * after removeAll.
	 */
	public static synchronized KeyStoreLoader getInstance() throws KLMException {
		if (instance != null) {
			return instance;
		}
		return null;
	}

	/**
	 * On a cache miss, reads the server SSL certificate alias from config and confirms an SSL
	 * certificate with that alias exists. It then builds one key manager for the alias and one
	 * trust manager, and caches both under id. Later calls with the same id return the cached key
	 * managers and ignore the password.
	 */
	public KeyManager[] loadKeyManagers(final String id, final char[] password)
			throws KLMException {
		final String methodName = stringTable[20];
		dbg.entry(stringTable[1], stringTable[5], methodName);

		TKLMKeyManager[] keyManagers = null;
		try {
			keyManagers = (TKLMKeyManager[]) kmList.get(id);
			if (keyManagers == null) {
				String serverSSLCert = (String) config.get(stringTable[18]);
				dbg.trace(stringTable[1], stringTable[5], methodName,
						new StringBuilder().append(stringTable[17]).append(
								serverSSLCert).toString());
				// An unset alias returns null instead of throwing, so callers must handle a null
				// result.
				if (serverSSLCert == null) {
					dbg.trace(stringTable[1], stringTable[5], methodName,
							stringTable[16]);
					return null;
				}

				final CertificateOperationService certService = ServiceFactory
						.getCertOperationService();
				final KLMCertificate klmCert = new KLMCertificate();
				klmCert.setAlias(serverSSLCert);
				klmCert.setDeviceType(KLMDeviceType.DefaultDeviceType.SSL.ordinal());
				Subject serverSubject = ContextManagerFactory.getInstance().getServerSubject();
				// The listing runs as the server Subject. A listing error is only traced and
				// becomes null, which the empty check below turns into a not-found KLMException.
				Collection klmCerts = (Collection) ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new PrivilegedAction()
				{
					public Collection run()  {
					    Collection klmCerts = null;
						try	{
							klmCerts = certService.listAllCertificates(klmCert);
						}
						catch( KLMException e )	{
							dbg.trace(stringTable[1], stringTable[5], methodName, e);
						}
						return klmCerts;
					}
				});
				
				if ((klmCerts == null) || (klmCerts.isEmpty())) {
					dbg.trace(stringTable[1], stringTable[5], methodName,
							new StringBuilder().append(stringTable[15]).append(
									serverSSLCert).toString());
					throw new KLMException(stringTable[14],
							new Object[] { serverSSLCert });
				}

				dbg.trace(stringTable[1], stringTable[5], methodName,
						new StringBuilder().append(stringTable[13]).append(id)
								.toString());
				try {
					// Security.addProvider does nothing and returns -1 when a provider of the same
					// name is already installed, so repeated misses are harmless here.
					Security.addProvider(new IBMJSSEProvider2());
					TKLMKeyManager km = new TKLMKeyManager(null, password,
							serverSSLCert);
					keyManagers = new TKLMKeyManager[] { km };
					kmList.put(id, keyManagers);

					TKLMTrustManager[] trustmgr = new TKLMTrustManager[1];
					trustmgr[0] = new TKLMTrustManager(null);

					// The trust manager is cached under the same id, so a later
					// loadTrustManagers(id) returns it instead of building a new one.
					tmList.put(id, trustmgr);
					return keyManagers;
				} catch (Exception e) {
					dbg.trace(stringTable[1], stringTable[5], methodName, e);
					String emsg = e.getLocalizedMessage();
					// Keeps the cause even when the exception carries no localized message.
					if (emsg == null) {
						KLMException ke = new KLMException();
						throw ((KLMException) ke.initCause(e));
					}
					KLMException ke = new KLMException(emsg);
					throw ((KLMException) ke.initCause(e));
				}
			}
			dbg.trace(stringTable[1], stringTable[5], methodName,
					new StringBuilder().append(stringTable[19]).append(id)
							.toString());
		} catch (Exception e) {
			// Every failure in the outer try ends here, including the KLMExceptions thrown above,
			// and is rethrown wrapped in a new KLMException.
			e.printStackTrace();
			dbg.trace(stringTable[1], stringTable[5], methodName, e);
			throw new KLMException(e);
		}
		// Reached only on a cache hit, since the miss path returns or throws inside the try.
		return (KeyManager[]) keyManagers;
	}

	/**
	 * Returns the cached array for id if present. Otherwise it builds a one-element array, cached
	 * under id: a KMIP trust manager for the id in stringTable[46] and a plain trust manager for
	 * any other id.
	 */
	public TrustManager[] loadTrustManagers(String id) throws KLMException {
		Object cachedManagers = tmList.get(id);
		if (cachedManagers != null) {
			dbg.trace(stringTable[1], stringTable[5], stringTable[50],
					new StringBuilder().append(stringTable[6]).append(id)
							.toString());
			// The two instanceof checks only pick a trace message. The cast below is chosen by id,
			// not by these checks.
			if ((cachedManagers instanceof TKLMTrustManager[])) {
				dbg
						.trace(stringTable[1], stringTable[5], stringTable[49],
								stringTable[48]);
			}
			if ((cachedManagers instanceof TKLMKMIPTrustManager[])) {
				dbg
						.trace(stringTable[1], stringTable[5], stringTable[49],
								stringTable[47]);
			}
			if (id.equals(stringTable[46]))
				return (TKLMKMIPTrustManager[]) (TKLMKMIPTrustManager[]) cachedManagers;

			return (TKLMTrustManager[]) (TKLMTrustManager[]) cachedManagers;
		}
		dbg.trace(stringTable[1], stringTable[5], stringTable[50],
				new StringBuilder().append(stringTable[34]).append(id)
						.toString());
		if (id.equals(stringTable[46])) {
			try {
				TKLMKMIPTrustManager[] trustmgr = new TKLMKMIPTrustManager[1];
				trustmgr[0] = new TKLMKMIPTrustManager(null);
				tmList.put(id, trustmgr);
				dbg.trace(stringTable[1], stringTable[5], stringTable[50],
						stringTable[45]);
				return trustmgr;
			} catch (Exception e) {
				dbg.trace(stringTable[1], stringTable[5], stringTable[50], e);
				KLMException ke = new KLMException();
				throw ((KLMException) ke.initCause(e));
			}
		}
		try {
			TKLMTrustManager[] trustmgr = new TKLMTrustManager[1];
			trustmgr[0] = new TKLMTrustManager(null);
			tmList.put(id, trustmgr);
			return trustmgr;
		} catch (Exception e) {
			dbg.trace(stringTable[1], stringTable[5], stringTable[50], e);
			KLMException ke = new KLMException();
			throw ((KLMException) ke.initCause(e));
		}
	}

	/**
	 * Maps a store kind, compared case-insensitively, to a pair of config keys. The kinds in
	 * stringTable[58] and stringTable[46] share the tape keys, and any other kind throws.
	 */
	public KeyStore loadTrustStore(String type) throws KLMException {
		if ((type.equalsIgnoreCase(stringTable[58]))
				|| (type.equalsIgnoreCase(stringTable[46]))) {
			return loadTrustStore(TAPE_KS_FILE, TAPE_KS_TYPE);
		}
		if (type.equalsIgnoreCase(ADMIN_KEYSTORE)) {
			return loadTrustStore(ADMIN_TS_NAME, ADMIN_TS_TYPE);
		}
		if (type.equalsIgnoreCase(LISTENER_KEYSTORE)) {
			return loadTrustStore(TRANSPORT_TS_NAME, TRANSPORT_TS_TYPE);
		}
		throw new KLMException(stringTable[57]);
	}

	/**
	 * Resolves the config value for name, then finds the metadata by that value. The store must
	 * already sit in klmKSMap, meaning loadKeyStoreByName succeeded for it earlier, because its
	 * stored password is reused.
	 */
	private KeyStore loadTrustStore(String name, String type)
			throws KLMException {
		dbg.entry(stringTable[1], stringTable[5], stringTable[12],
				new Object[] { name });

		KLMKeyStore ksObj = null;
		String ConfigName = null;
		ConfigName = initProp(name);

		if (ConfigName == null) {
			throw new KLMException(stringTable[11]);
		}

		try {
			kmgrImpl = EkmKeyManager.getInstance();
			ksObj = kmgrImpl.getKeyStoreByName(ConfigName);
			if (ksObj == null) {
				throw new KLMException(stringTable[2]);
			}
		} catch (KLMException kmse) {
			dbg.trace(stringTable[1], stringTable[5], stringTable[12], kmse);
			throw new KLMException(kmse);
		}

		KLMKeyStore klmKs = (KLMKeyStore) klmKSMap.get(ksObj.getKeyStoreUuid());
		if (klmKs == null)
			throw new KLMException(new StringBuilder().append(
					stringTable[10]).append(ksObj.getKeyStoreUuid())
					.toString());

		String ksType = klmKs.getKeyStoreType();

		// Not opened yet: loads it with the remembered password and no forced reload, and returns
		// without the type check below.
		KeyStore keystore = (KeyStore) ksMap.get(ksObj.getKeyStoreUuid());

		if (keystore == null) {
			keystore = loadKeyStoreByName(ConfigName, klmKs.getKeyStorePwd(),
					false);
			return keystore;
		}

		// A cached store of the token type that loadHWKeyStore requests is refused as a trust
		// store.
		if (ksType.equalsIgnoreCase(stringTable[9])) {
			throw new KLMException(stringTable[8]);
		}
		dbg.trace(stringTable[1], stringTable[5], stringTable[12],
				new StringBuilder().append(stringTable[6]).append(ConfigName)
						.append(stringTable[7]).toString());
		return keystore;
	}

	/**
	 * Accepts only the kind in stringTable[58]. With reload true the store is reopened even if
	 * cached.
	 */
	public KeyStore loadKeyStore(String type, char[] password, boolean reload)
			throws KLMException {
		String ConfigName = null;
		if (type.equalsIgnoreCase(stringTable[58])) {
			ConfigName = initProp(TAPE_KS_FILE);
			dbg.trace(stringTable[1], stringTable[5], stringTable[59],
					ConfigName);

			if (ConfigName == null) {
				throw new KLMException(stringTable[56]);
			}
			return loadKeyStoreByName(ConfigName, password, reload);
		}
		throw new KLMException(stringTable[57]);
	}

	/**
	 * Installs the PKCS#11 provider only when Security.getProviders finds no provider for the
	 * filter in stringTable[54], which it reports as null. The provider reads its config file path
	 * and password from a user Preferences node.
	 */
	private KeyStore loadHWKeyStore(String PkcsConfigFile, char[] ksPassword)
			throws KLMException {
		Class tmp = null;
		Provider pkcsProvider = null;
		if (Security.getProviders(stringTable[54]) == null) {
			try {
				// The class is loaded only to pick the Preferences node keyed by its package.
				tmp = Class.forName(stringTable[53]);
			} catch (Exception e) {
				throw new KLMException(e.toString());
			}
			Preferences root = Preferences.userNodeForPackage(tmp);
			root.put(stringTable[52], PkcsConfigFile);
			root.put(stringTable[51], new String(ksPassword));
			try {
				pkcsProvider = new IBMPKCS11Impl();
			} finally {
				// The finally removes both entries even when provider construction throws, so the
				// password does not stay in the preferences store.
				try {
					root.remove(stringTable[52]);
					root.remove(stringTable[51]);
				} catch (Exception e) {
					dbg.trace(stringTable[1], stringTable[5], stringTable[55], e);
				}
			}
			Security.addProvider(pkcsProvider);
		}
		try {
			KeyStore ks = KeyStore.getInstance(stringTable[9]);
			// A null stream makes the keystore load from the token itself, unlocked with the
			// password.
			ks.load(null, ksPassword);
			return ks;
		} catch (Exception e) {
			throw new KLMException(e.toString());
		}
	}

	/**
	 * Returns the config value for prompt, treating a config error the same as a missing value. On
	 * a miss it retries once with a substring of the key, and returns null if both lookups fail.
	 */
	private String initProp(String prompt) {
		String value = null;
		try {
			value = (String) config.get(prompt);
		} catch (KLMException kme) {
		}
		if (value == null) {
			try {
				prompt = prompt.substring(prompt.indexOf("") + 1);
				value = (String) config.get(prompt);
			} catch (KLMException kme) {
			}
		}
		return value;
	}

	/**
	 * Clears four of the caches and drops the singleton. klmKSMap, config and dbg keep their
	 * values, and getInstance() returns null until getInstance(config, debug) runs again.
	 */
	public void removeAll() {
		kmList.clear();
		tmList.clear();
		ksMap.clear();
		ksMapName.clear();
		instance = null;
	}

	/**
	 * Runs under doPrivileged so the file check uses this class's permissions. Any failure is
	 * traced and gives null instead of an exception.
	 */
	static String getCanonicalPath(final File fileIn) throws Exception {
		return ((String) (String) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {
					public String run() {
						String path = null;
						try {
							path = fileIn.getCanonicalPath();
						} catch (Exception e) {
							KeyStoreLoader.dbg.trace(e);
						}
						return path;
					}
				}));
	}

	/**
	 * doPrivileged wraps a checked exception from openStream in a PrivilegedActionException.
	 * Unchecked exceptions pass through unchanged.
	 */
	static InputStream openStream(final URL urlIn) throws Exception {
		return ((InputStream) (InputStream) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {
					public InputStream run() throws Exception {
						InputStream in = null;
						try {
							in = urlIn.openStream();
						} catch (Exception e) {
							KeyStoreLoader.dbg.trace(e);
							throw e;
						}
						return in;
					}
				}));
	}

	/**
	 * A failure such as a SecurityException is traced and reported as false.
	 */
	static boolean fileExists(final File fileIn) {
		return ((Boolean) (Boolean) AccessController
				.doPrivileged(new PrivilegedAction() {
					public Boolean run() {
						boolean exists = false;
						try {
							exists = fileIn.exists();
						} catch (Exception e) {
							KeyStoreLoader.dbg.trace(e);
						}
						return Boolean.valueOf(exists);
					}
				}));
	}

	/**
	 * Central loader. Returns the cached store unless reload is set. Otherwise it opens the store
	 * according to its metadata type, records success or failure in the audit log, and caches the
	 * store, its metadata and the password.
	 */
	private KeyStore loadKeyStoreByName(String ConfigName, char[] password,
			boolean reload) throws KLMException {
		KLMKeyStore klmKSObj = null;
		KeyStore ksObj = null;
		try {
			kmgrImpl = EkmKeyManager.getInstance();
			klmKSObj = kmgrImpl.getKeyStoreByName(ConfigName);
			if (klmKSObj == null)
				throw new KLMException(stringTable[2]);
		} catch (KLMException kmse) {
			dbg
					.trace(stringTable[1], stringTable[5], stringTable[33],
							kmse);
			throw new KLMException(kmse);
		}

		String keyStoreUuid = klmKSObj.getKeyStoreUuid();

		KLMKeyStore tklmSvrKs = (KLMKeyStore) klmKSMap.get(keyStoreUuid);

		String ksType = klmKSObj.getKeyStoreType();

		String kslocation = null;

		// The cache is reused only when both the metadata and the KeyStore are present.
		if (tklmSvrKs != null) {
			KeyStore oldKs = (KeyStore) ksMap.get(keyStoreUuid);
			if ((!reload) && (oldKs != null)) {
				dbg.trace(stringTable[1], stringTable[5], stringTable[33],
						new StringBuilder().append(stringTable[6]).append(
								ConfigName).toString());
				return oldKs;
			}

		}

		kslocation = klmKSObj.getKeyStoreLocation();

		try {
			dbg.trace(stringTable[1], stringTable[5], stringTable[33],
					new StringBuilder()
							.append(stringTable[34]).append(kslocation)
							.toString());
			if (ksType.equalsIgnoreCase(stringTable[9])) {
				ksObj = loadHWKeyStore(kslocation, password);
			} else if ((ksType.equalsIgnoreCase(stringTable[36]))
					|| (ksType.equalsIgnoreCase(stringTable[22]))) {
				Class cls = null;
				if (ksType.equalsIgnoreCase(stringTable[36])) {
					cls = Class.forName(stringTable[24]);
				} else {
					cls = Class.forName(stringTable[26]);
				}

				Object[] argArray = new Object[3];
				argArray[0] = klmKSObj.getUserId();
				argArray[1] = kslocation;
				argArray[2] = password;

				Constructor cstor = cls.getConstructor(new Class[] {
						String.class, String.class, char[].class });

				Object tkms = cstor.newInstance(argArray);

				ksObj = KeyStore.getInstance(ksType);
				// An instance that is not an InputStream fails this cast, and the catch below
				// audits and rethrows the error.
				ksObj.load((InputStream) tkms, password);
			} else {
				ksObj = KeyStore.getInstance(ksType);
				URL in_url = null;
				try {
					// Locations that are not valid URLs are treated as file paths and turned into
					// a URL from stringTable[21] and the canonical path.
					in_url = new URL(kslocation);
				} catch (MalformedURLException mue) {
					File jksfile = new File(kslocation);
					// A missing or read-only file is rejected before any load. It is audited as a
					// failure and reported with its location.
					if ((!fileExists(jksfile)) | (!jksfile.canWrite())) {
						try {
							if (audit.isOn(stringTable[28],
									stringTable[29])) {
								ResourceMgmt_Event ksLoadEvent;
								ksLoadEvent = new ResourceMgmt_Event(this,
										stringTable[30], kslocation,
										stringTable[31], false);
								String emsg = mue.getMessage();
								if (emsg != null) {
									ksLoadEvent.setAuditMsg(emsg);
								}
								audit.record(ksLoadEvent);
							}
						} catch (KLMException ake) {
							dbg.trace(stringTable[1], stringTable[5],
									stringTable[33], ake);
						}
						dbg
								.trace(stringTable[1], stringTable[5],
										stringTable[33],
										new StringBuilder().append(
												stringTable[32]).append(
												kslocation).toString());
						throw new KLMException(stringTable[35],
								new Object[] { kslocation });
					}
					in_url = new URL(new StringBuilder().append(
							stringTable[21]).append(
							getCanonicalPath(jksfile)).toString());
				}
				ksObj.load(openStream(in_url), password);
			}

		} catch (Exception e) {
			// On any failure the caches stay as they were, so a store loaded earlier stays cached.
			// The error is audited with its message and rethrown with the original as cause.
			try {
				if (audit.isOn(stringTable[28], stringTable[29])) {
					ResourceMgmt_Event ksLoadEvent;
					ksLoadEvent = new ResourceMgmt_Event(this, stringTable[30],
							kslocation, stringTable[31], false);
					String emsg = e.getMessage();
					if (emsg != null) {
						ksLoadEvent.setAuditMsg(emsg);
					}
					audit.record(ksLoadEvent);
				}
			} catch (KLMException ake) {
				dbg.trace(stringTable[1], stringTable[5], stringTable[33], ake);
			}
			dbg.trace(stringTable[1], stringTable[5], stringTable[33], e);
			KLMException ke = new KLMException(e.getMessage());
			throw ((KLMException) ke.initCause(e));
		}
		try {
			// Success is audited when the audit check for stringTable[23] is on, a different check
			// from the one failures use.
			if (audit.isOn(stringTable[28], stringTable[23])) {
				ResourceMgmt_Event ksLoadEvent;
				ksLoadEvent = new ResourceMgmt_Event(this, stringTable[30],
						kslocation, stringTable[31], true);
				audit.record(ksLoadEvent);
			}
		} catch (KLMException ake) {
			dbg.trace(stringTable[1], stringTable[5], stringTable[33], ake);
		}

		// The password is saved on the metadata, which loadTrustStore later reads to reopen the
		// store.
		klmKSObj.setKeyStorePwd(password);
		klmKSMap.put(keyStoreUuid, klmKSObj);
		ksMap.put(keyStoreUuid, ksObj);
		ksMapName.put(ConfigName, ksObj);

		dbg.trace(stringTable[1], stringTable[5], stringTable[33],
				new StringBuilder().append(stringTable[25]).append(ksMap)
						.toString());
		dbg.trace(stringTable[1], stringTable[5], stringTable[33],
				new StringBuilder().append(stringTable[27]).append(klmKSMap)
						.toString());

		return ksObj;
	}

	/**
	 * Checks the name cache first, then falls back to the UUID cache. Returns null when the name
	 * is known but its store was never loaded.
	 */
	public KeyStore getKeyStoreObj(String name) throws Exception {
		if (ksMapName.containsKey(name)) {
			dbg.trace(stringTable[1], stringTable[5], stringTable[0],
					new StringBuilder().append(stringTable[4]).append(name)
							.toString());
			return (KeyStore) ksMapName.get(name);
		}

		kmgrImpl = EkmKeyManager.getInstance();
		KLMKeyStore ksObj = kmgrImpl.getKeyStoreByName(name);

		if (ksObj == null)
			throw new KLMException(stringTable[2]);

		dbg.trace(stringTable[1], stringTable[5], stringTable[0],
				new StringBuilder().append(stringTable[3]).append(
						ksObj.getKeyStoreUuid()).toString());

		return (KeyStore) ksMap.get(ksObj.getKeyStoreUuid());
	}

	/**
	 * Returns the cached metadata, including the password, or null if the store was never loaded.
	 * An unknown name throws.
	 */
	public KLMKeyStore getKLMKeyStore(String name) throws Exception {
		kmgrImpl = EkmKeyManager.getInstance();
		KLMKeyStore klmKSObj = kmgrImpl.getKeyStoreByName(name);
		if (klmKSObj == null) {
			throw new KLMException(stringTable[2]);
		}
		return (KLMKeyStore) klmKSMap.get(klmKSObj.getKeyStoreUuid());
	}

	/**
	 * Requires an earlier successful load, then reopens the store with the given password and
	 * replaces its cache entries.
	 */
	public void reloadKeyStore(String keystore, char[] password)
			throws KLMException {
		KLMKeyStore klmKSObj = EkmKeyManager.getInstance().getKeyStoreByName(keystore);
		if (klmKSObj == null) {
			throw new KLMException(stringTable[2]);
		}
		klmKSObj = (KLMKeyStore) klmKSMap.get(klmKSObj.getKeyStoreUuid());
		if (klmKSObj == null) {
			throw new KLMException(stringTable[2]);
		}
		loadKeyStoreByName(keystore, password, true);
	}

	/**
	 * Writes the cached KeyStore back to the location held in the cached metadata. Token stores
	 * are refused, stream types go through a reflectively built OutputStream class, and anything
	 * else is written to a file.
	 */
	private void storeKeyStoreByName(String ConfigName, char[] password)
			throws KLMException {
		KLMKeyStore tklmSvrKs = null;
		KeyStore ksObj = null;
		KLMKeyStore klmKSObj = null;
		try {
			kmgrImpl = EkmKeyManager.getInstance();
			klmKSObj = kmgrImpl.getKeyStoreByName(ConfigName);
			if (klmKSObj == null)
				throw new KLMException(stringTable[2]);
		} catch (KLMException kmse) {
			dbg.trace(stringTable[1], stringTable[5], stringTable[43], kmse);
			throw new KLMException(kmse);
		}

		String keyStoreUuid = klmKSObj.getKeyStoreUuid();

		tklmSvrKs = (KLMKeyStore) klmKSMap.get(keyStoreUuid);

		ksObj = (KeyStore) ksMap.get(keyStoreUuid);

		// Both caches must hold the store, so a store can only be written after loadKeyStoreByName
		// has opened it.
		if ((tklmSvrKs == null) || (ksObj == null)) {
			throw new KLMException(new StringBuilder().append(
					stringTable[42]).append(ConfigName).append(
					stringTable[41]).append(keyStoreUuid).toString());
		}

		String ksType = tklmSvrKs.getKeyStoreType();

		String kslocation = tklmSvrKs.getKeyStoreLocation();
		try {
			dbg.trace(stringTable[1], stringTable[5], stringTable[43],
					new StringBuilder()
							.append(stringTable[34])
							.append(kslocation).toString());
			if (ksType.equalsIgnoreCase(stringTable[9])) {
				throw new KLMException(stringTable[40]);
			}

			if ((ksType.equalsIgnoreCase(stringTable[36]))
					|| (ksType.equalsIgnoreCase(stringTable[22]))) {
				Class cls = null;
				if (ksType.equalsIgnoreCase(stringTable[36])) {
					cls = Class.forName(stringTable[39]);
				} else {
					cls = Class.forName(stringTable[38]);
				}

				Object[] argArray = new Object[3];
				argArray[0] = tklmSvrKs.getUserId();
				argArray[1] = kslocation;
				argArray[2] = password;

				Constructor cstor = cls.getConstructor(new Class[] {
						String.class, String.class, char[].class });

				Object tkms = cstor.newInstance(argArray);
				// The stream is closed only after store returns, because store writes into it.
				ksObj.store((OutputStream) tkms, password);
				((OutputStream) tkms).close();
			} else {
				try {
					File jksfile = new File(kslocation);
					// The file must already exist and be writable. FileOutputStream then truncates
					// it before store writes the whole keystore.
					if ((!fileExists(jksfile)) || (!jksfile.canWrite())) {
						try {
							if (audit.isOn(stringTable[28],
									stringTable[29])) {
								ResourceMgmt_Event ksLoadEvent = new ResourceMgmt_Event(
										this, stringTable[30], kslocation,
										stringTable[31], false);

								audit.record(ksLoadEvent);
							}
						} catch (KLMException ake) {
							dbg.trace(stringTable[1], stringTable[5],
									stringTable[43], ake);
						}
						dbg.trace(stringTable[1], stringTable[5],
								stringTable[43],
								new StringBuilder().append(
										stringTable[32]).append(
										kslocation).toString());
						throw new KLMException(stringTable[35],
								new Object[] { kslocation });
					}
					FileOutputStream fout = new FileOutputStream(jksfile);

					ksObj.store(fout, password);
					fout.close();
				} catch (Exception mue) {
					dbg.trace(stringTable[1], stringTable[5], stringTable[43],
							new StringBuilder().append(stringTable[32])
									.append(kslocation).toString());
					throw new KLMException(mue);
				}
			}
		} catch (Exception e) {
			try {
				if (audit.isOn(stringTable[28], stringTable[29])) {
					ResourceMgmt_Event ksLoadEvent = new ResourceMgmt_Event(
							this, stringTable[30], kslocation,
							stringTable[31], false);

					String emsg = e.getMessage();
					if (emsg != null) {
						ksLoadEvent.setAuditMsg(emsg);
					}
					audit.record(ksLoadEvent);
				}
			} catch (KLMException ake) {
				dbg.trace(stringTable[1], stringTable[5], stringTable[43], ake);
			}
			dbg.trace(stringTable[1], stringTable[5], stringTable[43], e);
			KLMException ke = new KLMException(e.getMessage());
			throw ((KLMException) ke.initCause(e));
		}
		try {
			if (audit.isOn(stringTable[28], stringTable[23])) {
				ResourceMgmt_Event ksLoadEvent = new ResourceMgmt_Event(this,
						stringTable[30], kslocation, stringTable[31], true);

				audit.record(ksLoadEvent);
			}
		} catch (KLMException ake) {
			dbg.trace(stringTable[1], stringTable[5], stringTable[43], ake);
		}
		dbg.exit(stringTable[1], stringTable[5], stringTable[43]);
	}

	public void storeKeyStore(String keystore, char[] password)
			throws KLMException {
		storeKeyStoreByName(keystore, password);
	}

	/**
	 * Runs only when props holds the key in stringTable[37]. It then pushes the properties into
	 * the first manager of every cached key-manager and trust-manager array, each created one
	 * element long.
	 */
	public void setKeyStoreProps(Properties props) {
		TKLMKeyManager[] kManagers = null;
		TKLMTrustManager[] tManagers = null;

		if (props.getProperty(stringTable[37]) != null) {
			for (Enumeration e = kmList.elements(); e.hasMoreElements();) {
				kManagers = (TKLMKeyManager[]) (TKLMKeyManager[]) e
						.nextElement();
				kManagers[0].setSSLConfig(props);
			}

			for (Enumeration e = tmList.elements(); e.hasMoreElements();) {
				tManagers = (TKLMTrustManager[]) (TKLMTrustManager[]) e
						.nextElement();
				tManagers[0].setSSLConfig(props);
			}
		}
	}
}
