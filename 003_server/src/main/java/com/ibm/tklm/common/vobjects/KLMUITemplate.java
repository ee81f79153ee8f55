package com.ibm.tklm.common.vobjects;

import java.util.HashMap;
import java.util.Map;

/**
 * A template for a panel of the user interface: per attribute, whether it is enabled and visible
 * and its default value.
 */
public class KLMUITemplate extends KLMTemplate {

	public static class AttributeDefinition {
		private String name;
		private Boolean isEnabled;
		private Boolean isVisible;
		private String defaultValue;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setIsEnabled(Boolean isEnabled) {
			this.isEnabled = isEnabled;
		}

		public void setIsVisible(Boolean isVisible) {
			this.isVisible = isVisible;
		}

		public String getDefault() {
			return defaultValue;
		}

		public void setDefault(String defaultValue) {
			this.defaultValue = defaultValue;
		}
	}

	private final Map<String, AttributeDefinition> definitions = new HashMap<String, AttributeDefinition>();

	public AttributeDefinition getAttributeDefinition(String name) {
		return definitions.get(name);
	}

	public void setAttributeDefinition(AttributeDefinition definition) {
		definitions.put(definition.getName(), definition);
	}

	/** The default value of the attribute, or null when the template does not define it. */
	public String getDefault(String name) {
		AttributeDefinition definition = definitions.get(name);
		return definition == null ? null : definition.getDefault();
	}
}
