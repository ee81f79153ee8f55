package com.ibm.tklm.kmip.util;

import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The KMIP 1.2 Utilities class. It's responsible for
 * performing I/O to read a properties file. It also
 * contains static members that return I/O values, if
 * initialized, to Decode and Encoder components of KMIP.
 * 
 * The input I/O properties file parallels the enumeration
 * values and hexadecimal values that need to be formatted
 * out to File to TTLV.
 */
public class Utilitiesv12 extends Utilitiesv11 {

	/**
	 * Log4j initialization
	 */
	private static Logger logger = Logger.getLogger(Utilitiesv12.class.getName());
	
	/**
	 * Initialize Object Utilities from resource properties file.
	 * 
	 * @throws IOException
	 */
	public void init() throws IOException {
		// The v1.1 setup runs first. The v1.2 entries are then passed to init(Properties), where,
		// when its load branch runs, they are merged last, so on a shared key the v1.2 value wins.
		super.init();
		Properties props = new Properties();
		InputStream is = getClass().getResourceAsStream("tagsenums_v12.properties");
		try {
			props.load(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		super.init(props);
	}

	public static String formatKMIPDataTypeObjectOutput(KMIPDataTypeObject object, int format) {
		return Utilities.formatKMIPDataTypeObjectOutput(object, format);
	}

	/**
	 * Static function to get an enumeration as a string.
	 * It runs parallel to getTagAsString().
	 */
	public static String getEnumerationAsString(int enumTag, int value) {
		// A new instance is built and initialised on every call.
		Utilitiesv12 utilities = new Utilitiesv12();
		// If there's a problem initializing the Utilities class, we'll have to let the
		// caller know
		try {
			utilities.init();
		} catch (IOException e) {
			logger.error("Error initializing Utilitiesv12 class", e);
			// If loading fails, the caller gets null rather than an exception.
			return null;
		}
		// init() leaves a plain Utilities as the shared instance, so this assignment must come
		// after init() for the lookup to use the v1.2 instance.
		Utilities.utilities = utilities;
		return Utilities.getEnumerationAsString(enumTag, value);
	}

	/**
	 * Static function to get a tag as a string.
	 * It runs parallel to getEnumerationAsString().
	 */	
	public static String getTagAsString(int tag) {
		Utilitiesv12 utilities = new Utilitiesv12();
		// If there's a problem initializing the Utilities class, we'll have to let the
		// caller know
		try {
			utilities.init();
		} catch (IOException e) {
			logger.error("Error initializing Utilitiesv12 class", e);
			return null;
		}
		Utilities.utilities = utilities;
		return Utilities.getTagAsString(tag);
	}

}
