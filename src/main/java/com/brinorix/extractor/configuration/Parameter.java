package com.brinorix.extractor.configuration;

/**
 * A database parameter declared by a vendor or a platform, offered as a sub-option of -parameters.
 */
public class Parameter {
	private String name;
	private String defaultValue;
	private String description;

	public Parameter(String name, String defaultValue, String description) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @return the prompt shown for the parameter
	 */
	public String getDescription() {
		return description;
	}
}
