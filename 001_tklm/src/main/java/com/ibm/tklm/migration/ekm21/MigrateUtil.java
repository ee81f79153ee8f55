/*
 * Turns template records from the database into in-memory certificate, key and keystore templates,
 * and turns those into starting certificate and key objects with dates and a lifecycle state. It
 * also loads and writes configuration properties, checks and copies files, and writes a migration
 * log. A record's type string picks the branch in createTemplate. Its XML body goes through
 * createDOMDoc and parseTemplateXML into an id-to-value map, which the typed builders then read.
 * Element names, attribute ids, message keys and lookup names come from the string table and
 * string fields that the static block fills at class load. Shared static state includes the debug
 * tracer, the property resource, the last filled certificate and one log writer, which
 * openMigrateLog must create before the write or close methods run.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMTemplateException;
import com.ibm.tklm.common.exception.migration.MigrateConfigException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUITemplate;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.server.db.dao.TemplateMetaDataEntity;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Apart from one logger, everything here is static, so callers use the class directly and all of
 * them share the fields below.
 */
public class MigrateUtil {

	/**
	 * Instance initializers run only after class initialization has finished, so the table has
	 * been filled by the time this name is read.
	 */
	private Logger traceLogger = Logger.getLogger(MigrateUtil.stringTable[14]);

	/**
	 * These empty starting values are assigned before the static block at the end of the class
	 * runs, because static initializers run in textual order; the block then overwrites them.
	 */
	public static String category = "";
	private static String CLASS = "";
	private static KMSDebug debug = null;
	public static String className = MigrateUtil.class.getName();
	public static String EXCPT_XML_PARSE_ERROR = "";
	public static String EXCPT_INVALID_XML_ELEMENT = "";
	public static String EXCPT_MISSING_XML_ATTRIBUTE = "";
	public static String EXCPT_INVALID_ATTRIBUTE_VALUE = "";
	public static String EXCPT_NOT_IMPLEMENTED = "";
	private static String NODE_TKLMTemplate = "";
	public static String ATTR_TemplateName = "";
	private static String NODE_ELEMENT = "";
	private static String ATTR_ElementID = "";
	private static String ATTR_ElementValue = "";
	private static String ATTR_ACTIVATION_START_IN_DAYS = "";
	private static String ATTR_EXPIRATION_DAYS = "";
	private static String ATTR_COMPROMISED_DAYS = "";
	private static String ATTR_RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION = "";
	private static String ATTR_POLICY_IDS = "";
	private static String ATTR_ALGORITHM_NAME = "";
	private static String ATTR_KEY_TYPE = "";
	private static String ATTR_KEY_SIZE = "";
	/**
	 * Permission codes understood by checkFile; it skips the permission test for any other value.
	 */
	public static final int READWRITE_PERMISSION = 1;
	public static final int READ_PERMISSION = 2;
	private static PropertyResource pr = null;
	/**
	 * The one log writer shared by openMigrateLog, the two write methods and closeMigrateLog.
	 */
	private static BufferedWriter migrateOut = null;

	/**
	 * Holds the last certificate built by readTemplates.
	 */
	static KLMCertificate klmCert = null;

	/**
	 * This method reads the certificate template from the database.
	 * 
	 * @return
	 * @throws Exception
	 */
	public static KLMCertificate readTemplates() throws Exception {
		KLMTemplate template = null;
		KLMCertificateTemplate certTemplate = null;
		TemplateMetaDataEntity dao = TemplateMetaDataEntity.getInstance();
		TklmTemplate tklmtemplate = null;

		// One timestamp serves as both the initial date and the base for the day offsets, so all
		// dates on the result agree with each other.
		Date initialDate = new Date();
		long initialDateLong = initialDate.getTime();
		String string = "";
		// The record name comes from table entry 4; the cast below throws ClassCastException
		// unless the record's type resolves to a certificate template.
		string = MigrateUtil.stringTable[4];

		tklmtemplate = dao.searchByName(string);

		template = createTemplate(tklmtemplate);
		certTemplate = (KLMCertificateTemplate) template;
		klmCert = fillInWithCertTemplate(certTemplate, initialDate,
				initialDateLong);
		return klmCert;
	}

	/**
	 * This method read key templates from database
	 * 
	 * @return
	 * @throws Exception
	 */
	public static KLMKey readKeyTemplates() throws Exception {

		KLMTemplate template = null;
		KLMKeyTemplate keyTemplate = null;
		TemplateMetaDataEntity dao = TemplateMetaDataEntity.getInstance();
		TklmTemplate tklmtemplate = null;

		Date initialDate = new Date();
		long initialDateLong = initialDate.getTime();
		String string = "";
		// Uses the same lookup name as readSecretKeyTemplate; the only difference between the two
		// is the fill method, and the secret variant also copies the key type.
		string = MigrateUtil.stringTable[12];

		tklmtemplate = dao.searchByName(string);

		template = createTemplate(tklmtemplate);
		keyTemplate = (KLMKeyTemplate) template;
		KLMKey klmkey = fillInWithKeyTemplate(keyTemplate, initialDate,
				initialDateLong);

		return klmkey;
	}

	/**
	 * This method reads secret key template from database.
	 * 
	 * @return
	 * @throws Exception
	 */
	public static KLMKey readSecretKeyTemplate() throws Exception {

		KLMTemplate template = null;
		KLMKeyTemplate keyTemplate = null;
		TemplateMetaDataEntity dao = TemplateMetaDataEntity.getInstance();
		TklmTemplate tklmtemplate = null;

		Date initialDate = new Date();
		long initialDateLong = initialDate.getTime();
		String string = "";
		string = MigrateUtil.stringTable[12];

		tklmtemplate = dao.searchByName(string);

		template = createTemplate(tklmtemplate);
		keyTemplate = (KLMKeyTemplate) template;
		KLMKey klmkey = fillInWithSecretKeyTemplate(keyTemplate, initialDate,
				initialDateLong);

		return klmkey;
	}

	/**
	 * This method loads the TKLM configuration file and returns its properties
	 * 
	 * @return
	 * @throws Exception
	 */
	public static Properties loadAndGetTKLMProperties() throws Exception {
		Properties tklmProps = null;

		String location = TKLMUtil.getConfigFile();
		System.out.println(MigrateUtil.stringTable[13] + location);

		tklmProps = new java.util.Properties();
		FileInputStream fis = new FileInputStream(location);
		tklmProps.load(fis);
		fis.close();

		return tklmProps;
	}

	/**
	 * Load EKM property information.
	 * 
	 * @param ekmPropFile
	 * @return
	 * @throws Exception
	 */
	public static Properties loadAndGetEKMProperties(String ekmPropFile)
			throws Exception {
		Properties ekmProps = null;

		System.out.println(MigrateUtil.stringTable[15] + ekmPropFile);

		ekmProps = new java.util.Properties();
		FileInputStream fis = new FileInputStream(ekmPropFile);
		ekmProps.load(fis);
		fis.close();

		// Trim whitespace from every property value
		Enumeration e = ekmProps.propertyNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String value = ekmProps.getProperty(name);
			// Properties.load already drops leading whitespace from values but keeps trailing
			// spaces, so this step mainly removes trailing blanks; keys are left as they are, and
			// replacing values during the enumeration adds no new keys.
			ekmProps.setProperty(name, value.trim());
		}

		return ekmProps;
	}

	/**
	 * Display the content of the TKLM configuration file
	 */
	public static void dumpTKLMConfig() {
		try {
			System.out
					.println(MigrateUtil.stringTable[18]);
			// The file is read again on every call, and any failure is printed and swallowed, so
			// this method never throws.
			Properties tklmProps = MigrateUtil.loadAndGetTKLMProperties();
			System.out.println(MigrateUtil.stringTable[17] + tklmProps);
			System.out.println(MigrateUtil.stringTable[16]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write property values to the TKLM configuration file.
	 * 
	 * @param sklmProperties
	 * @throws Exception
	 */
	public static void writeToTKLMConfigFile(Properties sklmProperties)
			throws Exception {
		// A null or empty set leaves the configuration file untouched.
		if (sklmProperties != null && sklmProperties.size() > 0) {
			Config config = Config
					.getInstance(MigrateUtil.stringTable[36]);
			// The config object is initialized from the current file before the new values are
			// added, then written and reloaded in that order.
			config.init(TKLMUtil.getConfigFile());

			Enumeration enum0 = sklmProperties.keys();
			while (enum0.hasMoreElements()) {
				String propName = (String) enum0.nextElement();
				config.add(propName, sklmProperties.getProperty(propName));
			}

			config.write();
			config.reload();
		}
	}

	/**
	 * Returns true only when the current time lies within the certificate's validity window, with
	 * both ends counted as valid; a null certificate gives false, and so does a notBefore of
	 * tomorrow.
	 */
	public static boolean validateCert(X509Certificate cert) {
		if (cert == null)
			return false;

		Date now = new Date();
		Date notAfter = cert.getNotAfter();

		if (cert.getNotBefore().compareTo(now) > 0) {
			return false;
		}

		if (notAfter.compareTo(now) < 0) {
			return false;
		}

		return true;
	}

	static String getCanonicalPath(final File file) throws Exception {
		// Runs inside doPrivileged so the permission check stops at this class's protection
		// domain; an IOException turns into a null return instead of an exception.
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			@Override
			public Object run() {
				try {
					return file.getCanonicalPath();
				} catch (IOException ioe) {
					return null;
				}
			}
		});

	}

	static InputStream openStream(final URL url) throws Exception {
		// Same privileged pattern; a URL that cannot be opened returns null.
		return (InputStream) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					return url.openStream();
				} catch (IOException ioe) {
					return null;
				}
			}
		});
	}

	static boolean fileExists(final File file) {
		// The boolean is boxed because PrivilegedAction returns an Object.
		return ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(file.exists());
			}
		}));
	}

	/**
	 * This method fills in the certificate template with compromised,
	 * activation dates and initialDate.
	 * 
	 * @param certTemplate
	 * @param initialDate
	 * @param initialDateLong
	 * @return
	 */
	private static KLMCertificate fillInWithCertTemplate(
			KLMCertificateTemplate certTemplate, Date initialDate,
			long initialDateLong) {
		KLMCertificate certificate = new KLMCertificate();

		int activeDays = certTemplate.getActivationDays();
		int expirationDays = certTemplate.getRetirementDays();
		// Retirement days are counted from activation, so deactivation falls at initial plus both.
		// Example: 30 activation and 365 retirement days put activation 2,592,000,000 ms after the
		// initial date, deactivation 395 days after it, and the state at PREACTIVE.
		int totalDays = activeDays + expirationDays;
		Date activeDate = null;
		Date postActiveDate = null;
		// Only a positive offset moves activation into the future; zero or negative activation
		// days mean activation at the initial date.
		if (activeDays > 0) {
			activeDate = new Date(initialDateLong + activeDays
					* 24 * 60 * 60 * 1000L);
		} else {
			activeDate = initialDate;
		}
		// If the sum is zero or less, the deactivation date stays null.
		if (totalDays > 0) {
			postActiveDate = new Date(initialDateLong + totalDays
					* 24 * 60 * 60 * 1000L);
		}

		// The state uses the same test as the activation date: a future activation gives
		// PREACTIVE, otherwise ACTIVE.
		if (activeDays > 0) {
			certificate.setState(KeyState.PREACTIVE);
		} else {
			certificate.setState(KeyState.ACTIVE);
		}

		certificate.setActivationDate(activeDate);
		certificate.setInitialDate(initialDate);
		certificate.setDeactivationDate(postActiveDate);
		// The tracer is fetched lazily in case the static field is null.
		if (debug == null) {
			debug = KMSDebug.getInstance();
		}
		debug.trace(
				MigrateUtil.stringTable[0], CLASS,
				MigrateUtil.stringTable[29],
				MigrateUtil.stringTable[26]
						+ initialDate
						+ MigrateUtil.stringTable[28]
						+ activeDate
						+ MigrateUtil.stringTable[27]
						+ postActiveDate);

		return certificate;
	}

	/**
	 * This method creates a template from TklmTemplate which is database
	 * specific
	 * 
	 * @param tklmTemplate
	 * @return
	 * @throws Exception
	 */
	private static KLMTemplate createTemplate(TklmTemplate tklmTemplate)
			throws Exception {

		String str = tklmTemplate.getTemplateType();
		// 1: certificate template, 2: UI template, 3: key template
		int templateType;
		// A numeric type string is used as it is, so "3" selects the key template and "9" fails
		// later at the switch default. A non-numeric string is compared case-insensitively with
		// entries 22 and 21. Anything else, including null (parseInt(null) throws
		// NumberFormatException), becomes 2.
		try {
			templateType = Integer.parseInt(str);
		} catch (NumberFormatException numberFormatException) {
			if (MigrateUtil.stringTable[22]
					.equalsIgnoreCase(str)) {
				templateType = 1;
			} else if (MigrateUtil.stringTable[21]
					.equalsIgnoreCase(str)) {
				templateType = 3;
			} else
				templateType = 2;
		}
		String applicationName = tklmTemplate.getApplicationName();
		String templateName = tklmTemplate.getTemplateName();
		// The XML is parsed before the type is acted on, so a malformed body throws even when the
		// type is valid.
		return createTemplate(
				parseTemplateXML(tklmTemplate.getTemplate()), templateName,
				templateType, applicationName);
	}

	/**
	 * Parse a template in TKLM database XML format into a map of element
	 * ids and values
	 * 
	 * @param xmldoc
	 * @return
	 * @throws Exception
	 */
	private static Map<String, String> parseTemplateXML(String xmldoc)
			throws Exception {
		org.w3c.dom.Document doc = createDOMDoc(xmldoc);
		org.w3c.dom.Element root = doc.getDocumentElement();

		// The root must be the template element; anything else throws with entry 3 as the message.
		if (root.getTagName() != NODE_TKLMTemplate) {
			throw new Exception(MigrateUtil.stringTable[3]);
		}
		NamedNodeMap rootAtt = root.getAttributes();

		// The root must carry a template-name attribute; without it, parsing stops with entry 19.
		Node nameAtt = (rootAtt == null) ? null : rootAtt
				.getNamedItem(ATTR_TemplateName);
		if (nameAtt == null) {
			throw new Exception(MigrateUtil.stringTable[19]);
		}

		String templateName = nameAtt.getNodeValue();

		// The map is seeded with the template name under the same key space as element ids, so an
		// element whose id equals that key replaces it.
		Map<String, String> map = new HashMap();
		map.put(ATTR_TemplateName, templateName);

		NodeList elementNodes = root.getElementsByTagName("");

		int nIndex = 0;
		for (int jj = 0; jj < elementNodes.getLength(); jj++) {
			Node elementNode = elementNodes.item(jj);

			// Text, comment and other non-element nodes are skipped and do not advance the element
			// count.
			if ((elementNode == null)
					|| (elementNode.getNodeType() != Node.ELEMENT_NODE)) {
				continue;
			}
			// Every element found must have the expected element name; any other element rejects
			// the whole template.
			if (!(NODE_ELEMENT.equals(elementNode.getNodeName()))) {
				throw new Exception(MigrateUtil.stringTable[3]);
			}
			// Counts the accepted elements from 1 and passes the count on with each attribute
			// lookup.
			nIndex++;
			// The id is read with the non-null flag set and the value without it; both go through
			// the same lookup.
			String name = getRequiredAttribute(elementNode, ATTR_ElementID,
					true, nIndex, templateName);
			String value = getRequiredAttribute(elementNode, ATTR_ElementValue,
					false, nIndex, templateName);
			// If an id appears more than once, the last element read wins.
			map.put(name, value);
		}

		return map;
	}

	/**
	 * Create TKLM internal format template based on its template type.
	 * 
	 * @param map
	 * @param name
	 * @param type
	 * @param applicationName
	 * @return
	 * @throws Exception
	 */
	private static KLMTemplate createTemplate(Map<String, String> map,
			String name, int type, String applicationName) throws Exception {
		KLMTemplate result = null;
		// Only types 1, 2 and 3 are accepted; any other number throws with entry 3.
		switch (type) {
		case 1:
			result = createCertificateTemplate(map, name, applicationName);
			break;
		case 3:
			result = createKeyTemplate(map, name, applicationName);
			break;
		case 2:
			result = createUITemplate(map, name, applicationName);
			break;
		default:
			throw new Exception(MigrateUtil.stringTable[3]);
		}
		return result;
	}

	/**
	 * Create TKLM internal format certificate template from Database XML format
	 * 
	 * @param map
	 * @param name
	 * @param applicationName
	 * @return
	 */
	private static KLMTemplate createCertificateTemplate(
			Map<String, String> map, String name, String applicationName)
			throws Exception {
		// Missing or blank numbers become 0 through getInteger, and missing policy ids become an
		// empty set, so a sparse template still builds.
		int ACTIVATION_START_IN_DAYS = getInteger(map,
				ATTR_ACTIVATION_START_IN_DAYS);
		int EXPIRATION_DAYS = getInteger(map, ATTR_EXPIRATION_DAYS);
		int COMPROMISED_DAYS = getInteger(map, ATTR_COMPROMISED_DAYS);
		int RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION = getInteger(map,
				ATTR_RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION);
		Collection POLICY_IDS = getCommaSeparatedListAsSet(map, ATTR_POLICY_IDS);
		KLMCertificateTemplate result = new KLMCertificateTemplate(
				ACTIVATION_START_IN_DAYS, EXPIRATION_DAYS, COMPROMISED_DAYS,
				RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION, POLICY_IDS,
				applicationName);
		return result;
	}

	/**
	 * Create TKLM internal format key template from Database XML format
	 * 
	 * @param map
	 * @param name
	 * @param applicationName
	 * @return
	 */
	private static KLMTemplate createKeyTemplate(Map<String, String> map,
			String name, String applicationName) throws Exception {
		// The algorithm name and key type are read without checks and are null when the element is
		// absent.
		int KEY_SIZE = getInteger(map, ATTR_KEY_SIZE);
		String ALGORITHM_NAME = (String) map.get(ATTR_ALGORITHM_NAME);
		String KEY_TYPE = (String) map.get(ATTR_KEY_TYPE);
		int ACTIVATION_START_IN_DAYS = getInteger(map,
				ATTR_ACTIVATION_START_IN_DAYS);
		int EXPIRATION_DAYS = getInteger(map, ATTR_EXPIRATION_DAYS);
		int COMPROMISED_DAYS = getInteger(map, ATTR_COMPROMISED_DAYS);
		int RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION = getInteger(map,
				ATTR_RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION);
		Collection POLICY_IDS = getCommaSeparatedListAsSet(map, ATTR_POLICY_IDS);
		KLMKeyTemplate result = new KLMKeyTemplate(KEY_SIZE, ALGORITHM_NAME,
				ACTIVATION_START_IN_DAYS, EXPIRATION_DAYS, COMPROMISED_DAYS,
				RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION, POLICY_IDS,
				applicationName);
		// The key type is not a constructor argument, so it is set afterwards.
		result.setKeyType(KEY_TYPE);

		return result;
	}

	/**
	 * Create TKLM internal format keystore template from Database XML format
	 * 
	 * @param map
	 * @param name
	 * @param applicationName
	 * @return
	 */
	private static KLMTemplate createUITemplate(Map<String, String> map,
			String name, String applicationName) throws KLMTemplateException {
		KLMUITemplate uiTemplate = new KLMUITemplate();
		uiTemplate.setName(name);
		uiTemplate.setApplicationName(applicationName);

		// Every map entry, including the seeded template-name entry, ends up in some attribute
		// definition.
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = (String) map.get(key);
			String attributeName = key;
			String propertyName = null;
			// The split happens at the last underscore, and the suffix keeps the underscore and is
			// upper-cased: for "a_b_c" the suffix is "_C", and if it is recognised the attribute
			// name becomes "a_b".
			int ndx = key.lastIndexOf('_');
			if (ndx != -1) {
				propertyName = key.substring(ndx).toUpperCase();
				if ((MigrateUtil.stringTable[23]
						.equals(propertyName))
						|| (MigrateUtil.stringTable[25]
								.equals(propertyName))
						|| (MigrateUtil.stringTable[24]
								.equals(propertyName))) {
					attributeName = key.substring(0, ndx);
				} else {
					// If the suffix is not recognised, the whole key is the attribute name and the
					// value becomes its default.
					propertyName = null;
				}
			}

			// Keys with the same base name share one definition, created on first sight. HashMap
			// order does not matter, because each suffix sets a different field.
			KLMUITemplate.AttributeDefinition attrDef = uiTemplate
					.getAttributeDefinition(attributeName);
			if (attrDef == null) {
				attrDef = new KLMUITemplate.AttributeDefinition();
				attrDef.setName(attributeName);
				uiTemplate.setAttributeDefinition(attrDef);
			}
			if (MigrateUtil.stringTable[23].equals(propertyName)) {
				// Boolean.valueOf gives true only for "true" in any case; every other value,
				// including null, gives false.
				attrDef.setIsEnabled(Boolean.valueOf(value));
			} else if (MigrateUtil.stringTable[25]
					.equals(propertyName)) {
				attrDef.setIsVisible(Boolean.valueOf(value));
			} else {
				// Both entries with the suffix from entry 24 and keys without a recognised suffix
				// land here as the default value.
				attrDef.setDefault(value);
			}
		}

		return uiTemplate;
	}

	private static int getInteger(Map<String, String> map, String key)
			throws Exception {
		// Missing or blank values give 0; other text must be an integer, or entry 3 is thrown.
		int result = 0;
		String value = (String) map.get(key);
		if ((value == null) || (value.trim().length() == 0)) {
			return result;
		}
		try {
			// new Integer does not trim, so a value such as " 5" passes the blank check above but
			// then throws here.
			result = new Integer(value).intValue();
		} catch (NumberFormatException exp) {
			throw new Exception(MigrateUtil.stringTable[3]);
		}
		return result;
	}

	/**
	 *
	 * @param map
	 *            <String,String>
	 * @param key
	 *            the key of the comma separated value
	 * @return
	 */
	private static String[] getCommaSeparatedListAsArray(Map<String, String> map, String key) {
		String value = (String) map.get(key);
		// Null or empty input gives an empty array. A whitespace-only value is not caught here and
		// becomes a one-element array.
		if ((value == null) || (value.length() == 0)) {
			return new String[0];
		}
		// Entry 5 is used as a regular expression, and String.split drops trailing empty pieces.
		String[] resultArray = value.split(MigrateUtil.stringTable[5]);
		return resultArray;
	}

	/**
	 *
	 * @param aElementNode  The element node to examine
	 * @param aAttributeName The attribute to read
	 * @param aRequireNonNull Specifies if the attribute can be blank or empty
	 * @param aElementNumber Element sequence number, starting from 1
	 * @return
	 * @throws Exception
	 */
	private static String getRequiredAttribute(Node aElementNode,
			String aAttributeName, boolean aRequireNonNull, int aElementNumber,
			String aTemplateName) throws Exception {
		String elementName = aElementNode.getNodeName();
		Node attrNode = aElementNode.getAttributes().getNamedItem(
				aAttributeName);
		// Returns the attribute text as found, empty or not; the only failure is a missing
		// attribute, which throws entry 3.
		String attrVal = (attrNode == null) ? null : attrNode.getNodeValue();
		if (attrNode == null || attrVal == null || aRequireNonNull
				&& attrVal.trim().length() == 0) {
		}
		if (attrVal == null) {
			throw new Exception(MigrateUtil.stringTable[3]);
		}
		return attrVal;
	}

	/**
	 * Create DOM document
	 * 
	 * @param doc
	 * @return
	 */
	private static org.w3c.dom.Document createDOMDoc(String doc)
			throws Exception {
		org.w3c.dom.Document document = null;
		try {
			// Builds the parser from the Xerces factory class directly, not through the JAXP
			// lookup.
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactoryImpl
					.newInstance();
			// Do not resolve external entities or external DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
			StringReader stringReader = new StringReader(doc);
			// The XML is parsed from the in-memory string. Any failure is rethrown with
			// EXCPT_XML_PARSE_ERROR as the message and the original exception as its cause.
			document = builder.parse(new InputSource(stringReader));
		} catch (Exception e) {
			throw new Exception(EXCPT_XML_PARSE_ERROR, e);
		}

		return document;
	}

	/**
	 * 
	 * @param sklmProperties
	 * @param templateElementId
	 * @return
	 */
	private static Collection<String> getCommaSeparatedListAsSet(
			Map<String, String> sklmProperties, String templateElementId) {
		String[] policyArray = getCommaSeparatedListAsArray(sklmProperties,
				templateElementId);
		// Copying into a HashSet removes duplicate ids and does not keep their order.
		Collection<String> policySet = new HashSet<String>(
				Arrays.asList(policyArray));
		return policySet;
	}

	/**
	 * This method fills in the key template with compromised, activation dates
	 * and initialDate
	 * 
	 * @param keyTemplate
	 * @param initialDate
	 * @param initialDateLong
	 * @return
	 */
	private static KLMKey fillInWithKeyTemplate(KLMKeyTemplate keyTemplate,
			Date initialDate, long initialDateLong) {

		KLMKey klmkey = new KLMKey();

		// Dates and state follow the same rules and arithmetic as fillInWithCertTemplate; in
		// addition, the algorithm and key size are copied from the template.
		int activeDays = keyTemplate.getActivationDays();
		int expirationDays = keyTemplate.getRetirementDays();

		int totalDays = activeDays + expirationDays;
		Date activeDate = null;
		Date postActiveDate = null;
		if (activeDays > 0) {
			activeDate = new Date(initialDateLong + activeDays
					* 24 * 60 * 60 * 1000L);
		} else {
			/*
			 * if template specifies 0 active days, then active date is the same
			 * as initial date.
			 */
			activeDate = initialDate;
		}
		if (totalDays > 0) {
			postActiveDate = new Date(initialDateLong + totalDays
					* 24 * 60 * 60 * 1000L);
		}
		String alias = keyTemplate.getKeyAlg();
		int length = keyTemplate.getKeysize();

		if (activeDays > 0) {
			klmkey.setState(KeyState.PREACTIVE);
		} else {
			klmkey.setState(KeyState.ACTIVE);
		}

		klmkey.setActivationDate(activeDate);
		klmkey.setAlgorithm(alias);
		klmkey.setInitialDate(initialDate);
		klmkey.setLength(length);
		klmkey.setDeactivationDate(postActiveDate);

		return klmkey;
	}

	/**
	 * This method fills in the key template with compromised, activation dates
	 * and initialDate
	 * 
	 * @param keyTemplate
	 * @param initialDate
	 * @param initialDateLong
	 * @return
	 */
	private static KLMKey fillInWithSecretKeyTemplate(
			KLMKeyTemplate keyTemplate, Date initialDate, long initialDateLong) {
		// The tracer is fetched here the same way, but this method never uses it.
		if (debug == null) {
			debug = KMSDebug.getInstance();
		}

		KLMKey klmkey = new KLMKey();

		int activeDays = keyTemplate.getActivationDays();
		int expirationDays = keyTemplate.getRetirementDays();

		int totalDays = activeDays + expirationDays;
		Date activeDate = null;
		Date postActiveDate = null;
		if (activeDays > 0) {
			activeDate = new Date(initialDateLong + activeDays
					* 24 * 60 * 60 * 1000L);
		} else {
			/*
			 * if template specifies 0 active days, then active date is the same
			 * as initial date.
			 */
			activeDate = initialDate;
		}
		if (totalDays > 0) {
			postActiveDate = new Date(initialDateLong + totalDays
					* 24 * 60 * 60 * 1000L);
		}
		String alias = keyTemplate.getKeyAlg();
		int length = keyTemplate.getKeysize();

		if (activeDays > 0) {
			klmkey.setState(KeyState.PREACTIVE);
		} else {
			klmkey.setState(KeyState.ACTIVE);
		}

		klmkey.setActivationDate(activeDate);
		klmkey.setAlgorithm(alias);
		klmkey.setInitialDate(initialDate);
		klmkey.setLength(length);
		klmkey.setDeactivationDate(postActiveDate);
		// Copying the key type is the one step that sets this method apart from
		// fillInWithKeyTemplate.
		klmkey.setType(keyTemplate.getKeyType());

		if (debug == null) {
			debug = KMSDebug.getInstance();
		}

		return klmkey;
	}

	/**
	 * Back up configuration file.
	 * 
	 * @param srcPath
	 * @param tarPath
	 * @throws Exception
	 */
	public static boolean backupFile(String srcPath, String tarPath)
			throws Exception {
		boolean action = false;
		FileInputStream in = null;
		FileOutputStream out = null;
		int len = 0;
		// The copy runs in 1024-byte chunks.
		byte[] bytes = new byte[1024];
		File src = new File(srcPath);
		File tar = null;

		// A missing source gives false and leaves the target untouched.
		if (!src.exists()) {
			return action;
		}
		tar = new File(tarPath);
		// A missing target is first created empty; the FileOutputStream below then truncates it
		// either way.
		if (!tar.exists()) {
			new FileWriter(tar).close();
		}
		out = new FileOutputStream(tar);

		in = new FileInputStream(new File(srcPath));
		len = 0;
		// Each chunk is written with the count actually read, so a short last chunk is copied
		// exactly.
		while ((len = in.read(bytes)) != -1) {
			if (len != -1) {
				out.write(bytes, 0, len);
			}
		}
		in.close();
		out.flush();
		out.close();
		// Reaching this point means the copy finished; an I/O error before it propagates as an
		// exception instead of returning false.
		action = true;

		return action;
	}

	/**
	 * Copies a text file, decoding it with one charset and encoding it with another. It returns
	 * false for a null argument or a missing source, and I/O errors propagate after both files are
	 * closed.
	 */
	public static boolean copyFile(File src, String srcEnc, File dest,
			String destEnc) throws IOException {
		if (src == null) {
			return false;
		}
		if (dest == null) {
			return false;
		}
		if (!src.exists()) {
			return false;
		}

		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			int data = 0;
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);

			BufferedInputStream buff_in = new BufferedInputStream(in);
			BufferedOutputStream buff_out = new BufferedOutputStream(out);

			InputStreamReader isr = null;
			// A null encoding name means the platform default charset, on either side.
			if (srcEnc == null) {
				isr = new InputStreamReader(buff_in);
			} else {
				isr = new InputStreamReader(buff_in, srcEnc);
			}
			OutputStreamWriter osw = null;
			if (destEnc == null) {
				osw = new OutputStreamWriter(buff_out);
			} else {
				osw = new OutputStreamWriter(buff_out, destEnc);
			}
			// The copy goes one character at a time; the buffered streams underneath keep this
			// from turning into one system call per byte.
			while ((data = isr.read()) != -1) {
				osw.write(data);
			}
			// The finally block closes only the raw streams, not the writer, so characters still
			// held by the writer or its buffer would be lost without this flush.
			osw.flush();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}

	/**
	 * Write debug message.
	 * 
	 * @param level
	 * @param method
	 * @param message
	 */
	private static void trace(Level level, String method,
			String message) {

		// The message goes to standard output as well as to the debug trace.
		System.out.println(MigrateUtil.stringTable[2] + method
				+ MigrateUtil.stringTable[1] + message);
		if (debug == null) {
			debug = KMSDebug.getInstance();
		}
		debug.trace(MigrateUtil.stringTable[0], CLASS, method, message);
	}

	/**
	 * Check if file exist, and if has read/write permission.
	 * 
	 * @param locationDir
	 * @param fileString
	 * @param permission
	 * @throws MigrateConfigException
	 */
	public static void checkFile(String locationDir, String fileString,
			int permission) throws MigrateConfigException {
		if (debug == null) {
			debug = KMSDebug.getInstance();
		}
		debug.entry(category, CLASS,
				MigrateUtil.stringTable[8], new Object[] {
						locationDir, fileString });
		// The name is first tried as given, relative to the working directory, and only then under
		// locationDir; with a null locationDir only the first try is made.
		File file = new File(fileString);
		if (!file.exists()) {
			if (locationDir != null) {
				String fullPathFileName = locationDir + File.separator + fileString;
				file = new File(fullPathFileName);
			}
			if (!file.exists()) {
				throw new MigrateConfigException(fileString + " "
						+ pr.getString(MigrateUtil.stringTable[9]));
			}
		}
		// READWRITE_PERMISSION needs both read and write access and READ_PERMISSION needs read
		// access; any other code skips the test.
		if (permission == READWRITE_PERMISSION) {
			if (!file.canRead() || !file.canWrite()) {
				throw new MigrateConfigException(pr.getFormattedString(
						MigrateUtil.stringTable[20], new Object[] { fileString }));
			}
		} else if (permission == READ_PERMISSION) {
			if (!file.canRead()) {
				throw new MigrateConfigException(pr.getFormattedString(
						MigrateUtil.stringTable[20], new Object[] { fileString }));
			}
		}
	}

	/**
	 * Get file input stream.
	 * 
	 * @param locationDir
	 * @param fileString
	 * @return
	 * @throws MigrateConfigException
	 * @throws Exception
	 */
	public static FileInputStream getInputStream(String locationDir,
			String fileString) throws MigrateConfigException, Exception {
		debug.entry(category, CLASS,
				MigrateUtil.stringTable[8], new Object[] {
						locationDir, fileString });
		File file = new File(fileString);
		// When the file exists as given, the path stays fileString; otherwise it becomes the
		// locationDir form that was checked.
		String fullPathFileName = fileString;
		if (!file.exists()) {
			if (locationDir != null) {
				fullPathFileName = locationDir + File.separator + fileString;
				file = new File(fullPathFileName);
			}
			if (!file.exists()) {
				throw new MigrateConfigException(fileString + " "
						+ pr.getString(MigrateUtil.stringTable[9]));
			}
		}
		FileInputStream fin = new FileInputStream(fullPathFileName);
		return fin;
	}

	/**
	 * Get full path file name.
	 * 
	 * @param locationDir
	 * @param fileString
	 * @return
	 * @throws MigrateConfigException
	 * @throws Exception
	 */
	public static String getFullPath(String locationDir, String fileString)
			throws MigrateConfigException, Exception {
		debug.entry(category, CLASS, MigrateUtil.stringTable[10],
				new Object[] { locationDir, fileString });
		File file = new File(fileString);
		// The path returned is the first candidate that exists, in the same order as checkFile.
		String fullPathFileName = fileString;
		if (!file.exists()) {
			debug.trace(category, CLASS,
					MigrateUtil.stringTable[10],
					MigrateUtil.stringTable[11]);
			if (locationDir != null) {
				fullPathFileName = locationDir + File.separator + fileString;
				file = new File(fullPathFileName);
			}
			if (!file.exists()) {
				throw new MigrateConfigException(fileString + " "
						+ pr.getString(MigrateUtil.stringTable[9]));
			}
		}
		debug.exit(category, CLASS,
				MigrateUtil.stringTable[10], fullPathFileName);
		return fullPathFileName;
	}

	/**
	 * Get EKM properties file location.
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getAlternateEKMPropertiesFile() throws Exception {
		// Table entry 31 is the file name, joined to the configuration directory.
		return TKLMUtil.getConfigLocation() + File.separator + MigrateUtil.stringTable[31];
	}

	/**
	 * Get the keystore template for the given keystore name.
	 * 
	 * @param keyStoreName
	 * @return
	 * @throws Exception
	 */
	public static KLMUITemplate readKeyStoreTemplate(String keyStoreName)
			throws Exception {
		KLMTemplate template = null;
		TemplateMetaDataEntity dao = TemplateMetaDataEntity.getInstance();
		TklmTemplate tklmtemplate = null;

		// The record name is table entry 7 followed by the keystore name.
		String string = MigrateUtil.stringTable[7] + keyStoreName;

		tklmtemplate = dao.searchByName(string);

		template = createTemplate(tklmtemplate);

		// The cast requires the record to resolve to a UI template.
		return (KLMUITemplate) template;
	}

	/**
	 * Get the default keystore name from the default keystore template
	 * 
	 * @return
	 */
	public static String readDefaultKeyStoreName() {
		String defaultKeyStoreName;
		try {
			// Any failure, such as a missing record, bad XML or a wrong type, falls back to entry
			// 32, so this method never throws.
			KLMUITemplate uiTemplate = readKeyStoreTemplate(MigrateUtil.stringTable[34]);
			defaultKeyStoreName = uiTemplate
					.getDefault(MigrateUtil.stringTable[33]);
		} catch (Exception ex) {

			defaultKeyStoreName = MigrateUtil.stringTable[32];
		}
		return defaultKeyStoreName;
	}

	/**
	 * Open migration log file.
	 * 
	 * @param logFile
	 */
	public static void openMigrateLog(String logFile) {
		// The file is opened in append mode, and only on the first call; later calls keep the
		// existing writer.
		if (migrateOut == null) {
			try {
				migrateOut = new BufferedWriter(
						new FileWriter(logFile, true));
			} catch (IOException e) {
				// A failure to open is only printed, and the writer stays null.
				System.out.println(MigrateUtil.stringTable[6]
						+ e.getMessage());
			}
		}
	}

	/**
	 * Write message to the migration output log file.
	 * 
	 * @param line
	 */
	public static void writeMigrateLog(String line) {
		System.out.println(line);
		try {
			// Each line is flushed at once, so the file on disk stays current while migration
			// runs.
			migrateOut.write(line + "\n");
			migrateOut.flush();
		} catch (IOException ioe) {
			System.out.println(MigrateUtil.stringTable[30] + ioe.getMessage());
		}
	}

	/**
	 * Write message to the migration log file without printing it.
	 * 
	 * @param line
	 */
	public static void writeMigrateExLog(String line) {
		try {
			migrateOut.write(line + "\n");
			migrateOut.flush();
		} catch (IOException ioe) {
			// If the write fails, the line itself is printed so the message is not lost.
			System.out.println(MigrateUtil.stringTable[30] + line);
		}
	}

	/**
	 * Close migration log file.
	 * 
	 * @throws KLMException
	 */
	public static void closeMigrateLog() throws KLMException {
		try {
			// Errors on close are ignored, and the field keeps its reference to the closed writer.
			migrateOut.close();
		} catch (IOException ioe) {
		}
	}

	/**
	 * Convert key algorithm name to its KMIP algorithm name.
	 * 
	 * @param algorithm
	 * @return
	 */
	public static String KeyToKMIPAlgorithm(String algorithm) {
		String kmipAlgorithm;
		// The match is exact and case-sensitive; null and any other name are returned unchanged.
		if (algorithm != null && algorithm.equals(MigrateUtil.stringTable[35])) {
			kmipAlgorithm = AlgorithmType.TRIPLE_DES.name();
		} else {
			kmipAlgorithm = algorithm;
		}
		return kmipAlgorithm;
	}

	/**
	 * Filled once by the static block below with 38 entries, which every table lookup in the class
	 * uses.
	 */
	static private String[] stringTable;

	// Decodes the string table and the string constants.
	static
	{
		// The block runs as a small state machine starting at state 37. States 37 to 55 assign the
		// named string fields; 55 then moves to -1, which hits the default branch, stores temp[0]
		// and moves to state 0. States 0 to 35 store temp[1] to temp[36], and state 36 stores
		// temp[37], publishes the table, sets the shared objects and leaves the loop, so all 38
		// slots are filled after the named fields.
		String[] temp = new String[38];
		int index = 0;
		String result = "";
		int i = 37;
		decode:
		while (true)
		{
			// Each character is XORed with a key character chosen by its position modulo 5.
			char[] resultChar = result.toCharArray();
			for (int j = 0; j < resultChar.length; j++)
			{
				char ch = resultChar[j];
				char result_char;
				switch (j % 5)
				{
				case 0:
					result_char = 's';
					break;
				case 1:
					result_char = '.';
					break;
				case 2:
					result_char = 'H';
					break;
				case 3:
					result_char = 'R';
					break;
				default:
					result_char = 'a';
				}
				ch ^= result_char;
				resultChar[j] = ch;
			}
			// Interning makes equal decoded strings share a single instance.
			String s = new String(resultChar).intern();
			switch (i)
			{
			case 0:
				temp[index]=s; index=2; result="";; i=1; break;
			case 1:
				temp[index]=s; index=3; result="";; i=2; break;
			case 2:
				temp[index]=s; index=4; result="";; i=3; break;
			case 3:
				temp[index]=s; index=5; result="";; i=4; break;
			case 4:
				temp[index]=s; index=6; result="";; i=5; break;
			case 5:
				temp[index]=s; index=7; result="";; i=6; break;
			case 6:
				temp[index]=s; index=8; result="";; i=7; break;
			case 7:
				temp[index]=s; index=9; result="";; i=8; break;
			case 8:
				temp[index]=s; index=10; result="";; i=9; break;
			case 9:
				temp[index]=s; index=11; result="";; i=10; break;
			case 10:
				temp[index]=s; index=12; result="";; i=11; break;
			case 11:
				temp[index]=s; index=13; result="";; i=12; break;
			case 12:
				temp[index]=s; index=14; result="";; i=13; break;
			case 13:
				temp[index]=s; index=15; result="";; i=14; break;
			case 14:
				temp[index]=s; index=16; result="";; i=15; break;
			case 15:
				temp[index]=s; index=17; result="";; i=16; break;
			case 16:
				temp[index]=s; index=18; result="";; i=17; break;
			case 17:
				temp[index]=s; index=19; result="";; i=18; break;
			case 18:
				temp[index]=s; index=20; result="";; i=19; break;
			case 19:
				temp[index]=s; index=21; result="";; i=20; break;
			case 20:
				temp[index]=s; index=22; result="";; i=21; break;
			case 21:
				temp[index]=s; index=23; result="";; i=22; break;
			case 22:
				temp[index]=s; index=24; result="";; i=23; break;
			case 23:
				temp[index]=s; index=25; result="";; i=24; break;
			case 24:
				temp[index]=s; index=26; result="";; i=25; break;
			case 25:
				temp[index]=s; index=27; result="";; i=26; break;
			case 26:
				temp[index]=s; index=28; result="";; i=27; break;
			case 27:
				temp[index]=s; index=29; result="";; i=28; break;
			case 28:
				temp[index]=s; index=30; result="";; i=29; break;
			case 29:
				temp[index]=s; index=31; result="";; i=30; break;
			case 30:
				temp[index]=s; index=32; result="";; i=31; break;
			case 31:
				temp[index]=s; index=33; result="";; i=32; break;
			case 32:
				temp[index]=s; index=34; result="";; i=33; break;
			case 33:
				temp[index]=s; index=35; result="";; i=34; break;
			case 34:
				temp[index]=s; index=36; result="";; i=35; break;
			case 35:
				temp[index]=s; index=37; result="";; i=36; break;
			case 36:
				// The table is published only here, so the PropertyResource created next can
				// already read entry 37.
				temp[index]=s; stringTable=temp;MigrateUtil.className=MigrateUtil.class.getName();
MigrateUtil.pr=new PropertyResource(MigrateUtil.stringTable[37]);
MigrateUtil.migrateOut=null;
MigrateUtil.klmCert=null;
// Trace and entry messages from this class are labelled with the KeyStoreMigrate class name.
MigrateUtil.CLASS=KeyStoreMigrate.class.getName();
MigrateUtil.debug=KMSDebug.getInstance();
				break decode;
			case 37:
				MigrateUtil.ATTR_ACTIVATION_START_IN_DAYS = s;
				result="";
				i=38;
				break;
			case 38:
				MigrateUtil.ATTR_ElementID = s;
				result="";
				i=39;
				break;
			case 39:
				MigrateUtil.ATTR_ElementValue = s;
				result="";
				i=40;
				break;
			case 40:
				MigrateUtil.EXCPT_INVALID_ATTRIBUTE_VALUE = s;
				result="";
				i=41;
				break;
			case 41:
				MigrateUtil.ATTR_EXPIRATION_DAYS = s;
				result="";
				i=42;
				break;
			case 42:
				MigrateUtil.EXCPT_INVALID_XML_ELEMENT = s;
				result="";
				i=43;
				break;
			case 43:
				MigrateUtil.EXCPT_MISSING_XML_ATTRIBUTE = s;
				result="";
				i=44;
				break;
			case 44:
				MigrateUtil.ATTR_KEY_SIZE = s;
				result="";
				i=45;
				break;
			case 45:
				MigrateUtil.EXCPT_XML_PARSE_ERROR = s;
				result="";
				i=46;
				break;
			case 46:
				MigrateUtil.category = s;
				result="";
				i=47;
				break;
			case 47:
				MigrateUtil.ATTR_TemplateName = s;
				result="";
				i=48;
				break;
			case 48:
				MigrateUtil.NODE_ELEMENT = s;
				result="";
				i=49;
				break;
			case 49:
				MigrateUtil.ATTR_POLICY_IDS = s;
				result="";
				i=50;
				break;
			case 50:
				MigrateUtil.ATTR_RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION = s;
				result="";
				i=51;
				break;
			case 51:
				MigrateUtil.EXCPT_NOT_IMPLEMENTED = s;
				result="";
				i=52;
				break;
			case 52:
				MigrateUtil.ATTR_COMPROMISED_DAYS = s;
				result="";
				i=53;
				break;
			case 53:
				MigrateUtil.ATTR_ALGORITHM_NAME = s;
				result="";
				i=54;
				break;
			case 54:
				MigrateUtil.NODE_TKLMTemplate = s;
				result="";
				i=55;
				break;
			case 55:
				MigrateUtil.ATTR_KEY_TYPE = s;
				result="";
				i=-1;
				break;
			default:
				temp[index]=s; index=1; result="";; i=0; break;
			}
		}
	}
}
