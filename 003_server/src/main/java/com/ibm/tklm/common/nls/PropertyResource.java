package com.ibm.tklm.common.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages from a resource bundle. A missing bundle or key gives the key back.
 */
public class PropertyResource {

	private final String bundleName;

	private Locale locale;

	private ResourceBundle bundle;

	public PropertyResource(String bundleName) {
		this(Locale.getDefault(), bundleName);
	}

	public PropertyResource(Locale locale, String bundleName) {
		this.bundleName = bundleName;
		setLocale(locale);
	}

	public void setLocale(Locale locale) {
		this.locale = locale != null ? locale : Locale.getDefault();
		try {
			bundle = ResourceBundle.getBundle(bundleName, this.locale);
		} catch (MissingResourceException e) {
			bundle = null;
		} catch (NullPointerException e) {
			bundle = null;
		}
	}

	public String getString(String key) {
		String value = lookup(key);
		return value != null ? value : key;
	}

	/**
	 * The message of the key with its arguments put in; a missing key is given back as it is.
	 */
	public String getFormattedString(String key, Object[] args) {
		String value = lookup(key);
		if (value == null)
			return key;
		MessageFormat format = new MessageFormat(value, locale);
		return format.format(args);
	}

	public String getOemString(String key) {
		return getString(key);
	}

	private String lookup(String key) {
		if (bundle == null || key == null)
			return null;
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
