package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

/**
 * The server's configuration file, entry by entry: each call reads the file as it stands, and a
 * changed entry is written to it at once; values are stored as text.
 */
public class ConfigService {
	private static final String CLASS_NAME = ConfigService.class.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();

	private static ConfigService instance = null;

	private ConfigService() {
	}

	public static synchronized ConfigService getInstance() {
		if (instance == null) {
			instance = new ConfigService();
		}
		return instance;
	}

	/** The value of the entry, or null when the configuration has none. */
	public Object getConfigEntry(String key) throws KLMException {
		Config config = TKLMUtil.getConfig();
		config.reload();
		return config.get(key);
	}

	public void updateConfigEntry(String key, Object value) throws KLMException {
		debug.trace("console", CLASS_NAME, "updateConfigEntry", key + "=" + value);
		Config config = TKLMUtil.getConfig();
		config.reload();
		config.add(key, value);
		config.write();
	}
}
