package com.ibm.tklm.kmip.util;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

/**
 * The settings of the KMIP servlet: the JVM's system properties, overridden by the web
 * application's context parameters, overridden by the servlet's init parameters.
 */
public class SystemProperties {

	private static ContextProperties properties = new ContextProperties();

	public static void init(HttpServlet servlet) {
		ContextProperties props = new ContextProperties();
		props.putAll(System.getProperties());
		ServletContext context = servlet.getServletContext();
		for (Enumeration<String> e = context.getInitParameterNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			props.setProperty(name, context.getInitParameter(name));
		}
		ServletConfig config = servlet.getServletConfig();
		for (Enumeration<String> e = config.getInitParameterNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			props.setProperty(name, config.getInitParameter(name));
		}
		properties = props;
	}

	public static ContextProperties getProperties() {
		return properties;
	}
}
