package com.ibm.tklm.common.audit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

/**
 * The audit log. The configuration names the event types to record (Audit.event.types: a comma
 * separated list of types, or "all") and their outcomes (Audit.event.outcome: "success",
 * "failure" or both); records go to the file Audit.log.file, by default audit.log in the
 * configuration folder.
 */
public class Audit {

	public static final String EVENT_TYPES = "Audit.event.types";

	public static final String EVENT_OUTCOME = "Audit.event.outcome";

	public static final String LOG_FILE = "Audit.log.file";

	public static final String DEFAULT_LOG_FILE = "audit.log";

	private static final String ALL = "all";

	private static Audit instance = null;

	private Set<String> types = Collections.emptySet();

	private Set<String> outcomes = Collections.emptySet();

	private File logFile = null;

	private Audit() {
	}

	public static synchronized Audit getInstance() {
		if (instance == null) {
			instance = new Audit();
		}
		return instance;
	}

	public synchronized void init(Config config) throws KLMException {
		types = values(config.get(EVENT_TYPES));
		outcomes = values(config.get(EVENT_OUTCOME));
		Object file = config.get(LOG_FILE);
		logFile = new File(file != null ? file.toString() : TKLMUtil.getConfigLocation() + DEFAULT_LOG_FILE);
	}

	public void refresh(Config config) throws KLMException {
		init(config);
	}

	/**
	 * Stops recording until the next init.
	 */
	public synchronized void shutdown() {
		logFile = null;
	}

	/**
	 * Whether events of this type with this outcome are recorded.
	 */
	public synchronized boolean isOn(String type, String outcome) throws KLMException {
		if (logFile == null)
			return false;
		return (types.contains(ALL) || types.contains(type)) && outcomes.contains(outcome);
	}

	/**
	 * Appends the event to the audit log.
	 */
	public synchronized void record(AuditEvent event) throws KLMException {
		if (logFile == null)
			return;
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date()) + " " + event.toRecord()
				+ TKLMUtil.LINE_SEP;
		Writer out = null;
		try {
			if (logFile.getAbsoluteFile().getParentFile() != null)
				logFile.getAbsoluteFile().getParentFile().mkdirs();
			out = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
			out.write(line);
			out.close();
		} catch (IOException e) {
			throw new KLMException(e.toString(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static Set<String> values(Object value) {
		Set<String> set = new HashSet<String>();
		if (value != null) {
			for (String v : Arrays.asList(value.toString().split(","))) {
				if (v.trim().length() > 0)
					set.add(v.trim());
			}
		}
		return set;
	}
}
