package com.brinorix.extractor.configuration;

import com.brinorix.util.WeakBoolean;

/**
 * Type definition.
 * 
 *         Class copying type configuration data.
 * 
 */
public class TypeDefinition {

	/**
	 * Name.
	 */
	private String name;

	/**
	 * Description.
	 */
	private String description;

	/**
	 * Field names.
	 */
	private String fieldNames;

	/**
	 * Identifier fields.
	 */
	private String identifierFields;

	/**
	 * Property inclusion in parent.
	 */
	private InjectionMode injectionMode;

	/**
	 * Cumulative fields.
	 */
	private String cumulativeFields;

	/**
	 * Is the type exportable.
	 */
	private boolean isExportable;

	/**
	 * Source expandable.
	 */
	private boolean isSourceCodeExpandable;

	/**
	 * Injection field
	 */
	private String injectionField;

	/**
	 * Injection parent field
	 */
	private String injectionParentField;

	/**
	 * Source field
	 */
	private String sourceField;

	/**
	 * Group of reference type
	 */
	private String identificationGroupId;

	/**
	 * Category of name
	 */
	private String nameCategoryName;

	/**
	 * Name of name
	 */
	private String namePropertyName;

	/**
	 * Parameter loop
	 */
	private String loopParameter;

	/**
	 * SQL query
	 */
	private String sqlQuery;

	/**
	 * noLoopSQL query
	 */
	private String noLoopSqlQuery;

	/**
	 * source
	 */
	private String source;

	/**
	 * Is the type mandatory
	 */
	private WeakBoolean isMandatory;

	/**
	 * Constructor.
	 * 
	 * @param name                   The name of the type.
	 * @param description            The description of the type.
	 * @param injectionMode          The injection mode to inject parent property.
	 * @param isExportable           Is the type exportable.
	 * @param fieldNames             The names of the fields to be processed.
	 * @param identifierFields       The identifier fields (to match request result
	 *                               with object configuration).
	 * @param cumulativeFields       The cumulative fields or empty string.
	 * @param injectionField         The field from the injection group to be used for
	 *                               injection.
	 * @param injectionParentField   The field from the injection group to be used for
	 *                               injection of parent.
	 * @param sourceField            The field to be used for symbol source.
	 * @param identificationGroupId  What identify the instances of the type.
	 * @param nameCategoryName       The name of the name category.
	 * @param namePropertyName       The name of the name property.
	 * @param loopParameter          The parameter on which the query needs to be
	 *                               looping.
	 * @param sqlQuery               The SQL query used to retrieve the type values.
	 * @param noLoopSqlQuery         The SQL query used to retrieve the type values when the loop has nothing.
	 * @param source                 The expression determining the source.
	 * @param isSourceCodeExpandable Can the source code be expanded.
	 * @param isMandatory            Is the type mandatory.
	 * 
	 */
	public TypeDefinition(String name, String description, InjectionMode injectionMode, boolean isExportable, String fieldNames,
						  String identifierFields, String cumulativeFields, String injectionField, String injectionParentField, String sourceField, String identificationGroupId, String nameCategoryName, String namePropertyName, String loopParameter, String sqlQuery,
						  String noLoopSqlQuery, String source, boolean isSourceCodeExpandable, WeakBoolean isMandatory) {

		// Values are stored exactly as given, with no parsing or checking here. addType passes the
		// same stored values on every call, so one definition can be added to several platforms.
		this.name = name;
		this.description = description;
		this.injectionMode = injectionMode;
		this.isExportable = isExportable;
		// The field list is kept as one unsplit string.
		this.fieldNames = fieldNames;
		this.identifierFields = identifierFields;
		// An empty string stands for no cumulative field.
		this.cumulativeFields = cumulativeFields;
		this.injectionField = injectionField;
		this.injectionParentField = injectionParentField;
		this.sourceField = sourceField;
		this.identificationGroupId = identificationGroupId;
		this.nameCategoryName = nameCategoryName;
		this.namePropertyName = namePropertyName;
		// The loop setting is kept as raw text, including any "(group)" part.
		this.loopParameter = loopParameter;
		this.sqlQuery = sqlQuery;
		this.noLoopSqlQuery = noLoopSqlQuery;
		this.source = source;
		this.isSourceCodeExpandable = isSourceCodeExpandable;
		// This flag stays a WeakBoolean, unlike the two plain boolean flags. It goes to the
		// platform unchanged, next to the vendor's default given to addType.
		this.isMandatory = isMandatory;

	}

	/**
	 * Creates the type and adds it to the provided platform.
	 * 
	 * @param platform The platform for which to create the type.
	 * @param isDefaultMandatory The vendor's default mandatory flag, passed on to the platform.
	 */
	public void addType(Platform platform, WeakBoolean isDefaultMandatory) {

		// Add a type to the platform.
		platform.addType(true, this.name, this.description, this.injectionMode, this.isExportable, this.fieldNames, this.identifierFields, this.cumulativeFields, this.injectionField,
				this.injectionParentField, this.sourceField, this.identificationGroupId, this.nameCategoryName, this.namePropertyName, this.loopParameter, this.sqlQuery, this.noLoopSqlQuery,
				this.source, this.isSourceCodeExpandable, this.isMandatory, isDefaultMandatory);

	}

}
