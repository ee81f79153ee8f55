package com.ibm.tklm.kmip.util;

import java.util.Properties;

/**
 * The settings of the KMIP web application, read by SystemProperties.
 */
public class ContextProperties extends Properties {

	private static final long serialVersionUID = -1504626402624014727L;

	public String getStringProperty(String key) {
		return getProperty(key);
	}

	public String getStringProperty(String key, String defaultValue) {
		return getProperty(key, defaultValue);
	}
}
