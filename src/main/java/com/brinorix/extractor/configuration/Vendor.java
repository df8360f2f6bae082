/*
 * Describes one database vendor: its driver class, the field names its identification rows carry,
 * the platforms it serves, and the parameters, queries and type definitions declared for it. The
 * constructor parses the field and platform strings and then checks the fields, logging errors
 * rather than failing. Type definitions and validation queries are only collected here.
 * registerPlatform hands them to each platform whose name is in the vendor's list and then adds
 * the vendor to that platform, so every addType and addValidationQuery call must come before
 * registerPlatform for it to reach that platform.
 */
package com.brinorix.extractor.configuration;

import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;
import com.brinorix.util.WeakBoolean;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Vendor {
	private static final String PLATFORMTYPE = "platform.type";
	private static final String RESERVEDPREFIX = "reserved.";

	private Logger out;

	private String name;
	private String driverClassName;

	private String[] fieldNames;
	private int platformFieldIndex;
	private List<String> platforms;
	private WeakBoolean isDefaultMandatory;

	private List<Parameter> parameters;
	private List<String> identificationQueries;
	private Map<String, String> validationQueries;
	private List<TypeDefinition> typeDefinitions;

	public Vendor(Logger out, String name, String driverClassName, String fieldNames, String platforms,
			WeakBoolean isDefaultMandatory) {
		this.out = out;
		this.name = name;
		this.driverClassName = driverClassName;
		this.fieldNames = StringHelper.getStringArray(fieldNames);
		// Stays -1 when no field is named platform.type; getPlatformFieldIndex then returns -1.
		this.platformFieldIndex = -1;
		this.platforms = new LinkedList<>();
		this.platforms.addAll(StringHelper.getStringList(platforms));
		this.isDefaultMandatory = isDefaultMandatory;

		parameters = new LinkedList<>();
		identificationQueries = new LinkedList<>();
		validationQueries = new HashMap<>();
		typeDefinitions = new LinkedList<>();

		initializeFields();
	}

	private void initializeFields() {
		for (int fieldIndex = 0; fieldIndex < fieldNames.length; fieldIndex++) {
			String fieldName = fieldNames[fieldIndex];

			// A field that clashes with a built-in option is renamed in place with the reserved.
			// prefix, so getFieldNames and dump show the renamed form, and the clash is logged.
			if (OptionHelper.isBuiltInOption(fieldName)) {
				fieldNames[fieldIndex] = RESERVEDPREFIX + fieldName;
				out.print("DB_CONFIG_VENDOR_CREATE_OPTION_ERROR", "OPTION", fieldName, "FIELD", fieldNames[fieldIndex]);
			}

			else if (PLATFORMTYPE.equals(fieldName)) {
				// If platform.type appears more than once, the loop keeps the last index.
				platformFieldIndex = fieldIndex;
			}
		}

		// A missing platform field or an empty platform list is only logged; the vendor is still
		// built.
		if (platformFieldIndex == -1) {
			out.print("DB_CONFIG_VENDOR_SPECIAL_FIELD_NOT_FOUND_ERROR", "FIELD", PLATFORMTYPE, "VENDOR", name);
		}

		if (platforms.size() == 0) {
			out.print("DB_CONFIG_VENDOR_NO_PLATFORMS_ERROR", "VENDOR", name);
		}
	}

	public void addIdentificationQuery(String identificationQuery) {
		identificationQueries.add(identificationQuery);
	}

	public void addValidationQuery(String sql, String parameterName) {
		// Keyed by SQL text, so adding the same query twice keeps only the last parameter name.
		validationQueries.put(sql, parameterName);
	}

	public void addParameter(String name, String defaultValue, String description) {
		parameters.add(new Parameter(name, defaultValue, description));
	}

	public void addType(String name, String description, InjectionMode injectionMode, boolean isExportable,
			String fieldNames, String identifierFields, String cumulativeFields, String injectionField,
			String injectionParentField, String sourceField, String identificationGroupId, String nameCategoryName, String namePropertyName,
			String loopParameter, String sqlQuery, String noLoopSqlQuery, String source, boolean isSourceCodeExpandable,
			WeakBoolean isMandatory) {
		typeDefinitions.add(new TypeDefinition(name, description, injectionMode, isExportable, fieldNames,
				identifierFields, cumulativeFields, injectionField, injectionParentField, sourceField, identificationGroupId,
				nameCategoryName, namePropertyName, loopParameter, sqlQuery, noLoopSqlQuery, source, isSourceCodeExpandable,
				isMandatory.defaultValue(isDefaultMandatory)));
	}

	/**
	 * Platforms not named in the vendor's list are ignored entirely, with nothing added to either
	 * side.
	 */
	public void registerPlatform(Platform platform) {		
		if (!platforms.contains(platform.getName())) {
			return;
		}

		for (TypeDefinition type : typeDefinitions) {
			type.addType(platform, isDefaultMandatory);
		}

		for (Map.Entry<String, String> validationQuery : validationQueries.entrySet()) {
			platform.addValidationQuery(validationQuery.getKey(), validationQuery.getValue());
		}

		platform.addVendor(this);
	}

	public String getName() {
		return name;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public String[] getFieldNames() {
		// Returns a copy so callers cannot rename the vendor's fields.
		return fieldNames.clone();
	}

	public Iterable<Parameter> getDeclaredParameters() {
		return parameters;
	}

	public int getPlatformFieldIndex() {
		return platformFieldIndex;
	}

	public Iterable<String> getSqlIdentificationQueries() {
		return identificationQueries;
	}

	public String getPlatformName(int platformFieldValue) {
		// The value is 1-based: with platforms A and B, 1 gives A, 2 gives B, and 0 or 3 give
		// null.
		if ((platformFieldValue < 1) || (platformFieldValue > platforms.size())) {
			return null;
		}

		return platforms.get(platformFieldValue - 1);
	}

	public void dump() {
		out.print("DB_CONFIG_VENDOR_DUMP", "VENDOR", name, "DRIVER", getDriverClassName());

		out.print("DB_CONFIG_VENDOR_DUMP_FIELDS");
		for (String field : getFieldNames()) {
			out.print("DB_CONFIG_VENDOR_DUMP_FIELD", "FIELD", field);
		}

		out.print("DB_CONFIG_VENDOR_DUMP_FIELD_INDEX", "INDEX", getPlatformFieldIndex());
	}
}
