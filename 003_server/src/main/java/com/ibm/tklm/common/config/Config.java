package com.ibm.tklm.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.ibm.tklm.common.exception.KLMException;

/**
 * A configuration kept in a properties file: read by init and reload, changed by add and delete,
 * and written back by write. One instance per name.
 */
public class Config {

	private static final Map<String, Config> instances = new HashMap<String, Config>();

	private final Properties props = new Properties();

	private String file = null;

	private Config() {
	}

	public static synchronized Config getInstance(String name) {
		Config config = instances.get(name);
		if (config == null) {
			config = new Config();
			instances.put(name, config);
		}
		return config;
	}

	/**
	 * Reads the configuration from the file. A file that does not exist yet gives an empty
	 * configuration; write creates it.
	 */
	public synchronized void init(String file) throws KLMException {
		this.file = file;
		reload();
	}

	public synchronized void reload() throws KLMException {
		if (file == null)
			throw new KLMException("Config.noFile");
		Properties read = new Properties();
		File f = new File(file);
		if (f.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(f);
				read.load(in);
			} catch (IOException e) {
				throw new KLMException(e.toString(), e);
			} finally {
				close(in);
			}
		}
		props.clear();
		props.putAll(read);
	}

	/**
	 * The value of the key, or null when the configuration has none.
	 */
	public synchronized Object get(String key) throws KLMException {
		if (key == null)
			return null;
		return props.getProperty(key);
	}

	public synchronized void add(String key, Object value) throws KLMException {
		if (value == null)
			props.remove(key);
		else
			props.setProperty(key, value.toString());
	}

	public synchronized void delete(String key) throws KLMException {
		props.remove(key);
	}

	public synchronized void write() throws KLMException {
		if (file == null)
			throw new KLMException("Config.noFile");
		OutputStream out = null;
		try {
			File f = new File(file);
			if (f.getAbsoluteFile().getParentFile() != null)
				f.getAbsoluteFile().getParentFile().mkdirs();
			out = new FileOutputStream(f);
			props.store(out, null);
		} catch (IOException e) {
			throw new KLMException(e.toString(), e);
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
