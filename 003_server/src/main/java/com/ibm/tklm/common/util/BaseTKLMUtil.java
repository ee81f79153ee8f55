package com.ibm.tklm.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

/**
 * The server's folder, its configuration file, and the trace and audit set up from it. The folder
 * is the system property tklm.root, by default the folder tklm under the working directory; the
 * configuration file is config.properties in it, made from the default one on first use.
 */
public class BaseTKLMUtil {

	public static final String ROOT_PROPERTY = "tklm.root";

	public static final String LINE_SEP = System.getProperty("line.separator");

	/** The server's folder, ending with a file separator. */
	public static final String TKLM_ROOT = new File(System.getProperty(ROOT_PROPERTY, "tklm")).getAbsolutePath()
			+ File.separator;

	public static final String CONFIG_FILE = "config.properties";

	public static final String REPLICATION_CONFIG_FILE = "replication.properties";

	private static final String CLASS_NAME = BaseTKLMUtil.class.getName();

	private static boolean configReady = false;

	private static boolean debugReady = false;

	private static boolean auditReady = false;

	protected BaseTKLMUtil() {
	}

	/**
	 * The folder of the configuration files, ending with a file separator.
	 */
	public static String getConfigLocation() {
		return TKLM_ROOT;
	}

	/**
	 * The configuration file; when it does not exist yet, it is made from the default one.
	 */
	public static synchronized String getConfigFile() {
		File file = new File(TKLM_ROOT + CONFIG_FILE);
		if (!file.exists()) {
			InputStream in = BaseTKLMUtil.class.getResourceAsStream(CONFIG_FILE);
			OutputStream out = null;
			try {
				file.getParentFile().mkdirs();
				if (in != null) {
					out = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					for (int n = in.read(buf); n > 0; n = in.read(buf))
						out.write(buf, 0, n);
				}
			} catch (IOException e) {
				KMSDebug.getInstance().trace("server", CLASS_NAME, "getConfigFile()", e);
				close(out);
				file.delete();
			} finally {
				close(in);
				close(out);
			}
		}
		return file.getPath();
	}

	/**
	 * The server's configuration, read from the configuration file on first use.
	 */
	public static synchronized Config getConfig() throws KLMException {
		Config config = Config.getInstance(CONFIG_FILE);
		if (!configReady) {
			config.init(getConfigFile());
			configReady = true;
		}
		return config;
	}

	/**
	 * The trace, set up from the server's configuration on first use.
	 */
	public static synchronized KMSDebug getDebug() {
		KMSDebug debug = KMSDebug.getInstance();
		if (!debugReady) {
			debugReady = true;
			try {
				debug.init(getConfig());
			} catch (KLMException e) {
				debug.trace(e);
			}
		}
		return debug;
	}

	/**
	 * The audit log, set up from the server's configuration on first use.
	 */
	public static synchronized Audit getAudit() {
		Audit audit = Audit.getInstance();
		if (!auditReady) {
			auditReady = true;
			try {
				audit.init(getConfig());
			} catch (KLMException e) {
				getDebug().trace("server", CLASS_NAME, "getAudit()", e);
			}
		}
		return audit;
	}

	/**
	 * Records a failed runtime event, with the exception's message when there is one.
	 */
	public static void writeAuditRuntimeFailEvent(Object source, String msg, Throwable e) {
		writeAuditRuntimeEvent(source, msg, e, false);
	}

	public static void writeAuditRuntimeSuccessEvent(Object source, String msg) {
		writeAuditRuntimeEvent(source, msg, null, true);
	}

	private static void writeAuditRuntimeEvent(Object source, String msg, Throwable e, boolean success) {
		Audit audit = getAudit();
		try {
			if (audit.isOn(Runtime_Event.TYPE, success ? Runtime_Event.SUCCESS : Runtime_Event.FAILURE)) {
				Runtime_Event event = new Runtime_Event(source, null, msg, success);
				if (e != null)
					event.setAuditMsg(e.toString());
				audit.record(event);
			}
		} catch (KLMException ke) {
			getDebug().trace("server", CLASS_NAME, "writeAuditRuntimeEvent()", ke);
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
