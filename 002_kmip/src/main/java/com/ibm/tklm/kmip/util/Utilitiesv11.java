package com.ibm.tklm.kmip.util;

import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The KMIP 1.1 Utilities class. It's responsible for
 * performing I/O to read a properties file. It also
 * contains static members that return I/O values, if
 * initialized, to Decode and Encoder components of KMIP.
 * 
 * The input I/O properties file parallels the enumeration
 * values and hexadecimal values that need to be formatted
 * out to File to TTLV.
 */
public class Utilitiesv11 extends Utilities {

	/**
	 * Log4j initialization
	 */
	private static Logger logger = Logger.getLogger(Utilities.class.getName());

	/**
	 * Generic Initialization called from Utilitiesv12
	 */
	public void init() throws IOException {
		this.init(null);
	}

	/**
	 * This routine initializes the KMIP 1.1 maps with values read from
	 * a file.
	 * 
	 * @throws IOException
	 */
	protected void init(Properties inprops) throws IOException {
		// When already initialised, the properties files are not read again, but the shared
		// instance below is still reset.
		if (!initted) {
			Properties props = new Properties();
			// getClass() resolves the resource against the runtime class, so a Utilitiesv12
			// instance also finds this file here.
			InputStream is = getClass().getResourceAsStream("tagsenums_v11.properties");
			try {
				props.load(is);
			} finally {
				if (is != null) {
					is.close();
				}
			}
			if (inprops != null) {
				// putAll runs after the file is loaded, so on a duplicate key the caller's value
				// replaces the file's value.
				props.putAll(inprops);
			}
			super.init(props);
			
		}
		// This replaces the static shared instance with a plain Utilities instance every time init
		// runs.
		utilities = new Utilities(); 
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
		Utilitiesv11 utilities = new Utilitiesv11();
		// If there's a problem initializing the Utilities class, we'll have to let the
		// caller know
		try {
			utilities.init();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("Error initializing Utilitiesv11 class", e);
			// If loading fails, the caller gets null rather than an exception.
			return null;
		}
		// This must follow init(), which sets the shared instance to a plain Utilities; here the
		// v1.1 instance takes its place before the lookup.
		Utilities.utilities = utilities;
		return Utilities.getEnumerationAsString(enumTag, value);
	}
	
	/**
	 * Static function to get a tag as a string.
	 * It runs parallel to getEnumerationAsString().
	 */	
	public static String getTagAsString(int tag) {
		Utilitiesv11 utilities = new Utilitiesv11();
		// If there's a problem initializing the Utilities class, we'll have to let the
		// caller know
		try {
			utilities.init();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("Error initializing Utilitiesv11 class", e);
			return null;
		}
		Utilities.utilities = utilities;
		return Utilities.getTagAsString(tag);
	}
	
}
