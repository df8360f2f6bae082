package com.brinorix.extractor.configuration;

/**
 * How the instances of a type are injected into the import.
 */
public enum InjectionMode {
	/**
	 * Extracted but not imported.
	 */
	None,

	/**
	 * Imported as elements with their properties.
	 */
	Property
}
