/*
 * Keeps the set of components with tracing on and checks every trace call against it before
 * anything goes to log4j. init and refresh build a new set from the configuration and swap it into
 * the volatile field in one assignment, so a caller of isOn sees either the old set or the new
 * one, never a half-built set. The entry, exit and trace overloads that take a component check
 * isOn before building their message text, so that work is only done when the component is on;
 * then they hand off to write.
 */
package com.ibm.tklm.common.debug;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.util.TKLMUtil;

/**
 * The server's trace. Tracing is on for the components listed in the configuration key
 * Debug.components ("all" turns on every component, "none" or no value none of them); trace lines
 * go to log4j, on the logger of the class that traces, at debug level.
 */
public class KMSDebug {

	public static final String DEBUG_COMPONENTS = "Debug.components";

	private static final String ALL = "all";

	private static final String NONE = "none";

	private static KMSDebug instance = null;

	/**
	 * The set is never changed after it is assigned, only replaced, which is why reads need no
	 * lock.
	 */
	private volatile Set<String> components = new HashSet<String>();

	private KMSDebug() {
	}

	public static synchronized KMSDebug getInstance() {
		if (instance == null) {
			instance = new KMSDebug();
		}
		return instance;
	}

	/**
	 * The trace set up from the server's configuration file.
	 */
	public static KMSDebug getDebug() {
		return TKLMUtil.getDebug();
	}

	public void init(Config config) {
		Set<String> on = new HashSet<String>();
		try {
			// A null config or a missing key leaves the set empty, which turns all tracing off.
			Object value = config == null ? null : config.get(DEBUG_COMPONENTS);
			if (value != null) {
				for (String comp : value.toString().split(",")) {
					// "none" entries are dropped, not treated as a reset, so "none, server" still
					// turns on server and "all, none" gives {all}.
					if (comp.trim().length() > 0 && !comp.trim().equals(NONE))
						on.add(comp.trim());
				}
			}
		} catch (Exception e) {
			// A failing read is only logged; the set built so far, usually empty, is still
			// installed below.
			Logger.getLogger(KMSDebug.class.getName()).warn(e.getMessage(), e);
		}
		components = on;
	}

	public void refresh(Config config) {
		init(config);
	}

	public boolean isOn(String component) {
		// Reads the volatile field once so both checks test the same set.
		Set<String> on = components;
		return on.contains(ALL) || on.contains(component);
	}

	public void entry(String component, String className, String method) {
		entry(component, className, method, null);
	}

	public void entry(String component, String className, String method, Object[] args) {
		if (isOn(component))
			write(className, component, method, "ENTRY" + (args == null ? "" : " " + arrayString(args)), null);
	}

	public void exit(String component, String className, String method) {
		if (isOn(component))
			write(className, component, method, "EXIT", null);
	}

	public void exit(String component, String className, String method, Object result) {
		if (isOn(component))
			write(className, component, method, "EXIT " + result, null);
	}

	public void trace(String component, String className, String method, String msg) {
		if (isOn(component))
			write(className, component, method, msg, null);
	}

	public void trace(String component, String className, String method, byte[] data) {
		if (isOn(component))
			write(className, component, method, data == null ? "null" : TKLMUtil.byteArrayToHexString(data), null);
	}

	public void trace(String component, String className, String method, Throwable t) {
		if (isOn(component))
			write(className, component, method, String.valueOf(t), t);
	}

	public void trace(String component, String className, String method, String msg, Object[] args) {
		if (isOn(component))
			write(className, component, method, msg + " " + arrayString(args), null);
	}

	public void trace(String component, String className, String method, String msg, Throwable t) {
		if (isOn(component))
			write(className, component, method, msg, t);
	}

	/**
	 * Traces an exception when tracing is on for any component.
	 */
	public void trace(Throwable t) {
		// Checks for an empty set instead of a component, so any listed component, even an
		// unrelated one, lets this through under the label "all".
		if (!components.isEmpty())
			write(KMSDebug.class.getName(), ALL, "", String.valueOf(t), t);
	}

	private void write(String className, String component, String method, String msg, Throwable t) {
		// A null className falls back to this class's logger; a null t logs no stack trace.
		Logger logger = Logger.getLogger(className == null ? KMSDebug.class.getName() : className);
		logger.debug("[" + component + "] " + method + ": " + msg, t);
	}

	/**
	 * Joins the elements with ", " inside brackets: {"a", 1} gives "[a, 1]", and a null array
	 * gives "null".
	 */
	private static String arrayString(Object[] args) {
		if (args == null)
			return "null";
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(args[i]);
		}
		return sb.append(']').toString();
	}
}
