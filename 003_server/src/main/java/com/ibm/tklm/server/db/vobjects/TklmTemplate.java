package com.ibm.tklm.server.db.vobjects;

/**
 * A template as the data store holds it: name, type, application and the XML text.
 */
public class TklmTemplate {
	private final String templateName;
	private final String templateType;
	private final String applicationName;
	private final String template;

	public TklmTemplate(String templateName, String templateType, String applicationName, String template) {
		this.templateName = templateName;
		this.templateType = templateType;
		this.applicationName = applicationName;
		this.template = template;
	}

	public String getTemplateName() {
		return templateName;
	}

	/** 1 certificate, 2 user interface, 3 key template. */
	public String getTemplateType() {
		return templateType;
	}

	public String getApplicationName() {
		return applicationName;
	}

	/** The XML text. */
	public String getTemplate() {
		return template;
	}
}
