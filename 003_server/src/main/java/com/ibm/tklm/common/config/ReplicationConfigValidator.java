package com.ibm.tklm.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.util.TKLMUtil;

/**
 * Checks the replication configuration file (REPLICATION_CONFIG_FILE in the configuration folder)
 * before replication starts.
 */
public class ReplicationConfigValidator {

	private static final String CLASS_NAME = ReplicationConfigValidator.class.getName();

	public ReplicationConfigValidator() {
	}

	/**
	 * The file's values are valid when the file reads as properties, holds at least one entry
	 * and no entry is empty.
	 */
	public boolean validateConfigFileValues() {
		KMSDebug debug = KMSDebug.getInstance();
		String file = TKLMUtil.getConfigLocation() + TKLMUtil.REPLICATION_CONFIG_FILE;
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(new File(file));
			props.load(in);
		} catch (IOException e) {
			debug.trace("replication", CLASS_NAME, "validateConfigFileValues()", e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		if (props.isEmpty()) {
			debug.trace("replication", CLASS_NAME, "validateConfigFileValues()", "No values in " + file);
			return false;
		}
		for (String key : props.stringPropertyNames()) {
			if (props.getProperty(key).trim().length() == 0) {
				debug.trace("replication", CLASS_NAME, "validateConfigFileValues()", "No value for " + key);
				return false;
			}
		}
		return true;
	}
}
