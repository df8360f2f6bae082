/*
 * Receives a configuration as ConfigurationReader parses it: init first, then one call per element
 * in document order, with startVendor and startPlatform before the calls for the elements inside
 * them, endVendor and endPlatform after those calls, and done only when the whole document was
 * parsed.
 */
package com.brinorix.extractor.configuration;

import com.brinorix.util.WeakBoolean;

/**
 * The callbacks of the ConfigurationReader, one per element of the XML configuration, in document
 * order.
 */
public interface IConfigurationInterpreter {
	public void init();

	public void setVersion(String version);

	public void addDecoder(String name, String className);

	public void startVendor(String name, String driverClassName, String fieldNames, String platforms,
			WeakBoolean isDefaultMandatory);

	public void addIdentificationQuery(String sql);

	public void addInitializationStatement(String sql);

	public void addPostStepQuery(String sql);

	public void addValidationQuery(String sql, String parameterName);

	public void addParameter(String name, String defaultValue, String description);

	public void endVendor();

	public void startPlatform(String name, String description, String driverClassName,
			String compatiblePlatformNames, WeakBoolean isDefaultMandatory);

	/**
	 * Called at the end tag of a type, with the trimmed texts of its query, noLoopQuery and source
	 * children, each null when absent or blank.
	 */
	public void addType(String name, String description, InjectionMode injectionMode, boolean isExportable,
			String fieldNames, String identifierFields, String cumulativeFields, String injectionField,
			String injectionParentField, String sourceField, String identificationGroupId, String nameCategoryName,
			String namePropertyName, String loopParameter, String sqlQuery, String noLoopSqlQuery, String source,
			boolean isSourceCodeExpandable, WeakBoolean isMandatory);

	public void endPlatform();

	public void done();
}
