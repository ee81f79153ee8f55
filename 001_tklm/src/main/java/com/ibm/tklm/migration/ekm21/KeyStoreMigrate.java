/*
 * Copies keys and certificates from existing Java key stores into the server's key and certificate
 * metadata tables. The constructor runs init to read and check the configuration, then loads the
 * configuration key store, the listener key store and the listener trust store into static fields;
 * the two listener stores may come back null. migrate then works in a fixed order: reject hardware
 * store types, copy every entry of the configuration store, choose and record an SSL certificate
 * alias from the listener key store, and copy trusted certificates from the listener trust store.
 * Each stored row starts from a template read through MigrateUtil, is filled from the JCA object
 * and is persisted through a metadata entity's create method, while static counters feed dumpStat.
 * A later pass, migrateDeviceTypes, revisits the stored rows and assigns device types from
 * configured aliases, the chosen SSL alias and device records.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.migration.MigrateConfigException;
import com.ibm.tklm.common.exception.migration.MigrateHWKeystoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.util.SmudgedBytes;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;
import com.ibm.tklm.server.api.spi.impl.Crypto;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;
import com.ibm.tklm.server.db.dao.DeviceMetaDataEntity;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

/**
 * Migration component whose instance fields hold the object currently being built, while key
 * stores, passwords, the SSL alias choice, alias suffix state and counters are static, so every
 * instance and the static helpers share them.
 */
@SuppressWarnings({"unused","static-access"})
public class KeyStoreMigrate extends MigrateComp {
	// Migration properties handed to the constructor; every key store name, type and password
	// lookup reads from here, and migrateDeviceTypes passes it on to IdentifyDeviceType.
	private Properties config = null;
	private Connection conn = null;

	// Scratch objects reused for each entry; every migrate step replaces them with a fresh
	// template from MigrateUtil before filling, so values from a previous entry are not carried
	// into the next row.
	KLMCertificate klmCert = null;
	KLMKey klmPrivateKey = null;
	KLMKey klmPublicKey = null;
	// Static rather than per instance because the static addKeysForMultipleGroups also builds
	// symmetric key rows in it.
	static KLMKey klmSecretKey = null;
	// Created by the constructor with no key store; the static addKeysForMultipleGroups uses it
	// for hashing, so an instance must be constructed before that method is called.
	static Crypto crypto;

	// Used only by loadKeyStoreByName to log failures at SEVERE level before they are rethrown.
	private Logger traceLogger = Logger.getLogger(decodedStrings[82]);
	private static final String CLASS = KeyStoreMigrate.class.getName();

	private static final String category;

	private static KMSDebug debug = KMSDebug.getInstance();
	// Store type read by init (defaulting to TYPE_JCEKS when unset) and checked by checkKeyStore
	// against the hardware types.
	private static String ks_type;
	// Location of the configuration store as resolved by init; loadKeyStore reads the location
	// from config again rather than from this field.
	private static String ksLocn;
	// Password of the configuration store, set by loadKeyStore while loading that store; it also
	// becomes the password attached to migrated key rows and to key entries added to configKs.
	private static char[] configPwd;
	private static KeyStore configKs;
	// Chosen by migrateTransportKeystore and read by IdentifyDeviceType, so the device type pass
	// gives SSL only after migrate has run.
	private static String sslCertAlias = null;

	// Per-kind totals incremented after each successful row insert and printed by dumpStat; they
	// are static and nothing in this class resets them, so they accumulate across instances.
	static int countCerts = 0;
	static int countPrivKeys = 0;
	static int countSecKeys = 0;
	static int countTrustCerts = 0;

	// Listener trust store and key store, or null when loadKeyStore skips them; transportPwd is
	// the password the listener key store was loaded with.
	private static KeyStore transportTs;
	private static KeyStore transportKs;
	private static char[] transportPwd;
	// Current alias suffix for addKeysForMultipleGroups; suffix_long holds the numeric counter and
	// suffix its hex text after the first collision.
	static String suffix;
	static long suffix_long;

	static final String NEW_KEYS_PREFIX;
	// Step added to the suffix counter on every alias collision in addKeysForMultipleGroups.
	static final long COUNT_INC = 100;
        public static final String LISTENER_KEYSTORE ;
        public static final String LISTENER_TRUSTSTORE ;
        public static final String TAPEDRIVE_KEYSTORE ;
	static final String SSL_CERT_ALIAS ;
	static final String TKLM_CONFIG_KEYSTORE_NAME ;
	static final String TYPE_JCEKS ;
	static final String RACF_USER ;
	static final String RACF_KRING ;

	// Table of 162 constant strings filled once by the static initializer; each use site picks its
	// entry by index, and the same index is reused for the same message or key across methods.
	private static final String[] decodedStrings;

	static {
		String tmpstr;

		// Each constant is passed through toMaskedChars and then fromMaskedChars, and the result
		// is assigned once, as a static final field requires.
		tmpstr = fromMaskedChars(toMaskedChars(""));
		TAPEDRIVE_KEYSTORE = tmpstr;

		tmpstr = fromMaskedChars(toMaskedChars(""));
		LISTENER_KEYSTORE = tmpstr;

		tmpstr = fromMaskedChars(toMaskedChars(""));
		LISTENER_TRUSTSTORE = tmpstr;

		tmpstr = fromMaskedChars(toMaskedChars(""));
		TKLM_CONFIG_KEYSTORE_NAME = tmpstr;

		// The first candidate alias in addKeysForMultipleGroups uses this initial suffix;
		// suffix_long starts at zero and is only raised by collisions.
		suffix = fromMaskedChars(toMaskedChars(""));
		suffix_long = 0;

		tmpstr = fromMaskedChars(toMaskedChars(""));
		NEW_KEYS_PREFIX = tmpstr;

		tmpstr = fromMaskedChars(toMaskedChars(""));
		SSL_CERT_ALIAS = tmpstr;


		tmpstr = fromMaskedChars(toMaskedChars(""));
		TYPE_JCEKS = tmpstr;

		tmpstr = fromMaskedChars(toMaskedChars(""));
		RACF_USER = tmpstr;

		tmpstr = fromMaskedChars(toMaskedChars(""));
		RACF_KRING = tmpstr;

		tmpstr = fromMaskedChars(toMaskedChars(""));
		category = tmpstr;

		// KEYSTORE_NAME and KEYSTORE_UUID are declared further down but may be assigned here,
		// because a static final field can be assigned by simple name in an earlier static
		// initializer.
		tmpstr = fromMaskedChars(toMaskedChars(""));
		KEYSTORE_NAME = tmpstr;

		tmpstr = fromMaskedChars(toMaskedChars(""));
		KEYSTORE_UUID = tmpstr;

		// all remaining string constants are stored masked and decoded once at class load
		String[] out = new String[162];
		// Fills every slot, including index 161, which the pr initializer below reads.
		for (int i = 0; i < out.length; i++) {
			out[i] = fromMaskedChars(toMaskedChars(""));
		}
		decodedStrings = out;
	}

	// Must stay below the static block: static initializers run in textual order, and placed
	// earlier this would read decodedStrings while it is still null and fail class loading.
	private static PropertyResource pr = new PropertyResource(decodedStrings[161]);

	// Shared status properties; reportStatus merges into it, so a later report replaces an earlier
	// value under the same key.
	static Properties statusProps = new Properties();
	final static String KEYSTORE_UUID;
	final static String KEYSTORE_NAME ;

	// Order matters here: init sets CURRENT_OS and ks_type before loadKeyStore needs them, loading
	// the configuration store sets configPwd, and loading the listener key store sets
	// transportPwd. A failure to load the configuration store stops construction, while either
	// listener store may end up null.
	public KeyStoreMigrate(Connection connection, Properties config) throws Exception {
		this.config = config;
		init();
		configKs = loadKeyStore(TAPEDRIVE_KEYSTORE );
		transportKs = loadKeyStore(LISTENER_KEYSTORE);
		transportTs = loadKeyStore(LISTENER_TRUSTSTORE);
		crypto = new Crypto((KLMKeyStore) null, this.config);
	}

	// Throws MigrateHWKeystoreException when ks_type equals entry 50 ignoring case, or contains
	// entry 142 or 143 after its first character; indexOf > 0 means text found at position 0 does
	// not trigger those two checks. Otherwise one status property is recorded through
	// reportStatus.
	void checkKeyStore() throws Exception {
		final String methodName = decodedStrings[141];

		if (ks_type.equalsIgnoreCase(decodedStrings[50]) || ks_type.indexOf(decodedStrings[143]) > 0
		    || ks_type.indexOf(decodedStrings[142]) > 0) {
			throw new MigrateHWKeystoreException(pr.getFormattedString(
			    decodedStrings[63], new Object[] { ks_type }));
		}
		Properties prop = new Properties();
		prop.setProperty(decodedStrings[140],
		    decodedStrings[139]);
		reportStatus(prop);
	}

	@Override
	public void init() throws Exception {
		final String methodName = decodedStrings[104];

		CURRENT_OS = System
		    .getProperty(decodedStrings[103]);
		debug.trace(category, CLASS, methodName, decodedStrings[102]
				+ CURRENT_OS);

		ks_type = (String) config.get(decodedStrings[101]);

		if (ks_type == null)
			ks_type = TYPE_JCEKS;

		ksLocn = (String)config.get(decodedStrings[100]);
		// Entries 52, 54 and 56 name store types whose location is not a file path
		// (loadKeyStoreByName parses it with parseRacfFileName), so the file check runs only for
		// other types.
		if ( !ks_type.equalsIgnoreCase(decodedStrings[56])
				&& !ks_type.equalsIgnoreCase(decodedStrings[54]) && !ks_type.equalsIgnoreCase(decodedStrings[52]) ) {

			File f = new File(ksLocn );
			if (!f.exists()) {
				String ekmHome = System.getProperty(decodedStrings[51]);
				if (ekmHome != null) {
					// A relative location is retried under the directory in a system property; for
					// example "a.jks" with the property set to "/h" becomes "/h" + File.separator
					// + "a.jks". When the property is unset, the original path is tested again and
					// fails.
					ksLocn=ekmHome + File.separator + ksLocn;
					f = new File(ksLocn);
				}
			}
			if (!f.exists()) {
				throw new KLMException(decodedStrings[99] +ksLocn);
			}

		}
		debug.trace(category, CLASS, methodName, decodedStrings[98]+ksLocn);

		klmCert = MigrateUtil.readTemplates();
		klmPrivateKey = MigrateUtil.readKeyTemplates();
		klmPublicKey = MigrateUtil.readKeyTemplates();
		klmSecretKey = MigrateUtil.readSecretKeyTemplate();

		// Reads the same type key as above into a local, defaulted separately, so the checks below
		// do not depend on ks_type.
		String ks_type1 = (String)config.get(decodedStrings[101]);
		String listener_ks_type = (String) config.get(decodedStrings[97]);
		String listener_ts_type = (String) config.get(decodedStrings[96]);
		if (ks_type1 == null)
			ks_type1 = TYPE_JCEKS;
		if (listener_ks_type == null)
			listener_ks_type = TYPE_JCEKS;
		if (listener_ts_type == null)
			listener_ts_type = TYPE_JCEKS;
		// When the configuration type is entry 95 or 52, both listener stores must also be one of
		// those two types, or init fails with the message from entry 94.
		if (ks_type1.equalsIgnoreCase(decodedStrings[95])
		     || ks_type1.equalsIgnoreCase(decodedStrings[52])){
			if (!((listener_ks_type.equalsIgnoreCase(decodedStrings[95])
				|| listener_ks_type.equalsIgnoreCase(decodedStrings[52]))
			&& ( listener_ts_type.equalsIgnoreCase(decodedStrings[95])
				|| listener_ts_type.equalsIgnoreCase(decodedStrings[52])))) {
				throw new Exception(pr.getString(decodedStrings[94]));
			}
		}
		// This combination only prints a message on standard output; unlike the rule above,
		// migration continues.
		if ((ks_type1.equalsIgnoreCase(decodedStrings[95])
			|| ks_type1.equalsIgnoreCase(decodedStrings[93])
			|| ks_type1.equalsIgnoreCase(decodedStrings[92]))
			&& (listener_ks_type.equalsIgnoreCase(decodedStrings[52])
				|| listener_ts_type.equalsIgnoreCase(decodedStrings[52])
                                || listener_ks_type.equalsIgnoreCase(decodedStrings[56])
				|| listener_ts_type.equalsIgnoreCase(decodedStrings[56])
                                || listener_ks_type.equalsIgnoreCase(decodedStrings[54])
				|| listener_ts_type.equalsIgnoreCase(decodedStrings[54])) ) {
			System.out.println(pr.getString(decodedStrings[91]));
		}

	}

	@Override
	public void migrate() throws Exception {
		debug.entry(category, CLASS, category);
		// Sets the inherited default key store name from MigrateUtil before any step runs.
		DEFAULT_KS_NAME = MigrateUtil.readDefaultKeyStoreName();
		try {
		checkKeyStore();
		migrateConfigKeyStore();
		migrateTransportKeystore();
		migrateTransportTruststore();
                dumpStat();
		} catch (Exception e) {
			throw e;
		}
		debug.exit(category, CLASS, category);
	}

	private void migrateCert(String alias, X509Certificate cert,
			KeyStore ks) throws Exception {
		if (alias == null || cert == null)
			return;

		debug.trace(category, CLASS, decodedStrings[6], decodedStrings[5] + alias
		    );

		try {
			klmCert = MigrateUtil.readTemplates();
			// create certificate object
			klmCert.setAlias(alias);
			klmCert.setKeyStoreUuid(KEYSTORE_UUID);
			klmCert.setActivationDate(cert.getNotBefore());
			klmCert.setDeactivationDate(cert.getNotAfter());
			klmCert.setIssuerName(cert.getIssuerDN().getName().toString());
			klmCert.setSubjectName(cert.getSubjectDN().getName().toString());
			klmCert.setKeyStoreName(KEYSTORE_NAME );
			klmCert.setSerialNumber(cert.getSerialNumber());
			klmCert.setCertificateMaterial(cert);
			klmCert.setKeyStoreName(KEYSTORE_NAME );
			klmCert.setKeyStoreUuid(KEYSTORE_UUID);
			// The certificate hash is computed over its signature bytes with the algorithm named
			// by entry 12, the same choice every certificate row in this class uses.
			klmCert.setHashValue(crypto.calculateHashValue(cert.getSignature(),
					decodedStrings[12]));
			// The initial date comes from the source store's creation date for the alias, and
			// LastChanged is then built from that same date.
			klmCert.setInitialDate(ks.getCreationDate(alias));

			LastChanged lastChanged = new LastChanged(klmCert.getInitialDate());
			klmCert.setLastChanged(lastChanged);

			klmCert.setDeviceType(DefaultDeviceType.UNKNOWN.ordinal());
			klmCert.setNotify(1);
			klmCert.setDigitalSignatureAlgorithm(cert.getSigAlgName());
			// Length is the size in bytes of the DER encoding returned by getEncoded.
			klmCert.setCertificateLength(cert.getEncoded().length);

			CertificateMetaDataEntity certDAO = CertificateMetaDataEntity
					.getInstance();

			debug.trace(category, CLASS, decodedStrings[6], decodedStrings[11]
					+ klmCert.toString());
			certDAO.create(klmCert);

			debug.trace(category, CLASS, decodedStrings[6], decodedStrings[10]
					+ alias);
			// Get the public key from the certificate and store it as well.
			debug.trace(category, CLASS, decodedStrings[6], decodedStrings[9]
					+ alias);

			Key key = cert.getPublicKey();
			PublicKey pKey = (PublicKey) key;

			// The public key's initial date is not set in this method, so its LastChanged takes
			// whatever initial date the fresh template carries.
			klmPublicKey = MigrateUtil.readKeyTemplates();

			klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());
			klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(pKey
					.getAlgorithm()));

			klmPublicKey.setAlias(alias);
			klmPublicKey.setKeyMaterial(pKey);
			klmPublicKey.setKeyStoreName(KEYSTORE_NAME);
			klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);

			klmPublicKey.setHashValue(crypto.calculateHashValue(
					pKey.getEncoded(), decodedStrings[12]));
			klmPublicKey.setDeviceType(DefaultDeviceType.UNKNOWN.ordinal());

			// Key length comes from crypto.keySize, not from the encoded byte count used for
			// symmetric keys.
			klmPublicKey.setLength(crypto.keySize(pKey));

			LastChanged lstChg1 = new LastChanged(klmPublicKey
					.getInitialDate());
			klmPublicKey.setLastChanged(lstChg1);

			klmPublicKey.setKeyFormat(KeyFormat.X509);
			klmPublicKey.setKeyMaterial(pKey);

			KeyMetaDataEntity publickeyDAO = KeyMetaDataEntity.getInstance();

			debug.trace(category, CLASS, decodedStrings[6], decodedStrings[8]
					+ klmPublicKey.toString());
			publickeyDAO.create(klmPublicKey);

			// Counted separately from countCerts, which covers certificates found in the
			// configuration store.
			countTrustCerts++;

		} catch (Exception ex) {
			throw ex;
		}

		debug.trace(category, CLASS, decodedStrings[6], decodedStrings[7] + alias
				);

	}

	@SuppressWarnings("static-access")
	private void migrateKeyStore(KeyStore ks, char[] ksPwd)
			throws KLMException {

		// Keyed by certificate; X509Certificate equality compares encoded forms, so one
		// certificate stored under two aliases keeps only the alias put last.
		Hashtable<X509Certificate, String> chainCertAliases = new Hashtable<X509Certificate, String>();
		Hashtable<X509Certificate, String> certAliases = new Hashtable<X509Certificate, String>();
		try {

			Enumeration<?> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				if (ks.isCertificateEntry(alias)) {
					debug.trace(category, CLASS, decodedStrings[153],
						decodedStrings[5] + alias);
					X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

					klmCert = MigrateUtil.readTemplates();
					// create certificate object
					klmCert.setAlias(alias);
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					klmCert.setIssuerName(cert.getIssuerDN().getName().toString());
					klmCert.setSubjectName(cert.getSubjectDN().getName().toString());
					klmCert.setKeyStoreName(KEYSTORE_NAME );
					klmCert.setSerialNumber(cert.getSerialNumber());
					klmCert.setCertificateMaterial(cert);
					klmCert.setKeyStoreName(KEYSTORE_NAME );
					klmCert.setKeyStoreUuid(KEYSTORE_UUID);
					klmCert.setActivationDate(cert.getNotBefore());
					klmCert.setDeactivationDate(cert.getNotAfter());
					klmCert.setInitialDate(ks.getCreationDate(alias));
					klmCert.setHashValue(crypto.calculateHashValue(cert.getSignature(), decodedStrings[12]));
					klmCert.setDeviceType(DefaultDeviceType.UNKNOWN.ordinal());

					LastChanged lastChanged = new LastChanged(klmCert.getInitialDate());
					klmCert.setLastChanged(lastChanged);

					klmCert.setNotify(1);
					klmCert.setDigitalSignatureAlgorithm(cert.getSigAlgName());
					klmCert.setCertificateLength(cert.getEncoded().length);

					CertificateMetaDataEntity certDAO = CertificateMetaDataEntity
							.getInstance();

					debug.trace(category, CLASS, decodedStrings[153], decodedStrings[11]
							+ klmCert.toString());
					certDAO.create(klmCert);

					debug.trace(category, CLASS, decodedStrings[153], decodedStrings[10]
							+ alias);
					// Get the public key from the certificate and store it as well.
					debug.trace(category, CLASS, decodedStrings[153], decodedStrings[9]
							+ alias);

					Key key = cert.getPublicKey();
					PublicKey pKey = (PublicKey) key;

					klmPublicKey = MigrateUtil.readKeyTemplates();
					klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());


					klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(pKey
							.getAlgorithm()));
					klmPublicKey.setAlias(alias);
					// Public key rows from certificate entries get configPwd as their password;
					// migrateCert does not set one.
					klmPublicKey.setPassword(configPwd);
					klmPublicKey.setKeyMaterial(pKey);
					klmPublicKey.setKeyStoreName(KEYSTORE_NAME);
					klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);

					klmPublicKey.setLength(crypto.keySize(pKey));
					klmPublicKey.setActivationDate(cert.getNotBefore());
					klmPublicKey.setInitialDate(ks.getCreationDate(alias));
					klmPublicKey.setDeactivationDate(cert.getNotAfter());

					klmPublicKey.setHashValue(crypto.calculateHashValue(
							pKey.getEncoded(), decodedStrings[12]));
					klmPublicKey.setDeviceType(DefaultDeviceType.UNKNOWN.ordinal());
					LastChanged lastChanged1 = new LastChanged(klmPublicKey.getInitialDate());
					klmPublicKey.setLastChanged(lastChanged1);

					KeyMetaDataEntity publickeyDAO = KeyMetaDataEntity.getInstance();

					debug.trace(category, CLASS, decodedStrings[153], decodedStrings[8]
							+ klmPublicKey.toString());
					klmPublicKey.setKeyMaterial(pKey);
					klmPublicKey.setKeyFormat(KeyFormat.X509);

					publickeyDAO.create(klmPublicKey);

					// Remembered so the second pass can skip private key leaves that are already
					// stored as trusted certificates.
					certAliases.put(cert, alias);
					countCerts++;

					debug.trace(category, CLASS, decodedStrings[153], decodedStrings[7]
							+ alias);
				} else {
					// Keys are read with the store password, so each key entry must share the
					// password of the store itself.
					Key key = ks.getKey(alias, ksPwd);
					if (key instanceof PrivateKey) {
						debug.trace(category, CLASS, decodedStrings[153], decodedStrings[154]
								+ alias);
						Certificate[] certChain = ks.getCertificateChain(alias);
						if (certChain != null &&  certChain.length > 0) {
							// The loop bound of 1 records only the leaf certificate; intermediate
							// and root certificates of the chain are not stored by the second
							// pass.
							for (int i = 0; i < 1; i++){
								X509Certificate cert = (X509Certificate) certChain[i];
								chainCertAliases.put(cert,alias);
							}
						}
						klmPrivateKey = MigrateUtil.readKeyTemplates();

						klmPrivateKey.setType(ObjectTypes.PRIVATE_KEY.name());
						klmPrivateKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(key.getAlgorithm()));
						klmPrivateKey.setAlias(alias);
						klmPrivateKey.setKeyMaterial(key);

						klmPrivateKey.setKeyStoreName(KEYSTORE_NAME);
						klmPrivateKey.setKeyStoreUuid(KEYSTORE_UUID);
						klmPrivateKey.setLength(crypto.keySize(key));

						// Activation, initial and deactivation dates come from the leaf
						// certificate, so private key rows follow the lifetime of their
						// certificate.
						if (certChain.length != 0) {
							klmPrivateKey.setActivationDate(((X509Certificate)certChain[0]).getNotBefore());
							klmPrivateKey.setInitialDate(ks.getCreationDate(alias));
							klmPrivateKey.setDeactivationDate(((X509Certificate)certChain[0]).getNotAfter());
						}
						klmPrivateKey.setHashValue(crypto.calculateHashValue(key.getEncoded(), decodedStrings[12]));
						klmPrivateKey.setDeviceType(DefaultDeviceType.UNKNOWN.ordinal());
						klmPrivateKey.setPassword(configPwd);
						LastChanged lastChanged = new LastChanged(klmPrivateKey.getInitialDate());
						klmPrivateKey.setLastChanged(lastChanged);
						klmPrivateKey.setKeyFormat(KeyFormat.PKCS8);

						KeyMetaDataEntity PrivkeyDAO = KeyMetaDataEntity.getInstance();

						debug.trace(category, CLASS, decodedStrings[153], decodedStrings[114]
								+ klmPrivateKey.toString());
						PrivkeyDAO.create(klmPrivateKey);
						countPrivKeys++;

						debug.trace(category, CLASS, decodedStrings[153],
								decodedStrings[113] + alias);
					}
					else if (key instanceof javax.crypto.SecretKey ) {
						debug.trace(category, CLASS, decodedStrings[153],
								decodedStrings[156] + alias);
                                                 klmSecretKey = MigrateUtil.readSecretKeyTemplate();
						 klmSecretKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(key.getAlgorithm()));
						 klmSecretKey.setAlias(alias);
						 klmSecretKey.setKeyMaterial(key);
						 klmSecretKey.setPassword(configPwd);
						 klmSecretKey.setKeyStoreName(KEYSTORE_NAME);
						 klmSecretKey.setKeyStoreUuid(KEYSTORE_UUID);
						 // Length in bits: a 32-byte key gives 32 * 8 = 256.
						 klmSecretKey.setLength(key.getEncoded().length * 8);
						 klmSecretKey.setType(ObjectTypes.SYMMETRIC_KEY.name());
						 klmSecretKey.setInitialDate(ks.getCreationDate(alias));
						 klmSecretKey.setHashValue(crypto.calculateHashValue(key.getEncoded(), decodedStrings[12]));
						 // The SHA-256 digest is attached over the raw key bytes in addition to
						 // the hash value set above.
						 Digest digest = new Digest( HashAlgorithmType.SHA256.name(),key.getEncoded(), KeyFormat.RAW.ordinal());
						 klmSecretKey.addDigest(digest);
						 // Symmetric keys get the LTO device type up front, while other rows start
						 // as UNKNOWN.
						 klmSecretKey.setDeviceType(DefaultDeviceType.LTO.ordinal());
						 LastChanged lastChanged = new LastChanged(klmSecretKey.getInitialDate());
						 klmSecretKey.setLastChanged(lastChanged);
						 klmSecretKey.setKeyFormat(KeyFormat.RAW);

                                                 KeyMetaDataEntity SecretkeyDAO = KeyMetaDataEntity.getInstance();
						 debug.trace(category, CLASS, decodedStrings[153], decodedStrings[69]
								+ klmSecretKey.toString());
						 SecretkeyDAO.create(klmSecretKey);
						 countSecKeys++;

						 debug.trace(category, CLASS, decodedStrings[153],
								decodedStrings[157] + alias);
					}
				}
			debug.trace(category, CLASS, decodedStrings[153], decodedStrings[158]);
			}// while
			// Second pass over the recorded leaf certificates; each one stored here becomes a
			// certificate row and a public key row under its private key's alias.
			Set<X509Certificate> allChainCerts = chainCertAliases.keySet();
			Iterator<X509Certificate> iter = allChainCerts.iterator();
			while(iter.hasNext()) {
				X509Certificate cert = iter.next();
				String alias = (String)chainCertAliases.get(cert);
				// Skips a leaf already stored as a certificate entry, so the same certificate is
				// not written twice.
				if (certAliases.containsKey(cert)) {
					debug.trace(category, CLASS, decodedStrings[153], decodedStrings[112]
							+alias);
					continue;
				}
				debug.trace(category, CLASS, decodedStrings[153],
					decodedStrings[111] + alias);
				klmCert = MigrateUtil.readTemplates();
				klmCert.setAlias(alias);
				klmCert.setKeyStoreUuid(KEYSTORE_UUID);
				klmCert.setDeactivationDate(cert.getNotAfter());
				klmCert.setIssuerName(cert.getIssuerDN().getName().toString());
				klmCert.setSubjectName(cert.getSubjectDN().getName().toString());
				klmCert.setKeyStoreName(KEYSTORE_NAME );
				klmCert.setSerialNumber(cert.getSerialNumber());
				klmCert.setCertificateMaterial(cert);
				klmCert.setKeyStoreName(KEYSTORE_NAME );
				klmCert.setKeyStoreUuid(KEYSTORE_UUID);
				klmCert.setActivationDate(cert.getNotBefore());
				klmCert.setInitialDate(ks.getCreationDate(alias));
				klmCert.setHashValue(crypto.calculateHashValue(cert.getSignature(), decodedStrings[12]));
				klmCert.setNotify(1);
				klmCert.setDigitalSignatureAlgorithm(cert.getSigAlgName());
				klmCert.setCertificateLength(cert.getEncoded().length);


				LastChanged lastChanged = new LastChanged(klmCert.getInitialDate());
				klmCert.setLastChanged(lastChanged);

				CertificateMetaDataEntity certDAO = CertificateMetaDataEntity.getInstance();
				debug.trace(category, CLASS, decodedStrings[153], decodedStrings[11]
						+ klmCert.toString());
				certDAO.create(klmCert);
				debug.trace(category, CLASS, decodedStrings[153], decodedStrings[110]
						+ alias);
				debug.trace(category, CLASS, decodedStrings[153], decodedStrings[109]
						+alias);
				Key key = cert.getPublicKey();
				PublicKey pKey = (PublicKey) key;
				klmPublicKey = MigrateUtil.readKeyTemplates();
				klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());
				klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(pKey.getAlgorithm()));
				klmPublicKey.setAlias(alias);
				klmPublicKey.setKeyMaterial(pKey);
				klmPublicKey.setKeyStoreName(KEYSTORE_NAME);
				klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);
				klmPublicKey.setActivationDate(cert.getNotBefore());
				klmPublicKey.setDeactivationDate(cert.getNotAfter());
				klmPublicKey.setInitialDate(ks.getCreationDate(alias));
				// This public key hash uses the single-argument overload of calculateHashValue
				// rather than encoded bytes plus entry 12.
				klmPublicKey.setHashValue(crypto.calculateHashValue(pKey));
				klmPublicKey.setLength(crypto.keySize(pKey));
				klmPublicKey.setKeyFormat(KeyFormat.X509);


				LastChanged lastChanged1 = new LastChanged(klmPublicKey.getInitialDate());
				klmPublicKey.setLastChanged(lastChanged1);

				KeyMetaDataEntity publickeyDAO = KeyMetaDataEntity.getInstance();
				debug.trace(category, CLASS, decodedStrings[153], decodedStrings[8]
						+ klmPublicKey.toString());
				publickeyDAO.create(klmPublicKey);
				// Leaf certificates stored here add to countCerts, the same counter used for
				// certificate entries.
				countCerts++;

				debug.trace(category, CLASS, decodedStrings[153], decodedStrings[155]
						+alias);

			}
		} catch (Exception ex) {
			debug.trace(category, CLASS, decodedStrings[153], ex);
			throw new KLMException(ex.getMessage());
		}

	}

	private boolean migratePrivateKeyFromTransportKeystore(String alias,
			char[] transportPwd)
			throws KLMException {
		final String methodName = decodedStrings[108];
		debug.entry(category, CLASS, methodName,	new Object[] { alias });
		try {
			Hashtable<X509Certificate, String> chainCertAliases = new Hashtable<X509Certificate, String>();

			Key key = transportKs.getKey(alias, transportPwd);
			if (!(key instanceof PrivateKey)) {
				debug.exit(category, CLASS, methodName, decodedStrings[107]);
				return false;
			}
			if (configKs.containsAlias(alias)) {
				// The configuration store's key is read here with the listener password, not
				// configPwd.
				if (configKs.getKey(alias, transportPwd) instanceof PrivateKey) {
					// Only reached when the alias is in configKs with a private key; a leaf that
					// fails validateCert falls through, and the key is then stored again from the
					// listener store.
					X509Certificate cert = (X509Certificate) configKs.getCertificateChain(alias)[0];
					if (MigrateUtil.validateCert(cert))
						return true;
				} else {
					return false;
				}
			}
			/*******************************************************************************
			 * Create KLMKey object from Key
			 ********************************************************************************/

			Certificate[] certChain = transportKs.getCertificateChain(alias);
			if (certChain != null &&  certChain.length > 0) {
				// As in migrateKeyStore, only the leaf certificate of the chain is recorded.
				for (int i = 0; i < 1; i++){
					X509Certificate cert = (X509Certificate) certChain[i];
					chainCertAliases.put(cert, alias);
				}
			}
			klmPrivateKey = MigrateUtil.readKeyTemplates();

			klmPrivateKey.setType(ObjectTypes.PRIVATE_KEY.name());
			klmPrivateKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(key.getAlgorithm()));
			klmPrivateKey.setAlias(alias);
			klmPrivateKey.setKeyMaterial(key);

			klmPrivateKey.setKeyStoreName(KEYSTORE_NAME);
			klmPrivateKey.setKeyStoreUuid(KEYSTORE_UUID);
			klmPrivateKey.setHashValue(crypto.calculateHashValue(key.getEncoded(), decodedStrings[12]));
			klmPrivateKey.setLength(crypto.keySize(key));
			klmPrivateKey.setActivationDate(((X509Certificate)certChain[0]).getNotBefore());
			klmPrivateKey.setDeactivationDate(((X509Certificate)certChain[0]).getNotAfter());
			klmPrivateKey.setInitialDate(transportKs.getCreationDate(alias));

			LastChanged lastChanged = new LastChanged(klmPrivateKey.getInitialDate());
			klmPrivateKey.setLastChanged(lastChanged);
			klmPrivateKey.setKeyFormat(KeyFormat.PKCS8);
			// The private key row takes the configuration store's password, not the listener
			// password it was read with.
			klmPrivateKey.setPassword(configPwd);

			KeyMetaDataEntity PrivkeyDAO = KeyMetaDataEntity.getInstance();
			debug.trace(category, CLASS, methodName, decodedStrings[114]
					+ klmPrivateKey.toString());
			PrivkeyDAO.create(klmPrivateKey);
			debug.trace(category, CLASS, methodName, decodedStrings[113]
					+ alias);

			Set<X509Certificate> allChainCerts = chainCertAliases.keySet();
			Iterator<X509Certificate> iter = allChainCerts.iterator();
			while(iter.hasNext()) {
				X509Certificate cert = iter.next();
				String ks_alias = (String)chainCertAliases.get(cert);
				// The recorded alias is the one passed in, so this skip happens exactly when
				// configKs already has the alias. For example, a configuration store private key
				// with an invalid leaf reaches here, and its certificate rows and the setKeyEntry
				// below are both skipped.
				if (configKs.containsAlias(ks_alias)) {
					debug.trace(category, CLASS, methodName, decodedStrings[112]
							+ ks_alias);
					continue;
				}
				debug.trace(category, CLASS, methodName, decodedStrings[111]
						+ ks_alias);
				klmCert = MigrateUtil.readTemplates();
				// create certificate object
				klmCert.setAlias(ks_alias);
				klmCert.setKeyStoreUuid(KEYSTORE_UUID);
				klmCert.setActivationDate(cert.getNotBefore());
				klmCert.setDeactivationDate(cert.getNotAfter());
				klmCert.setIssuerName(cert.getIssuerDN().getName().toString());
				klmCert.setSubjectName(cert.getSubjectDN().getName().toString());
				klmCert.setKeyStoreName(KEYSTORE_NAME );
				klmCert.setSerialNumber(cert.getSerialNumber());
				klmCert.setCertificateMaterial(cert);
				klmCert.setKeyStoreName(KEYSTORE_NAME );
				klmCert.setKeyStoreUuid(KEYSTORE_UUID);
				klmCert.setInitialDate(transportKs.getCreationDate(ks_alias));

				LastChanged lastChanged1 = new LastChanged(klmCert.getInitialDate());
				klmCert.setLastChanged(lastChanged1);

				klmCert.setHashValue(crypto.calculateHashValue(cert.getSignature(), decodedStrings[12]));
				klmCert.setNotify(1);
				klmCert.setDigitalSignatureAlgorithm(cert.getSigAlgName());
				klmCert.setCertificateLength(cert.getEncoded().length);

				CertificateMetaDataEntity certDAO = CertificateMetaDataEntity.getInstance();
				debug.trace(category, CLASS, methodName, decodedStrings[11]
						+ klmCert.toString());
				certDAO.create(klmCert);
				debug.trace(category, CLASS, methodName, decodedStrings[110]
						+ ks_alias);
				debug.trace(category, CLASS, methodName, decodedStrings[109]
						+ ks_alias);
				// Get the public key from the certificate and store it as well.
				PublicKey pKey = cert.getPublicKey();

				klmPublicKey = MigrateUtil.readKeyTemplates();

				klmPublicKey.setType(ObjectTypes.PUBLIC_KEY.name());
				klmPublicKey.setActivationDate(cert.getNotBefore());
				klmPublicKey.setDeactivationDate(cert.getNotAfter());
				klmPublicKey.setInitialDate(transportKs.getCreationDate(ks_alias));

				klmPublicKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(pKey
						.getAlgorithm()));

				klmPublicKey.setAlias(ks_alias);
				klmPublicKey.setKeyMaterial(pKey);
				klmPublicKey.setKeyStoreName(KEYSTORE_NAME);
				klmPublicKey.setKeyStoreUuid(KEYSTORE_UUID);

				klmPublicKey.setHashValue(crypto.calculateHashValue(
						pKey.getEncoded(), decodedStrings[12]));
				klmPublicKey.setPassword(configPwd);
				klmPublicKey.setLength(crypto.keySize(pKey));
				LastChanged lastChanged2 = new LastChanged(klmPublicKey.getInitialDate());
				klmPublicKey.setLastChanged(lastChanged2);

				klmPublicKey.setKeyFormat(KeyFormat.X509);
				KeyMetaDataEntity publickeyDAO = KeyMetaDataEntity.getInstance();

				debug.trace(category, CLASS, methodName, decodedStrings[8]
						+ klmPublicKey.toString());
				publickeyDAO.create(klmPublicKey);
				debug.trace(category, CLASS, methodName, decodedStrings[106]
						+ks_alias);

				// Now add the corresponding private key
				configKs.setKeyEntry(ks_alias, key, configPwd,certChain);
				debug.trace(category, CLASS, methodName, decodedStrings[105]
						+ks_alias);

			}
		} catch (Exception ex) {
			debug.trace(category, CLASS, methodName, ex);
			throw new KLMException(ex.getMessage());
		}

		return true;
	}


	private void migrateConfigKeyStore()
	throws Exception
	{
		migrateKeyStore(configKs,configPwd);

	}


	// Chooses the SSL certificate alias. First it takes the first listener key entry that is
	// absent from the configuration store, holds a private key, and has a leaf passing
	// validateCert; that entry is migrated and the search stops. If none is found, it falls back
	// to configuration store private keys with a valid leaf. A chosen alias is written to the
	// config file under SSL_CERT_ALIAS.
	private void migrateTransportKeystore() throws KLMException {
		debug.entry(category, CLASS, decodedStrings[152]);
		if (transportKs == null) {
			debug.trace(category, CLASS, decodedStrings[152], decodedStrings[150]);
		}
		try {

			if(transportKs != null) {
				Enumeration<?> aliases = transportKs.aliases();

				while (aliases.hasMoreElements()) {
					String alias = (String) aliases.nextElement();

					// Requiring the alias to be absent from configKs means
					// migratePrivateKeyFromTransportKeystore always reaches its copy path from
					// here, never its early returns on configuration store entries.
					if (transportKs.isKeyEntry(alias) && !configKs.containsAlias(alias)) {
						Key key = transportKs.getKey(alias, transportPwd);
						if (key instanceof PrivateKey) {
							debug.trace(category, CLASS, decodedStrings[152], decodedStrings[149] +alias);
							// Element 0 of the chain is the leaf certificate, the one checked by
							// validateCert.
							X509Certificate cert = (X509Certificate)transportKs.getCertificateChain(alias)[0];
							if ( MigrateUtil.validateCert(cert)) {
								sslCertAlias = alias;
								migratePrivateKeyFromTransportKeystore(alias,
										transportPwd);
								break;
							}
						}
					}
				}
			}
			// Also skipped when an earlier instance already set the static sslCertAlias. When the
			// listener store exists, its aliases are enumerated but each is looked up in configKs,
			// so only aliases present in both stores can qualify.
			if (sslCertAlias == null) {
				Enumeration<?> aliases = null;
				if (transportKs != null) {
					aliases = transportKs.aliases();
				} else {
					aliases = configKs.aliases();
				}
				while (aliases.hasMoreElements()) {
					String alias = (String) aliases.nextElement();
					if (configKs.isKeyEntry(alias)) {
						Key key = configKs.getKey(alias, configPwd);
						if (key instanceof PrivateKey) {
							X509Certificate cert = (X509Certificate)configKs.getCertificateChain(alias)[0];
							if ( MigrateUtil.validateCert(cert)) {
								sslCertAlias = alias;
								break;
							}
						}
					}
				}
			}
			if (sslCertAlias != null) {
				debug.trace(category, CLASS, decodedStrings[152], decodedStrings[148] + sslCertAlias);
				Properties prop = new Properties();
				prop.put(SSL_CERT_ALIAS, sslCertAlias);
				MigrateUtil.writeToTKLMConfigFile(prop);
			}
			else {
				debug.trace(category, CLASS, decodedStrings[152], decodedStrings[151]);
			}
			debug.exit(category, CLASS, decodedStrings[152]);
		}catch (Exception ex) {
			debug.trace(category, CLASS, decodedStrings[152], ex);
			throw new KLMException(ex.getLocalizedMessage());
		}
	}

	// Copies trusted certificate entries from the listener trust store; a null store returns at
	// once. Each certificate entry whose alias has no certificate in configKs is stored through
	// migrateCert and added to configKs in memory. An existing alias is skipped with a trace.
	// Failures are wrapped in KLMException using the localized message.
	private void migrateTransportTruststore() throws KLMException {
		debug.entry(category, CLASS, decodedStrings[79]);

		if (transportTs == null) {
			debug.trace(category, CLASS, decodedStrings[79], decodedStrings[77]);
			return;
		}
		try {
			Enumeration<?> aliases = transportTs.aliases();
			debug.trace(category, CLASS, decodedStrings[79], decodedStrings[76]);
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				if (transportTs.isCertificateEntry(alias)) {
					X509Certificate cert = (X509Certificate) transportTs.getCertificate(alias);
					// KeyStore.getCertificate also returns the leaf of a key entry, so an alias
					// used by a private key in the configuration store counts as present and is
					// skipped.
					if ( configKs.getCertificate(alias) == null ) {
						migrateCert(alias, cert,transportTs);
						configKs.setCertificateEntry(alias, cert);
						debug.trace(category, CLASS, decodedStrings[79], decodedStrings[78]
								+ alias);
					} else {
						debug.exit(category, CLASS, decodedStrings[79], decodedStrings[81]
								+ alias + decodedStrings[80]);
					}
				}
			}
			debug.exit(category, CLASS, decodedStrings[79]);
		} catch (Exception ex) {
			debug.trace(category, CLASS, decodedStrings[79], ex);
			throw new KLMException(ex.getLocalizedMessage());
		}
	}



	// Picks the store by name: the configuration store is compared ignoring case, the two listener
	// stores exactly, and any other name throws. The configuration branch always returns a store
	// or throws, while the listener branches return null when the store is not configured, has a
	// hardware type (trust store only), or is the configuration store's own file.
	public KeyStore loadKeyStore(String keystoreName) throws KLMException {
		if (keystoreName.equalsIgnoreCase(TAPEDRIVE_KEYSTORE)) {
			String ksName = (String)config.get(decodedStrings[100]);
			String ksType = (String)config.get(decodedStrings[101]);
			String ksPW  = null;
			// The password is looked up first in config and then in alternateProps under the same
			// key. If still missing, a plain password under key 134 is used as is, and only when
			// that is also absent does loading fail.
			ksPW = (String) config.get(decodedStrings[122]);

			debug.trace(decodedStrings[58], CLASS, decodedStrings[127],
					decodedStrings[130]+ ksName + decodedStrings[132] + ksType );
			if (ksPW == null) {
				ksPW = alternateProps.getProperty(decodedStrings[122]);
			}
			if (ksPW == null) {
				String ekmPw =(String) config.get(decodedStrings[134]);
				if (ekmPw == null){
					throw new MigrateConfigException(pr.getFormattedString(decodedStrings[136], new Object[]{decodedStrings[122]}));
				} else {
				    configPwd = ekmPw.toCharArray();
				}
			} else {
				// A stored password is hex text; it is turned into bytes and then into clear text
				// through SmudgedBytes.
				String clearKsPW=SmudgedBytes.getClearTextPWstring(TKLMUtil.hexStringToByteArray(ksPW));
				// On the two OS names in entries 138 and 119, the clear text is re-encoded: its
				// bytes in the charset named by a system property are read back as the charset in
				// entry 124. Any failure, such as an unknown charset, falls back to the plain
				// characters.
				if (CURRENT_OS.equalsIgnoreCase(decodedStrings[138])
						|| CURRENT_OS.equalsIgnoreCase(decodedStrings[119])) {
					configPwd = null;
					try {
						configPwd = new String(clearKsPW.getBytes(System.getProperty(decodedStrings[121])),
								decodedStrings[124]).toCharArray();
					} catch (Exception ex) {
						configPwd = clearKsPW.toCharArray();
					}
				} else {
					configPwd = clearKsPW.toCharArray();
				}
			}
			if (ksType == null) {
				ksType = TYPE_JCEKS;
			}
			if (ksType.equals(decodedStrings[50])) {
				throw new MigrateHWKeystoreException(pr.getFormattedString(decodedStrings[63],
					new Object[] { decodedStrings[50]}));
			}
			// Checked after the password handling, so a missing password is reported before a
			// missing store name.
			if (ksName == null ) {
				throw new KLMException(pr.getFormattedString(decodedStrings[136], new Object[]{decodedStrings[100]}));
			}
			return loadKeyStoreByName(ksName,ksType,configPwd);
		} else if(keystoreName.equals(LISTENER_KEYSTORE)) {

			String ksName = (String) config
			    .get(decodedStrings[126]);

			String ksType = (String) config
			    .get(decodedStrings[97]);

			debug.trace(decodedStrings[58], CLASS, decodedStrings[127],
				decodedStrings[129] + ksName + decodedStrings[131] + ksType);
			if (ksType == null) {
				ksType = TYPE_JCEKS;
			}
			if (ksName == null) {
				return null;
			}
			if (ksType.equals(decodedStrings[50])) {
				throw new MigrateHWKeystoreException(pr.getFormattedString(decodedStrings[63],
					new Object[] { decodedStrings[50]}));
			}
			// Skip it when it is the same file as the configuration keystore
			if (ksName.equals((String) config.get(decodedStrings[100]))) {
				debug.trace(decodedStrings[58], CLASS, decodedStrings[127],
				decodedStrings[133]);
				return null;
			}
			// Get password for keystore
			String externalKsPW  = null;
			// Same lookup order as the configuration store password: config, then alternateProps,
			// then a plain password (key 137); stored passwords are decoded and re-encoded in the
			// same way.
			externalKsPW = (String) config.get(decodedStrings[135]);
			if (externalKsPW == null) {
				externalKsPW = alternateProps.getProperty(decodedStrings[135]);
			}
			if ( externalKsPW == null) {
				String userProvidedKSPW =(String) config.get(decodedStrings[137]);
				if (userProvidedKSPW == null){
					throw new MigrateConfigException(pr.getFormattedString(decodedStrings[136],
						new Object[] { decodedStrings[122]}));
				} else {
					transportPwd = userProvidedKSPW.toCharArray();
				}
			} else {
				String clearKsPW=SmudgedBytes.getClearTextPWstring(TKLMUtil.hexStringToByteArray(externalKsPW));
				if (CURRENT_OS.equalsIgnoreCase(decodedStrings[138])
				    || CURRENT_OS.equalsIgnoreCase(decodedStrings[119])) {
					transportPwd = null;
					try {
						transportPwd = new
							String(clearKsPW.getBytes(System.getProperty(decodedStrings[121])),
							    decodedStrings[124]).
							    toCharArray();
					} catch (Exception ex) {
						transportPwd = clearKsPW.toCharArray();
					}
				} else {
					transportPwd = clearKsPW.toCharArray();
				}
			}
			return loadKeyStoreByName(ksName, ksType,transportPwd);

		} else if(keystoreName.equals(LISTENER_TRUSTSTORE)) {
			String ksName = (String) config
			    .get(decodedStrings[118]);
			String ksType = (String) config
			    .get(decodedStrings[96]);
			debug.trace(decodedStrings[58], CLASS, decodedStrings[127],
			    decodedStrings[120] + ksName + decodedStrings[123] + ksType);

			if (ksType == null) {
				ksType = TYPE_JCEKS;
			}
			// Unlike the other two branches, a hardware type here returns null instead of
			// throwing.
			if ( ksType.equals(decodedStrings[50])) {
				return null;
			}
			if (ksName == null) {
				return null;
			}
			if (ksName.equals((String) config.get(decodedStrings[100]))) {
				debug.trace(decodedStrings[58], CLASS, decodedStrings[127],
					decodedStrings[125]);
				return null;
			}
			return loadTrustStore(ksName, ksType);
		}
		throw new KLMException(decodedStrings[128]);
	}

	// Loads a trust store without a password. For types 52, 54 and 56, the input stream comes from
	// a class loaded by name through its (String, String, char[]) constructor, passing the two
	// parts parsed from ksName and a null password. Other types are read from a file, with the
	// same home-directory fallback as init. Every failure is reported as one generic KLMException,
	// with the cause kept only in the debug trace.
	private KeyStore loadTrustStore(String ksName, String ksType) throws KLMException {
	debug.entry(decodedStrings[58], CLASS,
	    decodedStrings[62], new Object[]{ksName, ksType});
		final String racf_user = RACF_USER;
		final String racf_kring = RACF_KRING;

		KeyStore ks = null;
		try {

			if (ksType.equalsIgnoreCase(decodedStrings[50])) {
				throw new MigrateHWKeystoreException(pr.getFormattedString(decodedStrings[63],
				    new Object[] { decodedStrings[50] }));
			}else if (ksType.equalsIgnoreCase(decodedStrings[56])
			    || ksType.equalsIgnoreCase(decodedStrings[54]) || ksType.equalsIgnoreCase(decodedStrings[52]) ) {
				ks = null;
				Class racfclass = null;
				if (ksType.equalsIgnoreCase(decodedStrings[56]) ||
					ksType.equalsIgnoreCase(decodedStrings[54]) ) {
					// Types 56 and 54 use the class named by entry 61; type 52 uses the class
					// named by entry 60.
					racfclass = Class.forName(decodedStrings[61]);
				} else {
					racfclass = Class.forName(decodedStrings[60]);
				}
				String pId= parseRacfFileName(racf_user, ksName);
				String pId2= parseRacfFileName(racf_kring, ksName);

				Object[] racfconfig = {pId, pId2, null};
				InputStream str = (InputStream)
				    racfclass.getConstructor(String.class, String.class, char[].class)
				   .newInstance(racfconfig);
				ks = KeyStore.getInstance(ksType);
				ks.load(str, (char[]) null);
			} else {
				ks = KeyStore.getInstance(ksType);
				File f = new File(ksName);
				if (!f.exists()) {
					String ekmHome = System
					    .getProperty(decodedStrings[51]);
					debug.trace(decodedStrings[58], CLASS, decodedStrings[62], decodedStrings[59]+ ekmHome);

					if (ekmHome != null) {
						String fullName = ekmHome +File.separator+ ksName;
						f = new File(fullName);
						debug.trace(decodedStrings[58], CLASS, decodedStrings[62], decodedStrings[57]+ fullName);
					}
					if (!f.exists()) {
						throw new KLMException(pr.getFormattedString(decodedStrings[55], new Object[]{ksName}));
					}
				}
				ks.load(new FileInputStream(f), (char[])null);

			}
		} catch (Exception ex) {
			debug.trace(decodedStrings[58], CLASS, decodedStrings[62], ex);
			throw new KLMException(pr.getString(decodedStrings[53]));
		}
	debug.exit(decodedStrings[58], CLASS, decodedStrings[62]);
		return ks;
	}

	// Loads a key store with the given password. For ordinary types the name is tried as a URL
	// first and otherwise treated as a file path; for types 52, 54 and 56 the stream comes from
	// the reflectively loaded class, which also receives the password. Failures are logged at
	// SEVERE level and rethrown as KLMException with the original exception kept as the cause.
	private KeyStore loadKeyStoreByName(String ksName,
			String ksType, char[] configPwd2) throws KLMException {

		final String racf_user = RACF_USER;
		final String racf_kring = RACF_KRING;
		KeyStore ks = null;
		InputStream str = null;
		try {
			debug.trace(decodedStrings[58], CLASS, decodedStrings[147],
					decodedStrings[146] + ksName);
			if (ksType.equalsIgnoreCase(decodedStrings[50])) {
				throw new MigrateHWKeystoreException(pr.getFormattedString(decodedStrings[63], new Object[]{decodedStrings[50]}));
			} else if (!ksType.equalsIgnoreCase(decodedStrings[56])
			    && !ksType.equalsIgnoreCase(decodedStrings[54]) && !ksType.equalsIgnoreCase(decodedStrings[52])) {
				ks = KeyStore.getInstance(ksType);

				URL url = null;
				try {
					// A name with a scheme, such as "file:/x/ks.jceks", is used as given; a bare
					// name such as "ks.jceks" has no protocol, so new URL throws
					// MalformedURLException and the file branch runs.
					url = new URL(ksName);
				} catch (MalformedURLException ex) {
					File f = new File(ksName);
					if (!f.exists()) {
						String ekmHome = System
						    .getProperty(decodedStrings[51]);
						if (ekmHome != null) {
							String fullName = ekmHome +File.separator+ ksName;
							f = new File(fullName);
						}
						if (!f.exists()) {
							throw new KLMException(pr.getFormattedString(decodedStrings[55],
									new Object[] { ksName }));
						}
					}
					// The resolved file becomes a URL from the prefix in entry 145 and its
					// canonical path, so both branches open the store through openStream.
					url = new URL(decodedStrings[145] + getCanonicalPath(f));
				}
				str = openStream(url);
				ks.load(str, configPwd2);
			} else {
				str = null;
				Class racfclass = null;
				if (ksType.equalsIgnoreCase(decodedStrings[56])
				    || ksType.equalsIgnoreCase(decodedStrings[54]) ) {
					racfclass = Class.forName(decodedStrings[61]);
				} else {
					racfclass = Class.forName(decodedStrings[60]);
				}
				String pId = parseRacfFileName(racf_user, ksName);
				String pId2 = parseRacfFileName(racf_kring, ksName);

				Object[] racfconfig = { pId, pId2, configPwd2 };
				str = (InputStream) racfclass.getConstructor(
				    new Class[] { String.class, String.class,
				            char[].class }).newInstance(racfconfig);

				ks = KeyStore.getInstance(ksType);
				ks.load(str, configPwd2);
			}
		} catch (Exception e) {
			traceLogger.logp(Level.SEVERE, CLASS, decodedStrings[147],
					decodedStrings[144], e);
			throw (KLMException)new KLMException(e.getLocalizedMessage()).initCause( e );
		}
		return ks;
	}


	 // Splits a store location into its user part and its ring part. The user part runs from two
	 // characters after the marker in entry 117 up to idx2, and the ring part from the character
	 // after idx2 to the end. A missing marker, or a layout that makes an array size negative,
	 // raises an exception inside the try and ends as the same generic KLMException.
	 static String parseRacfFileName(String userORKring, String config)
			throws KLMException {

		String fname = null;
		debug.entry(decodedStrings[58], CLASS, decodedStrings[115]);
		try {
			int index = config.indexOf(decodedStrings[117]);
			if (index == -1) {
				throw new Exception(
						decodedStrings[116]);
			}

			int idx2 = config.indexOf("", index + 2);
			if (idx2 == -1) {
				throw new Exception(
						decodedStrings[116]);
			}

			char[] carray = new char[idx2 - index - 2];
			config.getChars(index + 2, idx2, carray, 0);

			String userVal = String.valueOf(carray);
			String rval = null;
			// A reference comparison; loadTrustStore and loadKeyStoreByName pass the RACF_USER
			// constant itself, and any other reference selects the ring part.
			if (userORKring == RACF_USER) {
				rval = userVal;
			} else {

				char[] carray1 = new char[config.length() - idx2 - 1];
				config.getChars(idx2 + 1, config.length(), carray1, 0);
				rval = String.valueOf(carray1);
			}
			return rval;
		} catch (Exception e) {

			debug.trace(decodedStrings[58], CLASS,
					decodedStrings[115], e);
			throw new KLMException(pr.getString(decodedStrings[53]));
		}

	}

	 // Merges into the shared statusProps, so a later report overwrites an earlier value for the
	 // same key.
	 static void reportStatus(Properties p) {
		statusProps.putAll(p);
	}

	// Runs getCanonicalPath inside doPrivileged, so under a SecurityManager the permission check
	// stops at this class's protection domain rather than at its callers'; an IOException comes
	// out wrapped in PrivilegedActionException.
	static String getCanonicalPath(final File file) throws Exception {
		return (String)
		AccessController.doPrivileged(
			    new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run()
				throws IOException {
					return file.getCanonicalPath();
				}
			}
			);

		}

	// Opens the URL inside doPrivileged for the same reason as getCanonicalPath; the caller
	// becomes owner of the returned stream.
	static InputStream openStream(final URL url) throws Exception{
		return (InputStream)
		AccessController.doPrivileged(
			    new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run()
				throws IOException {
					return url.openStream();
				}
			}
			);
	}

	// Privileged form of File.exists, returning the result as a primitive boolean.
	static boolean fileExists(final File file) {
		return	((Boolean)
		AccessController.doPrivileged(
			    new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					return Boolean.valueOf(file.exists());
				}
			}
			)).booleanValue();

	}


	@Override
	public void dumpStat() {
		final String eol = System.getProperty(decodedStrings[43]);

		StringBuffer buff = new StringBuffer();

		buff.append(eol + decodedStrings[48]);
		buff.append(eol + decodedStrings[46] + countCerts + eol);
		buff.append(eol + decodedStrings[45] + countPrivKeys + eol);
		buff.append(eol + decodedStrings[44] + countSecKeys + eol);
		buff.append(eol + decodedStrings[42] + countTrustCerts + eol);
		buff.append(decodedStrings[48] + eol );

		debug.trace(category, CLASS, decodedStrings[47],
			buff.toString());
	}

	@Override
	public void rollback() throws Exception {
             deleteTKLMEncryptionKeystore();
	}

	// Deletes the named file in EncryptionManager's key store directory when it exists; a missing
	// file is not an error. Any exception is printed and rethrown as KLMException with the
	// formatted message from entry 4.
	static void deleteTKLMEncryptionKeystore() throws KLMException {
	      debug.entry(category, CLASS, decodedStrings[2]);
	      try {
		 String keystoreDir = EncryptionManager.getKeystoreDir();
		 String klm_keystore = keystoreDir + File.separator +
		 decodedStrings[1];
		 File f = new File(klm_keystore);
		 if (f.exists()) {
			 debug.trace(category, CLASS, decodedStrings[2], decodedStrings[0]);
			 f.delete();
		 }
	     } catch (Exception e) {
                e.printStackTrace();
		throw new KLMException(pr.getFormattedString(decodedStrings[4],
		    new Object[] {decodedStrings[3]}));
	     }
	}

	// Copies an existing configuration store key under a new alias built from NEW_KEYS_PREFIX and
	// the shared suffix, then stores it as a symmetric key row and returns the created KLMKey. It
	// relies on configKs, configPwd and crypto, so an instance must have been constructed first.
	// It returns null only if the alias search ends without a free alias.
	static KLMKey addKeysForMultipleGroups(String alias, String dedicatedKS)
		throws Exception {
		final String methodName = decodedStrings[75];
		debug.entry(decodedStrings[58], CLASS, methodName,
			new Object[] { alias});
		boolean found = false;
		try {
			Key configKey = configKs.getKey(alias, configPwd);
			// The chain is read but not passed on; the new entry below is stored with a null
			// chain.
			Certificate[] chain = configKs.getCertificateChain(alias);
			String newAlias = NEW_KEYS_PREFIX + suffix;
			found = false;
			long counter = suffix_long;
			debug.trace(decodedStrings[58], CLASS, methodName, decodedStrings[74] + found + decodedStrings[73]
					+ counter);
			// Each collision adds COUNT_INC to both the local counter and the static suffix_long,
			// then rebuilds the suffix as the hex text of suffix_long's bytes from RequestHandler.
			// For example, starting from zero, one taken alias raises suffix_long to 100, and the
			// next call starts from that suffix, so aliases are not reused across calls.
			while ( !found && counter < Long.MAX_VALUE) {
				debug.trace(decodedStrings[58], CLASS, methodName, decodedStrings[72] + newAlias);
				if (configKs.containsAlias(newAlias)) {
					counter += COUNT_INC;
					suffix_long += COUNT_INC;
					suffix = RequestHandler.bytesToHexString(RequestHandler.longToBytes(suffix_long));
					newAlias = NEW_KEYS_PREFIX + suffix;
					continue;
				} else {
					found = true;
					break;
				}
			}
			debug.trace(decodedStrings[58], CLASS, methodName, decodedStrings[71]
			    + newAlias);
			if (found == true) {
				// KeyStore.setKeyEntry accepts a null chain only for non-private keys, so the
				// alias passed in must hold a secret key. The entry changes only the in-memory
				// store.
				configKs.setKeyEntry(newAlias, configKey, configPwd, null);
				// Create KLMKey
				configKey = configKs.getKey(newAlias, configPwd);
				debug.trace(category, CLASS, methodName,
						decodedStrings[70] + alias);

				/*******************************************************************************
				 * Create KLMKey object from Key
				 ********************************************************************************/
				 klmSecretKey = MigrateUtil.readSecretKeyTemplate();

				 klmSecretKey.setAlgorithm(MigrateUtil.KeyToKMIPAlgorithm(configKey.getAlgorithm()));
				 klmSecretKey.setAlias(newAlias);
				 klmSecretKey.setKeyMaterial(configKey);
				 klmSecretKey.setPassword(configPwd);
				 klmSecretKey.setKeyStoreName(KEYSTORE_NAME);
				 klmSecretKey.setKeyStoreUuid(KEYSTORE_UUID);
				 klmSecretKey.setType(ObjectTypes.SYMMETRIC_KEY.name());
				 // Re-reads the key from the new alias, then hashes it with the single-argument
				 // overload; the SHA-256 digest is attached over its raw bytes.
				 klmSecretKey.setHashValue(crypto.calculateHashValue(configKey));
				 LastChanged lastChanged = new LastChanged(klmSecretKey.getInitialDate());
				 klmSecretKey.setLastChanged(lastChanged);
				 Digest digest = new Digest( HashAlgorithmType.SHA256.name(),configKey.getEncoded(), KeyFormat.RAW.ordinal());
				 klmSecretKey.addDigest(digest);
				 klmSecretKey.setKeyFormat(KeyFormat.RAW);
				 // Bit length from the encoded bytes, for example 16 bytes * 8 = 128.
				 klmSecretKey.setLength(configKey.getEncoded().length * 8 );

				// Create KLMKey in table
				 KeyMetaDataEntity SecretkeyDAO = KeyMetaDataEntity.getInstance();
				 debug.trace(category, CLASS, methodName, decodedStrings[69]
						+ klmSecretKey.toString());
				 KLMKey  kmipKey = SecretkeyDAO.create(klmSecretKey);
				debug.trace(decodedStrings[58], CLASS, methodName, decodedStrings[68] +dedicatedKS +
					decodedStrings[67] + alias +
					decodedStrings[66]+ newAlias+
					decodedStrings[65]+
					kmipKey.getUUID());
				return kmipKey;

			} else {
				debug.trace(decodedStrings[58], CLASS, methodName,
					decodedStrings[64]
							+ alias);
				return null;
			}
		} catch (Exception e) {
			debug.trace(decodedStrings[58], CLASS, methodName, e);
			throw e;
		}
	}

	// Assigns device types to already stored rows. It fetches the keys and then the certificates
	// of KEYSTORE_NAME using the filter value -1, computes each type through IdentifyDeviceType,
	// and updates each row with a sparse object carrying only its version and new device type. It
	// must run after migrate, since the SSL rule depends on sslCertAlias.
	public void migrateDeviceTypes() throws Exception {
		final String methodName = decodedStrings[90];
		debug.entry(category, CLASS, methodName);
		int deviceType = -1;
		KeyMetaDataEntity keydb = KeyMetaDataEntity.getInstance();
		debug.trace(category, CLASS, methodName,
				decodedStrings[89]);
		Collection<KLMKey> keys = keydb.searchKeysInKeyStore(KEYSTORE_NAME, null, deviceType);
		if ( keys != null) {
			debug.trace(category, CLASS, methodName,
					decodedStrings[88]+ keys.size());
		} else {
			debug.trace(category, CLASS, methodName,
					decodedStrings[87]);
		}
		for( KLMKey key: keys) {
			IdentifyDeviceType(key, config);
			// Only version and device type are set, so the update leaves the row's other columns
			// as they were.
			KLMKey toUpdate = new KLMKey();
			toUpdate.setVersion(key.getVersion());
			toUpdate.setDeviceType(key.getDeviceType());
			debug.trace(category, CLASS, methodName,
					decodedStrings[86] + toUpdate.toString());
			keydb.update(key.getUUID(), toUpdate);
		}
		CertificateMetaDataEntity certdb = CertificateMetaDataEntity.getInstance();
		Collection<KLMCertificate> certs = certdb.searchCertsInKeyStore(KEYSTORE_NAME, null, deviceType);
		if ( certs != null) {
			debug.trace(category, CLASS, methodName,
					decodedStrings[85]+ certs.size());
		} else {
			debug.trace(category, CLASS, methodName,
					decodedStrings[84]);
		}
		for( KLMCertificate cert: certs) {
			IdentifyDeviceType(cert, config);
			KLMCertificate toUpdate = new KLMCertificate();
			toUpdate.setVersion(cert.getVersion());
			toUpdate.setDeviceType(cert.getDeviceType());
			debug.trace(category, CLASS, methodName,
					decodedStrings[83] + toUpdate.toString());
			certdb.update(cert.getUUID(), toUpdate);
		}
	}

	// Symmetric keys always become LTO and skip the alias and device rules; every other key type
	// goes through the shared rules with its current type as the start.
	public void IdentifyDeviceType(KLMKey key, Properties p)
	throws KLMException {
		final String methodName = decodedStrings[15];
		debug.entry(category, CLASS, methodName, new Object[]{key.getAlias()});
		if ( key != null &&key.getType().equals(ObjectTypes.SYMMETRIC_KEY.name())){
			key.setDeviceType(DefaultDeviceType.LTO.ordinal());
			debug.exit(category, CLASS, methodName, decodedStrings[14]);
			return;
		}
		int deviceType = IdentifyDeviceType(key.getDeviceType(),
			key.getAlias(), key.getUUID(),p);
		key.setDeviceType(deviceType);
		debug.exit(category, CLASS, methodName, decodedStrings[13]
		    +deviceType);
		return;
	}

	// Certificates always go through the alias and device rules, with their current type as the
	// start.
	public void IdentifyDeviceType(KLMCertificate cert,
	    Properties p) throws KLMException {
		int deviceType = IdentifyDeviceType(cert.getDeviceType(),
			cert.getAlias(), cert.getUUID(), p);
		cert.setDeviceType(deviceType);
		return;
	}

	// Starts from oldType and applies, in order: the SSL alias, the first configured key alias,
	// the second configured key alias, then device records matched on their first and then their
	// second key alias. A CONFLICTED result returns at once. A device record changes an UNKNOWN
	// type to its own type, while a different type on any later record gives CONFLICTED.
	private int IdentifyDeviceType( int oldType, String alias, String uuid,
	    Properties config) throws KLMException {
		int deviceType = oldType;
		final String methodName = decodedStrings[15];
		debug.entry(category, CLASS, methodName,
				new Object[]{decodedStrings[23], alias, decodedStrings[26], uuid});
		String keyAlias1 = (String) config.get(decodedStrings[29]);
		String keyAlias2 = (String) config.get(decodedStrings[32]);
		debug.trace(category, CLASS, methodName,
				decodedStrings[35] + keyAlias1);
		debug.trace(category, CLASS, methodName,
				decodedStrings[38] + keyAlias2);
		debug.trace(category, CLASS, methodName,
				decodedStrings[41] + sslCertAlias);
		Object[] values = new Object[2];
		values[0] = keyAlias1;
		values[1] = keyAlias2;
		debug.trace(category, CLASS, methodName, decodedStrings[18], values);
		// Matching ignores case here and for the first configured alias, but the second configured
		// alias is compared exactly.
		if (sslCertAlias != null && sslCertAlias.equalsIgnoreCase(alias)) {
			deviceType = DefaultDeviceType.SSL.ordinal();
			debug.trace(category, CLASS, methodName, decodedStrings[20]);
		}
		// An UNKNOWN type becomes TS3592 and an SSL type becomes CONFLICTED; any other type is
		// kept as it is.
		if ( keyAlias1 != null && keyAlias1.equalsIgnoreCase(alias)) {
			if ( deviceType == DefaultDeviceType.UNKNOWN.ordinal() ) {
				deviceType = DefaultDeviceType.TS3592.ordinal();
				debug.trace(category, CLASS, methodName,
				decodedStrings[22]);
			} else {
				if ( deviceType == DefaultDeviceType.SSL.ordinal()) {
					debug.trace(category, CLASS, methodName,
						decodedStrings[25] + alias+ decodedStrings[28]);
					deviceType = DefaultDeviceType.CONFLICTED.ordinal();
				}
			}
		}
		// Only UNKNOWN or TS3592 can become TS3592 here. For example, an UNKNOWN alias that equals
		// both sslCertAlias and the second configured alias turns SSL first, then CONFLICTED at
		// this step.
		if ( keyAlias2 != null && keyAlias2.equals(alias)) {
			if (deviceType == DefaultDeviceType.UNKNOWN.ordinal()
				|| deviceType == DefaultDeviceType.TS3592.ordinal()) {
				debug.trace(category, CLASS, methodName,
					decodedStrings[22]);
				deviceType = DefaultDeviceType.TS3592.ordinal();
			} else {
				debug.trace(category, CLASS, methodName,
					decodedStrings[25] + alias+ decodedStrings[28]);
				deviceType = DefaultDeviceType.CONFLICTED.ordinal();
			}
		}

		if ( deviceType == DefaultDeviceType.CONFLICTED.ordinal()) {
			debug.exit(category, CLASS, methodName,
				decodedStrings[31] + alias);
			return deviceType;
		}
		debug.trace(category, CLASS, methodName,
			decodedStrings[25] + alias + decodedStrings[34]);

		DeviceMetaDataEntity deviceDB = DeviceMetaDataEntity.getInstance();
		KLMDevice deviceTemplate = new KLMDevice();
		deviceTemplate.setKeyAlias1(alias);
		debug.trace(category, CLASS, methodName,
			decodedStrings[37] + deviceTemplate.toString());
		Collection<KLMDevice> devices = deviceDB.searchByTemplate(deviceTemplate);
		KLMDevice device = null;
		if ( devices != null ) {
			Iterator<KLMDevice> iter = devices.iterator();
			while (iter.hasNext()) {
				device = iter.next();
				// A record of the same type changes nothing. For example, with UNKNOWN and two
				// records of types A and B, the first record sets A, and the second, differing
				// from A, makes the result CONFLICTED.
				if ( device.getDeviceType() != deviceType) {
					if (deviceType == DefaultDeviceType.UNKNOWN.ordinal()) {
						deviceType = device.getDeviceType();
						debug.trace(category, CLASS, methodName,
							decodedStrings[40] +
							alias +
							decodedStrings[17]
							+ deviceType);
						continue;
					} else {
						debug.trace(category, CLASS, methodName,
							decodedStrings[19] + deviceType + decodedStrings[21] +
							device.getDeviceType());
						deviceType = DefaultDeviceType.CONFLICTED.ordinal();
						debug.trace(category, CLASS, methodName,
							decodedStrings[40] +
							alias +
							decodedStrings[17]
							+ decodedStrings[24]);
						debug.exit(category, CLASS, methodName,
						    decodedStrings[27] + uuid + decodedStrings[30] +
							deviceType);
						return deviceType;
					}
				}
			}
		} else {
			debug.trace(category, CLASS, methodName,
				decodedStrings[33]);
		}

		// The same template is reused; clearing keyAlias1 makes the second search match on
		// keyAlias2 alone.
		deviceTemplate.setKeyAlias1(null);
		deviceTemplate.setKeyAlias2(alias);
		debug.trace(category, CLASS, methodName,
			decodedStrings[37] + deviceTemplate.toString());

		devices = deviceDB.searchByTemplate(deviceTemplate);
		if ( devices != null ) {
			Iterator<KLMDevice> iter = devices.iterator();
			while (iter.hasNext()) {
				device = iter.next();
				if ( device.getDeviceType() != deviceType) {
					if (deviceType == DefaultDeviceType.UNKNOWN.ordinal()) {
						debug.trace(category, CLASS, methodName,
							decodedStrings[36] + deviceType +
							decodedStrings[21] +
							device.getDeviceType());
						deviceType = device.getDeviceType();
						debug.trace(category, CLASS, methodName,
							decodedStrings[40] +
							alias +
							decodedStrings[17]
							+ deviceType);
						continue;
					} else {
						debug.trace(category, CLASS, methodName,
							decodedStrings[39] + deviceType + decodedStrings[21] +
							device.getDeviceType());
						deviceType = DefaultDeviceType.CONFLICTED.ordinal();
						debug.trace(category, CLASS, methodName,
							decodedStrings[40] +
							alias +
							decodedStrings[17]
							+ decodedStrings[24]);
						debug.exit(category, CLASS, methodName,
						    decodedStrings[27] + uuid + decodedStrings[30] +
							deviceType);
						return deviceType;
					}
				}

			}
		} else {
			debug.trace(category, CLASS, methodName,
				decodedStrings[16]);
		}
		debug.trace(category, CLASS, methodName,
				decodedStrings[27] + uuid + decodedStrings[30] + deviceType);
		return deviceType;
	}

	// Writes one migration log line per device whose type is UNKNOWN, each naming its serial
	// number; a null search result writes nothing.
	public void listUnknownDevices()
	throws KLMException {

		KLMDevice deviceTemplate = new KLMDevice();
		deviceTemplate.setDeviceType(DefaultDeviceType.UNKNOWN.ordinal());
		Collection<KLMDevice> collDevice =  DeviceMetaDataEntity.getInstance().
		    searchByTemplate(deviceTemplate);
		if (collDevice == null) {
			return;
		}

		for (KLMDevice device: collDevice) {
			MigrateUtil.writeMigrateLog(pr.getFormattedString(decodedStrings[49],
			    new Object[]{device.getSerialNumber()}));
		}
	}

	/**
	 * Writes a migration log entry for every certificate of the given device
	 * type when that type is CONFLICTED or UNKNOWN.
	 */
	public void listCerts(int deviceType)
	throws KLMException {

		// The search runs for any type, but only CONFLICTED and UNKNOWN write lines, each naming
		// the certificate alias; for other types nothing is logged.
		KLMCertificate certTemplate = new KLMCertificate();
		certTemplate.setDeviceType(deviceType);
		Collection<KLMCertificate> collCert =  CertificateMetaDataEntity.getInstance().
		    searchCertificateByTemplate(certTemplate);
		if (collCert == null) {
			return;
		}

		for (KLMCertificate cert: collCert) {
			if (deviceType == DefaultDeviceType.CONFLICTED.ordinal()) {
				MigrateUtil.writeMigrateLog(pr.getFormattedString(decodedStrings[160],
				    new Object[]{cert.getAlias()}));
			} else if (deviceType == DefaultDeviceType.UNKNOWN.ordinal()){
				MigrateUtil.writeMigrateLog(pr.getFormattedString(decodedStrings[159],
					new Object[]{cert.getAlias()}));
			}
		}
	}

	// Single-character strings carry an extra mask on their only character.
	private static char[] toMaskedChars(String str) {
		char[] buf = str.toCharArray();
		if (buf.length == 1)
			buf[0] ^= 0xb;
		return buf;
	}

	// Removes the rotating five-value mask and interns the result.
	private static String fromMaskedChars(char[] buf) {
		for (int i = 0; i < buf.length; ++i)
			buf[i] ^= (i % 5 == 0) ? 0x2b : (i % 5 == 1) ? 0x32
					: (i % 5 == 2) ? 0x2c : (i % 5 == 3) ? 3 : 0xb;
		return new String(buf).intern();
	}
}
