/*
 * Holds the process-wide KMIP configuration. A static block loads KMIPConfig.properties from the
 * classpath once. getInstance() then picks a config class name, from a system property, then that
 * file, then this class, creates it reflectively and calls init. init reads the parser class names
 * and numeric limits and pushes the limits into TTLVDecoder, TTLVEncoder, HttpTransport,
 * KMIPMessage and KMIPBatchItem. getInstance(version) adds a map from protocol versions 1.0, 1.1
 * and 1.2 to configs, with 1.0 mapped to the default instance. ignoreUnknownFields decides, by
 * comparing the message version with the local version, whether an unrecognized incoming field is
 * an error.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPBatchItemParser;
import com.ibm.tklm.kmip.parser.KMIPDefaultPayloadParser;
import com.ibm.tklm.kmip.parser.KMIPHeaderParser;
import com.ibm.tklm.kmip.parser.KMIPManagedObjectParser;
import com.ibm.tklm.kmip.parser.KMIPParser;
import com.ibm.tklm.kmip.parser.KMIPPayloadParserInterface;
import com.ibm.tklm.kmip.parser.KMIPVersionParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.transport.HttpTransport;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Singleton instance conveying configuration across KMIP proxy.
 */
public class KMIPConfig {
	protected static Logger logger = Logger.getLogger(KMIPConfig.class.getName());
	public final static String PAYLOAD_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPDefaultPayloadParser";
	public static final String BASE_OBJECT_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPBaseObjectParser";
	public final static KMIPProtocolVersion VERSION_V10 = new KMIPProtocolVersion(1, 0);
	public final static String KMIPCONFIGCLASS_KEY = "KMIPConfigClass";
	/**
	 * Static, so it is shared by every instance; getInstance() and readConfigurationProperties
	 * both overwrite it.
	 */
	protected static String configClassname = KMIPConfig.class.getName();
	/**
	 * Default singleton, created lazily by getInstance(); setDefaultLevel can replace it with the
	 * config of another version.
	 */
	protected static KMIPConfig kmipConfig = null;
	/**
	 * Built once by getInstance(version); lookups use freshly built KMIPProtocolVersion keys, so
	 * they only hit if that class compares by value.
	 */
	static HashMap<KMIPProtocolVersion, KMIPConfig> kmipConfigs = null;
	protected String payloadParsingClassname = PAYLOAD_PARSING_CLASS;
	/**
	 * Stays null until readConfigurationProperties runs; getBaseObjectParser then falls back to
	 * the default class name.
	 */
	protected String baseObjectParsingClassname;

	protected KMIPVersionParser versionParser;
	protected KMIPHeaderParser headerParser;
	protected KMIPBatchItemParser batchItemParser;
	protected KMIPAttributeParser attributeParser;
	protected KMIPBaseObjectParser baseObjectParser;
	protected Utilities utilities;
	private static Properties staticConfig = new Properties();
	static {
		// Runs at class load with rethrow false, so a missing or unreadable file yields empty
		// properties and every setting takes its default.
		staticConfig = findConfigInfo(false);
	}

	protected KMIPConfig() {
	}

	/**
	 * A null argument means the file-loaded properties are used; the class names are read before
	 * the numeric limits.
	 */
	public void init(Properties config) throws KMIPException {
		if (config == null) {
			config = staticConfig;
		}
		readConfigurationProperties(config);
		int decoderMaxLevel = 0;
		int decoderMaxSize = 0;
		int encoderMaxLevel = 0;
		int maxLength = 0;
		// Example: KMIPTTLVDecMaxSize=2048 gives 2048, while an absent key gives 1048576, and so
		// does a value such as "2k" after an error is logged.
		decoderMaxLevel = getProperty(config, "KMIPTTLVDecMaxLevel", 10);
		decoderMaxSize = getProperty(config, "KMIPTTLVDecMaxSize", 1048576);
		encoderMaxLevel = getProperty(config, "KMIPTTLVEncMaxLevel", 10);
		maxLength = getProperty(config, "KMIPHTTPMaxLength", 1048576);

		// The whole property set is passed on, so these classes read their own keys from it.
		KMIPMessage.init(config);
		KMIPBatchItem.init(config);

		// These setters are static, so the most recent init call on any instance sets the limits
		// for all of them.
		TTLVDecoder.setMaxLevel(decoderMaxLevel);
		TTLVDecoder.setMaxSize(decoderMaxSize);
		TTLVEncoder.setMaxLevel(encoderMaxLevel);
		HttpTransport.setMaxLength(maxLength);
	}

	/**
	 * Each of the three class names resolves in order: the passed properties, then the file
	 * properties, then the overridable default.
	 */
	protected void readConfigurationProperties(Properties config) {
		String str = config.getProperty(KMIPCONFIGCLASS_KEY);

		if (str == null) {
			str = staticConfig.getProperty(KMIPCONFIGCLASS_KEY, "com.ibm.tklm.kmip.KMIPConfig");
			// configClassname is static, so this changes the value seen by the whole class, not
			// just this instance.
			configClassname = str;
		} else {
			configClassname = str;
		}

		logger.debug(MessageFormat.format("Setting KMIPConfig classname to: {0}", configClassname));

		str = config.getProperty("KMIPBaseObjectParsingClass");
		if (str == null) {
			str = staticConfig.getProperty("KMIPBaseObjectParsingClass", getDefaultBaseObjectParsingClassname());
			baseObjectParsingClassname =  str;
		} else {
			baseObjectParsingClassname = str;
		}
		logger.debug(MessageFormat.format("Setting base object parsing classname to: {0}", baseObjectParsingClassname));

		str = config.getProperty("KMIPPayloadParsingClass");
		if (str == null) {
			str = staticConfig.getProperty("KMIPPayloadParsingClass", getDefaultPayloadParsingClassname());
			payloadParsingClassname = str;
		} else {
			payloadParsingClassname = str;
		}
		logger.debug(MessageFormat.format("Setting Payload parsing classname to: {0}", payloadParsingClassname));
	}

	/**
	 * Returns defaultValue when the key is missing or the value does not parse as an int.
	 */
	protected static int getProperty(Properties config, String property, int defaultValue) {
		int ret = defaultValue;
		String value = config.getProperty(property);
		if (value != null) {
			try {
				ret = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				logger.error("Error parsing integer value", e);
			}
		}
		return ret;
	}

	/**
	 * Sets the default version.
	 */
	public static void setDefaultLevel(KMIPProtocolVersion version) throws KMIPException {
		// Later getInstance() calls return this version's config; an unsupported version throws
		// before the singleton changes.
		kmipConfig = KMIPConfig.getInstance(version);
	}

	/**
	 * Find the Config config info.
	 * 
	 * @return properties
	 */
	private static Properties findConfigInfo(boolean rethrow) {
		Properties properties = new Properties();

		// The thread's context class loader is tried first so the file can be found where it
		// differs from this class's loader.
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		if (classloader == null) {
			classloader = KMIPConfig.class.getClassLoader();
		}
		InputStream foundJarProperties = classloader.getResourceAsStream("KMIPConfig.properties");

		logger.debug("foundJarProperties is " + (foundJarProperties != null));

		if (foundJarProperties != null) {
			try {
				properties.load(foundJarProperties);
			} catch (IOException e) {
				// With rethrow false, a read error is dropped and the properties may be partly
				// loaded or empty.
				if (rethrow) {
					throw new RuntimeException(e);
				}
			} finally {
				// Closed in finally so the stream is released whether or not loading succeeded.
				try {
					foundJarProperties.close();
				} catch (IOException e) {
					logger.debug("Error closing KMIPConfig.properties", e);
				}
			}
		}
		return properties;
	}

	/**
	 * Returns the configured KMIPConfig singleton instance.
	 * 
	 * @return the KMIPConfig
	 */
	public static KMIPConfig getInstance() throws KMIPException {
		// Lazy creation: the chosen class must extend KMIPConfig and have an accessible
		// no-argument constructor; reflection failures become KMIPException with reason 256.
		try {
			if (kmipConfig == null) {
				String property = System.getProperty(KMIPCONFIGCLASS_KEY);
				if (property != null) {
					configClassname = property;
				} else {
					configClassname = staticConfig.getProperty(KMIPCONFIGCLASS_KEY, configClassname);
				}
				logger.debug("Config classname is " + configClassname);
				Class<?> c = Class.forName(configClassname);
				kmipConfig = (KMIPConfig) c.newInstance();
				// init gets the file properties, not system properties, so the system property
				// only chooses the class.
				kmipConfig.init(staticConfig);
			}
		} catch (ClassNotFoundException e) {
			logger.error(e);
			throw new KMIPException(256, e.getMessage());
		} catch (IllegalAccessException e) {
			logger.error(e);
			throw new KMIPException(256, e.getMessage());
		} catch (InstantiationException e) {
			logger.error(e);
			throw new KMIPException(256, e.getMessage());
		}
		return kmipConfig;

	}

	/**
	 * Returns an instance of the KMIPConfig for the required version.
	 * 
	 * @return the KMIPConfig
	 */
	public static KMIPConfig getInstance(KMIPProtocolVersion version) throws KMIPException {
		// Ensures the default exists first, because the 1.0 entry below reuses it.
		if (kmipConfig == null) {
			getInstance();
		}

		if (kmipConfigs == null) {
			// The null check is repeated inside the lock so only one thread builds and fills the
			// map.
			synchronized (KMIPConfig.class) {
				if (kmipConfigs == null) {
					kmipConfigs = new HashMap<KMIPProtocolVersion, KMIPConfig>(3);
					// Version 1.0 maps to whatever class getInstance() created, possibly a
					// subclass; 1.1 and 1.2 get their own subclasses, constructed directly here.
					kmipConfigs.put(new KMIPProtocolVersion(1, 0), getInstance());
					kmipConfigs.put(new KMIPProtocolVersion(1, 1),
							new KMIPv11Config());
					kmipConfigs.put(new KMIPProtocolVersion(1, 2),
							new KMIPv12Config());
				}
			}
		}
		// Any other version, such as 1.3 or 2.0, throws with reason 8.
		KMIPConfig config = kmipConfigs.get(version);
		if (config == null) {
			throw new KMIPException(8, "unsupported version");
		}
		return config;

	}

	/**
	 * Return the local KMIP protocol version.
	 * 
	 * @return
	 */
	protected KMIPProtocolVersion getLocalVersion() {
		// This value goes into every ParsingContext, and ignoreUnknownFields compares incoming
		// versions against it.
		return VERSION_V10;
	}

	public ParsingContext getParsingContext() {
		// A new context on each call, with only the local version set.
		ParsingContext pc = new ParsingContext();
		pc.setLocalVersion(getLocalVersion());
		return pc;
	}

	public ParsingContext getParsingContext(KMIPHeader header) {
		ParsingContext pc = getParsingContext();
		pc.setHeader(header);
		return pc;
	}

	public KMIPParser getParser() throws KMIPException {
		return new KMIPParser();
	}

	public KMIPVersionParser getVersionParser() {
		// Created once per config instance and reused on later calls.
		if (versionParser == null) {
			versionParser = new KMIPVersionParser();
		}
		return versionParser;
	}

	public KMIPHeaderParser getHeaderParser(KMIPProtocolVersion version) throws KMIPException {
		if (headerParser == null) {
			headerParser = new KMIPHeaderParser();
		}
		return headerParser;
	}

	public KMIPBatchItemParser getBatchItemParser(
			ParsingContext pc
			) 
	throws KMIPException {
		if (batchItemParser == null) {
			batchItemParser = new KMIPBatchItemParser();
		}
		return batchItemParser;
	}

	public KMIPAttributeParser getAttributeParser(ParsingContext pc) throws KMIPException {
		if (attributeParser == null) {
			attributeParser = new KMIPAttributeParser();
		}
		return attributeParser;
	}

	public KMIPPayloadParserInterface getPayloadParser(ParsingContext context) throws KMIPException {
		// A null context is rejected; otherwise a new default payload parser is returned on each
		// call.
		if (context == null) {
			throw new KMIPException(256, "Unable to read parsing context");
		}
		return new KMIPDefaultPayloadParser();
	}

	/**
	 * Loaded reflectively and cached after the first success; any failure, such as a missing
	 * class, the wrong type or a constructor error, is wrapped with its cause in KMIPException
	 * reason 256.
	 */
	public KMIPBaseObjectParser getBaseObjectParser(ParsingContext pc) throws KMIPException {
		try {
			if (baseObjectParser == null) {
				String classname = baseObjectParsingClassname != null ? baseObjectParsingClassname
						: getDefaultBaseObjectParsingClassname();
				Class<?> c = Class.forName(classname);
				baseObjectParser = (KMIPBaseObjectParser) c.newInstance();
			}
		} catch (Exception e) {
			String message;
			message = "Error creating KMIPBaseObjectParser instance";
			logger.error(message, e);
			throw new KMIPException(256, message, e);
		}
		return baseObjectParser;
	}

	public KMIPManagedObjectParser getManagedObjectParser(ParsingContext pc) throws KMIPException {
		return new KMIPManagedObjectParser();
	}

	public String getPayloadParsingClassname() {
		return payloadParsingClassname;
	}

	public Utilities getUtilitiesInstance(ParsingContext context) throws KMIPException {
		if (utilities == null) {
			utilities = new Utilities();
		}
		return utilities;
	}

	public boolean useThisParserVersion(ParsingContext pc) {
		return true;
	}

	/**
	 * Handle unknown fields in incoming KMIP messages.
	 */
	public void ignoreUnknownFields(ParsingContext pc, KMIPDataTypeObject dto, String where) throws KMIPException {
		// Example with local 1.0: a 1.2 message logs the field and continues, a 1.0 message
		// throws, and a 2.0 message throws. With no version known,
		// KMIPMessage.isIgnoreUnknownObjects decides.
		String unrecognizedField = null;
		if (dto != null) {
			unrecognizedField = dto.toString();
		}
		KMIPProtocolVersion version = null;
		if (pc != null) {
			version = pc.getVersion(); 
		}
		
		if (version == null) {
			logger.debug("Version of received message not defined, using default handling of unknown objects policy");
			if (!KMIPMessage.isIgnoreUnknownObjects()) {
				throw new KMIPException(7, MessageFormat.format("Field in {0} not recognized: {1}", where, unrecognizedField));
			}
		} else {
			int msgVersionMajor = version.getMajor();
			int msgVersionMinor = version.getMinor();
			// pc is non-null here because version came from it; the local version comes from
			// getParsingContext.
			int parsingVersionMajor = pc.getLocalVersion().getMajor();
			int parsingVersionMinor = pc.getLocalVersion().getMinor();
			
			KMIPException kmipException = null;
			if (msgVersionMajor != parsingVersionMajor) { 
				kmipException = new KMIPException(7,
						MessageFormat.format(
								"Protocol major version mismatch (v{0}.{1} vs v{2}.{3}), field in {4} not recognized: {5}", 
								msgVersionMajor, msgVersionMinor, parsingVersionMajor, parsingVersionMinor, where, unrecognizedField)
								);
			} else if (msgVersionMinor == parsingVersionMinor) { 
				// same minor version -> still forbidden to have unknown objects
				kmipException = new KMIPException(7,
						MessageFormat.format("Field in {0} not recognized: {1}", where, unrecognizedField));
			} else { // different minor version: the unknown field is logged and ignored
				logger.error(MessageFormat.format("Unrecognized field in {0}, ignoring: {1}", where, unrecognizedField)); 
			}
			if (kmipException != null) {
				// Attaching the message version lets the caller report the error in that version.
				kmipException.setProtocolVersion(version);
				throw kmipException;
			}
		}
		
	}

	/**
	 * Used when neither property set names a class; subclasses can override it.
	 */
	protected String getDefaultPayloadParsingClassname() {
		return PAYLOAD_PARSING_CLASS;
	}

	protected String getDefaultBaseObjectParsingClassname() {
		return BASE_OBJECT_PARSING_CLASS;
	}

}
