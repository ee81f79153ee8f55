package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUITemplate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The templates of the user interface's panels. Each is the resource <name>.properties beside
 * this class: one line per attribute, its default value.
 */
public class TemplateService {
	private static TemplateService instance = null;

	private TemplateService() {
	}

	public static synchronized TemplateService getInstance() {
		if (instance == null) {
			instance = new TemplateService();
		}
		return instance;
	}

	/** The KLMUITemplate of this name, or null when there is none. */
	public Object getTemplate(String name) throws KLMException {
		InputStream in = TemplateService.class.getResourceAsStream(name + ".properties");
		if (in == null) {
			return null;
		}
		Properties defaults = new Properties();
		try {
			defaults.load(in);
		} catch (IOException e) {
			throw new KLMException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		KLMUITemplate template = new KLMUITemplate();
		template.setName(name);
		for (String attribute : defaults.stringPropertyNames()) {
			KLMUITemplate.AttributeDefinition definition = new KLMUITemplate.AttributeDefinition();
			definition.setName(attribute);
			definition.setDefault(defaults.getProperty(attribute));
			template.setAttributeDefinition(definition);
		}
		return template;
	}
}
