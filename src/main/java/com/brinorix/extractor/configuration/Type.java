package com.brinorix.extractor.configuration;

import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Type configuration: builds the SQL queries from the type definition,
 * dispatches the fields of the query results to the type properties and
 * identifies other types thanks to their fields for identification.
 * 
 */
public class Type implements StringHelper.IStringParameters {

	/**
	 * Separator between a group id and the rest of an identifier. For example, group "grp" gives
	 * the prefix "grp.". It is used both for the type prefix and for the per-field property
	 * prefixes.
	 */
	private static final String PREFIX_DELIMITER = ".";

	/**
	 * Printer.
	 */
	private Logger out;

	/**
	 * Type's platform.
	 */
	private Platform platform;

	/**
	 * Type's name (just for information)
	 */
	private String name;

	/**
	 * Type's description (just for information)
	 */
	private String description;

	/**
	 * sql query
	 */
	private String sqlQuery;

	/**
	 * no loop sql query (used if nothing was found for the loop)
	 */
	private String noLoopSqlQuery;

	/**
	 * The name of the fields are identifiers (separated by comma); These fields
	 * allow the mapping between the object given by the _object_extraction of
	 * the type and it's definition from the worker query.
	 */
	private String identifierFields;

	/**
	 * The fields which contains numbers and should be cumulated. (separated by comma)
	 */
	private String cumulativeFields;

	/**
	 * The field used to inject the properties.
	 */
	private String injectionField;

	/**
	 * The field used to inject the properties in the parent.
	 */
	private String injectionParentField;

	/**
	 * The field used to propose the type source.
	 */
	private String sourceField;

	/**
	 * The parameter for which several identical queries should be sent to the DB.
	 */
	private String loopParameter;

	/**
	 * How to inject a type into the parent.
	 */
	private InjectionMode injectionMode;

	/**
	 * Is the type exportable.
	 */
	private boolean isExportable;

	/**
	 * Should the field be put in a new link to injection master.
	 */
	private boolean isInjectionDetached;

	/**
	 * Names of the fields appearing in the sqlQuery.
	 */
	private String[] fieldNames;

	/**
	 * Names of the property categories.
	 */
	private String[] categoryNames;

	/**
	 * Prefixes of the property identifiers.
	 */
	private String[] propertyPrefixes;

	/**
	 * Names of the properties.
	 */
	private String[] propertyNames;

	/**
	 * Field identification groups.
	 */
	private TypeGroup[] fieldIdentificationGroups;

	/**
	 * Which fields are identifiers.
	 */
	private boolean[] identifierFlags;

	/**
	 * Which fields are not to be converted into properties.
	 */
	private boolean[] detachedFlags;

	/**
	 * Which fields should be cached.
	 */
	private boolean[] cacheFlags;

	/**
	 * Which fields are to be cumulated.
	 */
	private boolean[] cumulativeFlags;

	/**
	 * SQL field indices of the fields to be put as properties.
	 */
	private int[] fieldIndices;

	/**
	 * SQL field indices of the same field as the index in the property array.
	 */
	private int[] propertyIndices;

	/**
	 * Special field decoders.
	 */
	private IDecoder[] fieldDecoders;

	/**
	 * If a loop parameter needs to be a defined set and not all values that exists for the
	 * parameter in the platform parameters, the set is contained in this table.
	 */
	private TypeGroup parameterIdentificationGroup;

	/**
	 * Potential value(s) for loop parameter.
	 */
	private List<String> parameterValues;

	/**
	 * Prefix for the instances of the current type.
	 */
	private String prefix;

	/**
	 * Name of parameter applicable to this type.
	 */
	private String loopParameterName;

	/**
	 * Loop parameter current value.
	 */
	private String loopParameterValue;

	/**
	 * How to determine the source for the type instances.
	 */
	private String source;

	/**
	 * Is the current query a query to initialize the query?
	 */
	private boolean initializingSQLQuery;

	/**
	 * For source resolution, list of the concerned source groups.
	 */
	private Set<String> parameterSourceGroupIds;

	/**
	 * Group in which the type is loaded.
	 */
	private TypeGroup identificationGroup;

	/**
	 * Source group of the type.
	 */
	private TypeGroup sourceGroup;
	
	/**
	 * Category for the name field.
	 */
	private String nameCategoryName;

	/**
	 * Property for the name field.
	 */
	private String namePropertyName;

	/**
	 * Index of property that overrides source code.
	 */
	private int masterSourcePropertyIndex;

	/**
	 * Index of the injection field (or -1 if none).
	 */
	private int injectionFieldIndex;

	/**
	 * Index of the injection parent field (or -1 if none).
	 */
	private int injectionParentFieldIndex;

	/**
	 * Index of the source field (or -1 if none).
	 */
	private int sourceFieldIndex;

	/**
	 * Number of cumulative fields.
	 */
	private int cumulativeFieldsNb;

	/**
	 * Is this type used for injection (detached type).
	 */
	private boolean isInjectionMaster;

	/**
	 * Can the source code be expanded.
	 */
	private boolean isSourceCodeExpandable;


	/**
	 * Is the type mandatory.
	 */
	private boolean isMandatory;

	/**
	 * Constructor.
	 * 
	 * @param out                       Printer.
	 * @param platform                  Type's platform.
	 * @param typeName                  Type's name (just for information)
	 * @param typeDescription           Type's description (just for information)
	 * @param injectionModeTxt          Type's injection mode.
	 * @param isExportableTxt           Is the type exportable?
	 * @param fieldNamesTxt             The names of the fields (separated by comma).
	 * @param identifierFieldsTxt       The name of the fields which are identifiers
	 *                                  (separated by comma); These fields allow the
	 *                                  mapping between the object given by the
	 *                                  _object_extraction of the type and it's
	 *                                  definition from the worker query.
	 * @param cumulativeFieldsTxt       The fields which contains numbers and should be
	 *                                  cumulated. (separated by comma)
	 * @param injectionFieldTxt         The name of the field used to inject the
	 *                                  properties.
	 * @param injectionParentFieldTxt   The name of the field used to inject the
	 *                                  properties in the parent.
	 * @param sourceFieldTxt            The name of the field used to compute the source
	 *                                  value.
	 * @param identificationGroupIdTxt  The identification group of the type.
	 * @param nameCategoryNameTxt       Category for the name field.
	 * @param namePropertyNameTxt       Property for the name field.
	 * @param loopParametersTxt         The loop parameter.
	 * @param sqlQueryTxt               The SQL query template.
	 * @param noLoopSqlQueryTxt         The SQL query used if nothing was found for the loop.
	 * @param sourceTxt                 The expression returning the type to be used as
	 *                                  the source of the element.
	 * @param isSourceCodeExpandableTxt Can the source code be expanded
	 * @param isMandatoryTxt            Is the type mandatory
	 */
	public Type(Logger out, Platform platform, String typeName, String typeDescription, InjectionMode injectionModeTxt, boolean isExportableTxt, String fieldNamesTxt,
				String identifierFieldsTxt, String cumulativeFieldsTxt, String injectionFieldTxt, String injectionParentFieldTxt, String sourceFieldTxt, String identificationGroupIdTxt, String nameCategoryNameTxt, String namePropertyNameTxt, String loopParametersTxt,
				String sqlQueryTxt, String noLoopSqlQueryTxt, String sourceTxt, boolean isSourceCodeExpandableTxt, boolean isMandatoryTxt) {

		// The constructor only stores the raw configuration text. Parsing waits for created() and
		// initialize(), so the index fields below stay at -1 until then.
		this.out = out;
		this.platform = platform;
		this.name = typeName;
		this.description = typeDescription;
		// The list is split once here. initializeFields later rewrites the entries in place, so
		// after created() they hold cleaned names (no "+", decoder or "(group)" parts) rather than
		// the text given.
		this.fieldNames = StringHelper.getStringArray(fieldNamesTxt);
		// For example, group id "obj" gives the prefix "obj.".
		this.prefix = identificationGroupIdTxt + PREFIX_DELIMITER;
		this.source = sourceTxt;
		this.sqlQuery = sqlQueryTxt;
		this.noLoopSqlQuery = noLoopSqlQueryTxt;
		this.identifierFields = identifierFieldsTxt;
		this.cumulativeFields = cumulativeFieldsTxt;
		this.injectionField = injectionFieldTxt;
		this.injectionParentField = injectionParentFieldTxt;
		this.sourceField = sourceFieldTxt;
		this.loopParameter = loopParametersTxt;
		this.injectionMode = injectionModeTxt;
		this.isExportable = isExportableTxt;
		this.isInjectionDetached = false;
		this.nameCategoryName = nameCategoryNameTxt;
		this.namePropertyName = namePropertyNameTxt;
		this.masterSourcePropertyIndex = -1;
		this.injectionFieldIndex = -1;
		this.injectionParentFieldIndex = -1;
		this.sourceFieldIndex = -1;
		this.cumulativeFieldsNb = 0;
		this.isInjectionMaster = false;
		this.isSourceCodeExpandable = isSourceCodeExpandableTxt;
		this.isMandatory = isMandatoryTxt;
		this.initializingSQLQuery = false;
		this.parameterSourceGroupIds = null;

		// Get the group in which to place the type.
		this.identificationGroup = platform.getIdentificationGroup(identificationGroupIdTxt, true);
		// The type is registered before created() runs, so the group can hold it while its field
		// arrays are still null. created() must run before anything reads them. initialize() must
		// wait until every type exists, because initializeInjection walks the other types of a
		// group.
		this.identificationGroup.registerType(this);
		
		// Create the associated source group.
		this.sourceGroup = platform.getSourceGroup(typeName, true);
		// Source groups are looked up by type name, so identifyTypeRequiredTypes and
		// initializeInjection reach this group through the type's name.
		this.sourceGroup.registerType(this);

	}

	/**
	 * Event telling that the object is created.
	 */
	public void created() {

		// Initialize field related structures and variables.
		this.initializeFields();

	}

	/**
	 * Event telling that all types have been created.
	 */
	public void initialize() {

		// Initialize the decoders.
		this.initializeFieldDecoders();

		// Initialize the loop parameter related variables.
		this.initializeLoopParameter();

		// Initialize the SQL query related variables.
		this.initializeSQLQuery();

		// Initialize injection if applicable.
		this.initializeInjection();

		// Initialize source.
		this.initializeSource();

	}

	/**
	 * Initialize field related structures and variables.
	 */
	private void initializeFields() {

		// Get the number of fields.
		int fieldCount = this.fieldNames.length;

		// Allocate field related structures.
		this.categoryNames = new String[fieldCount];
		// Every per-field array has the length of fieldNames, even when some entries are skipped
		// later. The valid fields occupy the front positions.
		this.propertyPrefixes = new String[fieldCount];
		this.propertyNames = new String[fieldCount];
		this.fieldIdentificationGroups = new TypeGroup[fieldCount];
		this.identifierFlags = new boolean[fieldCount];
		this.detachedFlags = new boolean[fieldCount];
		this.cacheFlags = new boolean[fieldCount];
		this.cumulativeFlags = new boolean[fieldCount];
		this.fieldIndices = new int[fieldCount];
		this.propertyIndices = new int[fieldCount];
		this.fieldDecoders = new IDecoder[fieldCount];

		// Parse the identifier fields.
		List<String> identifiers = StringHelper.getStringList(this.identifierFields);

		// Parse the property lists.
		Map<String, List<Integer>> propertyToFieldIndices = new HashMap<String, List<Integer>>();
		// Cumulative names are compared with the cleaned field names, so they must be written
		// without "+", decoder or "(group)" decorations.
		List<String> cumulatives = StringHelper.getStringList(this.cumulativeFields);

		// Do some checks on the injection fields.
		if (null != this.injectionField) {

			// If field is detached...
			if (this.injectionField.charAt(0) == '+') {

				// Clean it up.
				this.injectionField = this.injectionField.substring(1);

				// Note that the injection field is detached.
				this.isInjectionDetached = true;

			}
			// Do some checks.
			if (-1 != this.injectionField.indexOf('(')) {

				// Display an error message.
				this.out.print("DB_CONFIG_TYPE_WRONG_INJECTION_FIELD_ERROR", "FIELD", this.injectionField, "TYPE", this.name);
			}
		}
		// Do some checks.
		if (null != this.injectionParentField) {

			// Do some checks.
			if (-1 != this.injectionParentField.indexOf('(')) {

				// Display an error message.
				this.out.print("DB_CONFIG_TYPE_WRONG_INJECTION_PARENT_FIELD_ERROR", "FIELD", this.injectionParentField, "TYPE", this.name);

			}
		}
		// Verify the injection fields.
		if ((null != this.injectionField) && (null != this.injectionParentField)) {

			// Display an error message.
			this.out.print("DB_CONFIG_TYPE_WRONG_INJECTION_FIELDS_INCONSISTENCY_ERROR", "FIELD", this.injectionField, "PARENT_FIELD", this.injectionParentField, "TYPE", this.name);

		}

		// Loop on each field. Initialize variables.
		// Valid fields are stored compacted at the front of the arrays.
		String fieldName;
		// identifierIndex counts the identifiers matched so far, in order. normalFieldIndex is the
		// next slot in fieldIndices for a non-detached field. fieldIndex is the compacted write
		// position.
		int identifierIndex = 0;
		int normalFieldIndex = 0;
		int fieldIndex = 0;
		// The write position fieldIndex never passes readIndex, so compacting fieldNames in place
		// never overwrites an entry that is still to be read. Null entries and "id" are skipped
		// and do not advance fieldIndex.
		for (int readIndex = 0; readIndex < fieldCount; readIndex++) {

			// Get the field.
			fieldName = this.fieldNames[readIndex];

			// If the field is not null.
			if (!StringHelper.isNull(fieldName)) {
				// For the moment, do not accept the "id" field.
				if ("id".equals(fieldName)) {
					// "id" is reported and dropped, and the remaining fields move forward by one
					// position.
					this.out.print("DB_CONFIG_TYPE_RESERVED_ID_FIELD_ERROR", "TYPE", this.name);
				} else {

					// If field is detached...
					if (fieldName.charAt(0) == '+') {

						// Clean it up.
						fieldName = fieldName.substring(1);

						// Determine if field is a detached one.
						this.detachedFlags[fieldIndex] = true;

					}
					// If the field is not detached.
					else {

						// Note it.
						this.fieldIndices[normalFieldIndex] = fieldIndex;
						// Non-detached fields are listed first in fieldIndices, in field order.
						// Detached ones are appended after the loop.
						this.detachedFlags[fieldIndex] = false;
						normalFieldIndex++;

					}
					// Extract the decoder if any.
					IDecoder fieldDecoder = null;
					// The decorations are removed in a fixed order: "+" first, then a "decoder:"
					// prefix, then a "(group)" suffix, and finally the name is split at its first
					// '.'. For example, "+dec:cat.prop(grp)" gives detached, decoder "dec", group
					// "grp", category "cat", property "prop" and stored name "cat.prop".
					String decoderName;
					int decoderSeparatorIndex = fieldName.indexOf(":");
					// Only the first ':' ends the decoder name. A decoder that is found is cloned,
					// so setType(this) in initializeFieldDecoders binds a per-field copy rather
					// than the instance held by the configuration. An unknown decoder is reported
					// and the field is kept with no decoder.
					if (-1 != decoderSeparatorIndex) {

						// Note the decoder name.
						decoderName = fieldName.substring(0, decoderSeparatorIndex);

						// Clean it up field name.
						fieldName = fieldName.substring(decoderSeparatorIndex + 1);

						// Retrieve it.
						fieldDecoder = this.platform.getConfiguration().getDecoder(decoderName);

						// Do some checks.
						if (null != fieldDecoder) {

							// Clone it.
							fieldDecoder = fieldDecoder.clone();

						} else {

							// Display an error message.
							this.out.print("DB_CONFIG_TYPE_UNKNOWN_FIELD_DECODER", "DECODER", decoderName, "FIELD", fieldName, "TYPE", this.name);

						}

					}
					// Store the field decoder.
					this.fieldDecoders[fieldIndex] = fieldDecoder;
					
					// Determine if a field identification group is specified.
					String fieldIdentificationGroupId = null;
					// The group id lies between the first '(' and the first ')', and everything
					// from '(' on is removed from the name. Without a ')' the name keeps its '('
					// text and no group is attached.
					int startReferenceIndex = fieldName.indexOf('(');
					if (-1 != startReferenceIndex) {

						// Determine the end of the referenced type.
						int endReferenceIndex = fieldName.indexOf(')');

						// Extract the id of the type.
						if (-1 != endReferenceIndex) {

							// Note the type id.
							fieldIdentificationGroupId = fieldName.substring(startReferenceIndex + 1, endReferenceIndex);

							// Clean the field name.
							fieldName = fieldName.substring(0, startReferenceIndex);

						}
					}

					// Extract the category and name.
					String categoryName = "";
					String propertyName = fieldName;
					// The name is split at the first dot only: "a.b.c" gives category "a" and
					// property "b.c". With no dot the category is "".
					int delimiterIndex = fieldName.indexOf('.');
					if (-1 != delimiterIndex) {

						// Extract the category.
						categoryName = fieldName.substring(0, delimiterIndex);

						// Extract the name.
						propertyName = fieldName.substring(delimiterIndex + 1);

					}

					// Retrieve the field indices related to the property.
					List<Integer> propertyFieldIndices = propertyToFieldIndices.get(categoryName);

					// If not already allocated...
					if (null == propertyFieldIndices) {

						// Allocate an array to store the field indices.
						propertyFieldIndices = new LinkedList<Integer>();

						// Append the category.
						propertyToFieldIndices.put(categoryName, propertyFieldIndices);

					}
					// Attach the field to the category and name.
					propertyFieldIndices.add(fieldIndex);

					// Note it in the arrays.
					this.fieldNames[fieldIndex] = fieldName;
					// propertyToFieldIndices is keyed by category name, so fields that share a
					// category end up next to each other in propertyIndices.
					this.categoryNames[fieldIndex] = categoryName;
					this.propertyNames[fieldIndex] = propertyName;
					// Cache flags start false. identifyFieldRequiredTypes sets them while the
					// source expression is formatted in initializeSource.
					this.cacheFlags[fieldIndex] = false;

					// Get the field identification group.
					TypeGroup fieldIdentificationGroup = this.platform.getIdentificationGroup(fieldIdentificationGroupId, false);
					this.fieldIdentificationGroups[fieldIndex] = fieldIdentificationGroup;
					// For example, group "grp" gives the prefix "grp.". A field with no group gets
					// null.
					this.propertyPrefixes[fieldIndex] = (fieldIdentificationGroup != null ? fieldIdentificationGroup.getGroupId() + PREFIX_DELIMITER : null);
					
					// Add the field identification group to the previous groups.
					this.identificationGroup.addPreviousGroup(fieldIdentificationGroup);

					// Do some checks.
					if ((!StringHelper.isNull(fieldIdentificationGroupId)) && (null == fieldIdentificationGroup)) {

						// Display an error message.
						this.out.print("DB_CONFIG_TYPE_UNKNOWN_FIELD_IDENTIFICATION_GROUP", "GROUP", fieldIdentificationGroupId, "FIELD", fieldName, "TYPE", this.name);

					}

					// If the field is the injection field...
					if (fieldName.equals(this.injectionField)) {
						// Note the index of the field.
						this.injectionFieldIndex = fieldIndex;
						// Do some checks.
						if (null == fieldIdentificationGroup) {
							// The injection field must name a field that carries a "(group)"
							// suffix. A leading '+' on the setting marks the injection as detached
							// and was stripped before this comparison.
							this.out.print("DB_CONFIG_TYPE_WRONG_INJECTION_FIELD_ERROR", "FIELD", this.injectionField, "TYPE", this.name);
						}
					}

					// If the field is the injection parent field...
					if (fieldName.equals(this.injectionParentField)) {
						// Note the index of the field.
						this.injectionParentFieldIndex = fieldIndex;
						// Do some checks.
						if (null == fieldIdentificationGroup) {
							this.out.print("DB_CONFIG_TYPE_WRONG_INJECTION_PARENT_FIELD_ERROR", "FIELD", this.injectionParentField, "TYPE", this.name);
						}
					}

					// If the field is the source field...
					if (fieldName.equals(this.sourceField)) {
						// Note the index of the field.
						this.sourceFieldIndex = fieldIndex;
					}

					// Note the fact the field is an identifier one.
					if ((null != identifiers) && (identifiers.indexOf(fieldName) == identifierIndex)) {

						// Note it.
						this.identifierFlags[fieldIndex] = true;
						// Identifiers must appear among the fields in the same order as in
						// identifierFields. For example, identifiers "a,b" with fields "b,a": "b"
						// has list index 1 where 0 is expected, so only "a" is flagged. The count
						// ends at 1 of 2 and the out-of-sequence error follows. A name listed
						// twice can never match its second position.
						identifierIndex++;

					} else {

						// Note it.
						this.identifierFlags[fieldIndex] = false;

					}
					// Note if the field is to be cumulated.
					if ((null != cumulatives) && (-1 != cumulatives.indexOf(fieldName))) {

						// Note it.
						this.cumulativeFlags[fieldIndex] = true;
						// This is a membership test only. A name listed twice counts once per
						// field but twice in the list size, and a listed name that is not a field
						// never counts. Either case triggers the mismatch error below.
						this.cumulativeFieldsNb++;

					} else {

						// Note it.
						this.cumulativeFlags[fieldIndex] = false;

					}

					// Move to the next stored field.
					fieldIndex++;
				}
			}
		}

		// Do some checks.
		if ((!StringHelper.isNull(this.injectionField)) && (this.injectionFieldIndex == -1)) {
			// These checks only report. Construction continues with the index left at -1.
			this.out.print("DB_CONFIG_TYPE_UNKNOWN_INJECTION_FIELD_ERROR", "FIELD", this.injectionField, "TYPE", this.name);
		}
		if ((!StringHelper.isNull(this.injectionParentField)) && (this.injectionParentFieldIndex == -1)) {
			this.out.print("DB_CONFIG_TYPE_UNKNOWN_INJECTION_PARENT_FIELD_ERROR", "FIELD", this.injectionParentField, "TYPE", this.name);
		}
		if ((!StringHelper.isNull(this.sourceField)) && (this.sourceFieldIndex == -1)) {
			this.out.print("DB_CONFIG_TYPE_UNKNOWN_SOURCE_FIELD_ERROR", "FIELD", this.sourceField, "TYPE", this.name);
		}
		if ((null != cumulatives) && (cumulatives.size() != this.cumulativeFieldsNb)) {
			this.out.print("DB_CONFIG_TYPE_CUMULATIVE_FIELDS_ERROR", "FIELDS", this.cumulativeFields, "TYPE", this.name);
		}

		// Initialize the detached field indices array.
		for (int i = 0; i < fieldCount; i++) {
			// This second pass appends the detached fields after the normal ones. For example,
			// fields "a,+b,c" give fieldIndices [0, 2, 1].
			if (this.detachedFlags[i]) {
				this.fieldIndices[normalFieldIndex] = i;
				normalFieldIndex++;
			}
		}

		// Initialize the properties.
		int primaryPropertyIndex = 0;
		// HashMap iteration order is not defined, so the categories come out in no fixed order.
		// Only the fields of one category stay contiguous, in field order. Each stored field
		// appears exactly once.
		for (List<Integer> fieldIndices : propertyToFieldIndices.values()) {

			for (int propertyFieldIndex : fieldIndices) {

				this.propertyIndices[primaryPropertyIndex] = propertyFieldIndex;

				primaryPropertyIndex++;
			}
		}

		// Do some checks.
		if ((null != identifiers) && (identifiers.size() != identifierIndex)) {
			this.out.print("DB_CONFIG_TYPE_IDENTIFIER_OUT_OF_SEQUENCE_ERROR", "TYPE", this.name);
		}

	}

	/**
	 * Initialize the field decoders.
	 */
	private void initializeFieldDecoders() {

		// Get the number of fields.
		int fieldCount = this.fieldNames.length;

		// For each field, alert the decoder.
		IDecoder fieldDecoder;
		for (int i = 0; i < fieldCount; i++) {

			// Get the decoder if any.
			fieldDecoder = this.fieldDecoders[i];

			// If a decoder is attached...
			if (null != fieldDecoder) {

				// Alert it.
				fieldDecoder.setType(this);

			}
		}
	}

	/**
	 * Initialize the loop parameter related variables.
	 */
	private void initializeLoopParameter() {

		// No parameter values at the beginning.
		this.parameterIdentificationGroup = null;
		// These are reset on every call, so the loop state is always recomputed from the raw
		// setting.
		this.parameterValues = null;

		// No parameter set for the moment.
		this.loopParameterName = this.loopParameter;
		this.loopParameterValue = null;

		// If there is no loop parameter...
		if (null == this.loopParameter) {

			// Just exit the method.
			return;

		}
		// Determine if there is loop on this parameter.
		boolean loop = false;

		// Extract the identification parameter if any.
		int startIndex = this.loopParameter.indexOf('(');
		// The syntax "name(group)" loops over the keys of that identification group. A plain
		// "name" uses the platform's values for the parameter, and counts as a loop only when
		// there are two or more of them.
		if (-1 != startIndex) {

			int endIndex = this.loopParameter.indexOf(')');
			// A '(' without a ')' is reported as a syntax error. loopParameterName then stays the
			// whole setting and neither a group nor values are set, so getSqlQueries builds no
			// looped query and falls back to the no-loop query.
			if (-1 != endIndex) {

				// A group-driven parameter counts as a loop whatever the number of keys in the
				// group. A looping type may cumulate at most one field.
				loop = true;

				String sqlIdentificationGroupId = this.loopParameter.substring(startIndex + 1, endIndex);
				// For example, "schema(db)" gives the name "schema" and the group id "db".
				this.loopParameterName = this.loopParameter.substring(0, startIndex);

				// Retrieve the identification group.
				this.parameterIdentificationGroup = this.platform.getIdentificationGroup(sqlIdentificationGroupId, false);

				// If an identification group id was specified.
				if (!StringHelper.isNull(sqlIdentificationGroupId)) {

					// If the identification group was not found.
					if (null == this.parameterIdentificationGroup) {

						// Display an error message.
						this.out.print("DB_CONFIG_TYPE_UNKNOWN_PARAMETER_IDENTIFICATION_GROUP_ERROR", "GROUP", sqlIdentificationGroupId, "PARAMETER", this.loopParameterName, "TYPE", this.name);

					}
				}
			} else {

				// Display an error message.
				this.out.print("DB_CONFIG_TYPE_PARAMETER_SYNTAX_ERROR", "PARAMETER", this.loopParameter, "TYPE", this.name);

			}
		} else {

			// Retrieve the values associated to the platform parameters.
			this.parameterValues = this.platform.getParameterValues(this.loopParameterName, true);

			// Determine if there is loop.
			loop = (this.parameterValues.size() > 1);

		}

		// If there is a loop and several fields to be cumulated...
		if ((loop) && (this.cumulativeFieldsNb > 1)) {

			// Display an error.
			this.out.print("DB_CONFIG_TYPE_CUMULATIVE_FIELDS_LOOP_PARAMETER_INCONSISTENCY_ERROR", "PARAMETER", this.loopParameter, "TYPE", this.name);

		}

		// Set the parameter group as the parent of the type group.
		this.identificationGroup.addPreviousGroup(this.parameterIdentificationGroup);

	}

	/**
	 * Initialize the SQL query related variables.
	 */
	private void initializeSQLQuery() {

		// Flag that this phase is running.
		this.initializingSQLQuery = true;

		// Format the query.
		StringHelper.format(this.sqlQuery, this);

		// Flag that this phase is completed.
		this.initializingSQLQuery = false;

	}

	/**
	 * Initialize the injection into the parent.
	 */
	private void initializeInjection() {

		// If no injection field...
		if (-1 == this.injectionFieldIndex) {

			// Just exit.
			return;

		}
		// Retrieve the injection identification group.
		TypeGroup injectionIdentificationGroup = this.fieldIdentificationGroups[this.injectionFieldIndex];

		// If an injection identification group was found...
		if (null != injectionIdentificationGroup) {

			// Retrieve the types attached.
			for (Type injectionType : injectionIdentificationGroup.getTypes()) {

				// Set the type as master.
				injectionType.setInjectionMaster();

				// Retrieve the injection source group.
				TypeGroup injectionSourceGroup = this.platform.getSourceGroup(injectionType.getName(), false);

				// Add the source type group as previous of the master type group.
				injectionSourceGroup.addPreviousGroup(this.sourceGroup);

			}
		}
	}

	/**
	 * Initialize the source for the type instances.
	 */
	private void initializeSource() {

		// If the source is not specified.
		if (null == this.source) {

			// Just exit.
			return;

		}
		// Create the structure to store the source groups.
		this.parameterSourceGroupIds = new HashSet<String>();

		// Format the source.
		StringHelper.format(this.source, this);

		// Retrieve the source groups.
		TypeGroup parameterSourceGroup;
		// getParameter and getParameters filled this set during the format call above. The source
		// group of each collected type name becomes a previous group of this type's source group.
		// The set is nulled right after, so later formatting in getSqlQueries no longer collects
		// names or sets cache flags.
		for (String parameterSourceGroupId : this.parameterSourceGroupIds) {

			// Get the source group.
			parameterSourceGroup = this.platform.getSourceGroup(parameterSourceGroupId, false);

			// Add the parent group.
			this.sourceGroup.addPreviousGroup(parameterSourceGroup);

		}
		// Re-initialize the structures.
		this.parameterSourceGroupIds = null;

	}

	/**
	 * Mark the type as the injection master.
	 */
	private void setInjectionMaster() {
		// Another type's initializeInjection sets this flag, so it is only complete once every
		// type has been initialized.
		this.isInjectionMaster = true;

	}

	/**
	 * Set the source field of the master type.
	 * 
	 * @param sourceFieldName The name of the source field.
	 */
	private void setMasterSource(String sourceFieldName) {

		// Determine the number of fields.
		int fieldCount = this.fieldNames.length;

		// Loop on each field. Initialize variables.
		for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {

			// If the source field is found.
			if (sourceFieldName.equals(this.fieldNames[fieldIndex])) {

				// Set is as master.
				this.masterSourcePropertyIndex = fieldIndex;

				// We are done.
				break;

			}
		}
	}

	/**
	 * The name of the type.
	 * 
	 * @return The name of the type.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * The description of the type.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * States the platform of the type.
	 * 
	 * @return The platform of the type.
	 */
	public Platform getPlatform() {
		return this.platform;
	}

	/**
	 * Get the prefix for the instances of the current type.
	 * 
	 * @return The prefix for the instances of the current type.
	 */
	public String getPrefix() {
		return this.prefix;
	}

	/**
	 * Get the source definition for the type.
	 * 
	 * @return The source definition for the type (<code>null</code> if none).
	 */
	public String getSource() {
		return this.source;
	}

	/**
	 * Get the name of the name category (if any).
	 * 
	 * @return The name of the name category.
	 */
	public String getNameCategoryName() {
		return this.nameCategoryName;
	}

	/**
	 * Get the name of the name property (if any).
	 * 
	 * @return The name of the name property.
	 */
	public String getNamePropertyName() {
		return this.namePropertyName;
	}

	/**
	 * Returns the index of the property that overrides the source code.
	 * 
	 * @return The master source property index.
	 */
	public int getMasterSourcePropertyIndex() {
		// This stays -1 until some type's source expression names one of this type's fields as
		// "type(field)".
		return this.masterSourcePropertyIndex;
	}

	/**
	 * Returns the index of the injection field.
	 * 
	 * @return The injection field index.
	 */
	public int getInjectionFieldIndex() {
		return this.injectionFieldIndex;
	}

	/**
	 * Returns the index of the injection parent field.
	 * 
	 * @return The injection parent field index.
	 */
	public int getInjectionParentFieldIndex() {
		return this.injectionParentFieldIndex;
	}

	/**
	 * Returns the index of the source field.
	 * 
	 * @return The source field index.
	 */
	public int getSourceFieldIndex() {
		return this.sourceFieldIndex;
	}

	/**
	 * Returns how the type is injected into the parent.
	 * 
	 * @return How the type is injected into the parent.
	 */
	public InjectionMode getInjectionMode() {
		return this.injectionMode;
	}

	/**
	 * Is the type exportable.
	 * 
	 * @return <code>true</code> if the type is exportable; <code>false</code> if not.
	 */
	public boolean isExportable() {
		return this.isExportable;
	}

	/**
	 * Is the injection field to be detached.
	 * 
	 * @return <code>true</code> if the injection field is detached; <code>false</code> if not.
	 */
	public boolean isInjectionDetached() {
		return this.isInjectionDetached;
	}

	/**
	 * Returns the number of fields to be cumulated.
	 * 
	 * @return The number of fields to be cumulated.
	 */
	public int getCumulativeFieldsNb() {
		return this.cumulativeFieldsNb;
	}

	/**
	 * Is the type used for injection (detached type).
	 * 
	 * @return <code>true</code> if the type is used for injection (detached type); <code>false</code> if not.
	 */
	public boolean isInjectionMaster() {
		return this.isInjectionMaster;
	}

	/**
	 * Does the type source allow code extraction?
	 * 
	 * @return <code>true</code> if code extraction is allowed; <code>false</code> if not.
	 */
	public boolean isSourceCodeExpandable() {
		return this.isSourceCodeExpandable;
	}

	/**
	 * Is the type mandatory.
	 * @return true if the type is mandatory, false otherwise
	 */
	public boolean isMandatory() {
		return this.isMandatory;
	}

	/**
	 * Returns the identifier flag states.
	 * 
	 * @return The identifier flag states.
	 */
	public boolean[] getIdentifierFlags() {
		// A copy is returned so callers cannot change the per-field state. The copy is shallow.
		return this.identifierFlags.clone();
	}

	/**
	 * Returns the detached flag states.
	 * 
	 * @return The detached flag states.
	 */
	public boolean[] getDetachedFlags() {
		return this.detachedFlags.clone();
	}

	/**
	 * Returns the field cache flags.
	 * 
	 * @return The field cache flags.
	 */
	public boolean[] getCacheFlags() {
		// Cache flags only become true while initializeSource runs, so read them after
		// initialize().
		return this.cacheFlags.clone();
	}

	/**
	 * Returns the cumulative flags.
	 * 
	 * @return The cumulative flags.
	 */
	public boolean[] getCumulativeFlags() {
		return this.cumulativeFlags.clone();
	}

	/**
	 * Returns the indices to be used to decompose SQL results in the field format.
	 * 
	 * @return The field format indices.
	 */
	public int[] getFieldIndices() {
		// Non-detached field indices come before the detached ones.
		return this.fieldIndices.clone();
	}

	/**
	 * Get the names of the fields as they appear in the SQL statement or in the command parameters.
	 * 
	 * @return The names of the fields as they appear in the SQL statement or in the command parameters.
	 */
	public String[] getFieldNames() {
		// After created() these are the cleaned "category.property" names.
		return this.fieldNames.clone();
	}

	/**
	 * Returns the indices to be used to decompose SQL results in the property format.
	 * 
	 * @return The property format indices.
	 */
	public int[] getPropertyIndices() {
		// Fields are grouped by category, and the categories follow HashMap order.
		return this.propertyIndices.clone();
	}

	/**
	 * Get the category names of the fields as they appear in the SQL statement or in the command parameters.
	 * 
	 * @return The category names of the fields as they appear in the SQL statement or in the command parameters.
	 */
	public String[] getCategoryNames() {
		return this.categoryNames.clone();
	}

	/**
	 * The prefixes used for defining field identifiers.
	 * 
	 * @return The property prefixes.
	 */
	public String[] getPropertyPrefixes() {
		// Each entry is either "group." or null.
		return this.propertyPrefixes.clone();
	}

	/**
	 * Get the property names of the fields as they appear in the SQL statement or in the command parameters.
	 * 
	 * @return The property names of the fields as they appear in the SQL statement or in the command parameters.
	 */
	public String[] getPropertyNames() {
		return this.propertyNames.clone();
	}

	/**
	 * Returns the decoders for the fields.
	 * 
	 * @return The decoders for the fields.
	 */
	public IDecoder[] getDecoders() {
		// Only the array is copied; the decoder objects are still shared with this type.
		return this.fieldDecoders.clone();
	}

	/**
	 * Get a field name.
	 * 
	 * @param fieldIndex Index of the field to be returned.
	 * @return The name of the field.
	 */
	public String getFieldName(int fieldIndex) {
		return this.fieldNames[fieldIndex];
	}

	/**
	 * Get the identification group of a field.
	 * 
	 * @param fieldIndex The index of the field to be returned.
	 * @return The identification group of the field.
	 */
	public TypeGroup getFieldIdentificationGroup(int fieldIndex) {
		// This is null for a field declared without a "(group)" suffix.
		return this.fieldIdentificationGroups[fieldIndex];
	}

	/**
	 * Performs the result replacement for a given SQL file. The problem is to determine if there is a list of values
	 * for which the query needs to be run. This is the case for <code>loopParameterName</code> != null, in that case
	 * the input query must be run several times (once per parameter value from the parameterIdentificationGroup or the
	 * parameterValues).
	 *
	 * @return The list of queries to pass to the DB.
	 */
	public Iterable<String> getSqlQueries() {

		// One query per loop parameter value
		List<String> queries = new LinkedList<>();

		// We don't have a loop parameter, just generate once the query
		if (this.loopParameterName == null) {
			// With no loop parameter there is exactly one query, and the no-loop query is never
			// used.
			queries.add(StringHelper.format(this.sqlQuery, this));
			return queries;
		}

		// Since we have at least one loop
		if (this.parameterIdentificationGroup != null) {

			// Get all the parameter keys to create the queries.
			for (String parameterValue : this.parameterIdentificationGroup.getKeys()) {

				// Set the loop parameter current value.
				this.loopParameterValue = parameterValue;

				// Run it.
				queries.add(StringHelper.format(this.sqlQuery, this));
			}
		} else if (this.parameterValues != null) {

			// Run the SQL query for each value.
			for (String parameterValue : this.parameterValues) {

				// Set the loop parameter current value.
				this.loopParameterValue = parameterValue;

				// Run it.
				queries.add(StringHelper.format(this.sqlQuery, this));
			}
		}

		// Nothing was found for this query with the loop, run the no-loop query.
		if(queries.size() == 0 && ! StringHelper.isNull(this.noLoopSqlQuery)) {
			// The no-loop query is added as written, with no parameter replacement. It is used
			// only when the loop produced nothing, for example a group with no keys or a parameter
			// with no values.
			queries.add(this.noLoopSqlQuery);
		}

		// Forget the current parameter value.
		this.loopParameterValue = null;

		// loopParameterValue was cleared just above, so getParameter never returns a loop value
		// outside this method.
		return queries;
	}


	/**
	 * Handle the parameter replacement request base on the initialization step.
	 * The step can be :
	 *  1: Try to replace the loop on parameters
	 *  2: Add the currently used source to the set of source used
	 *
	 * @param parameterName The name of parameter.
	 * @return The value of the parameter (null if the parameter was not identified).
	 */
	@Override
	public String getParameter(String parameterName) {

		// We are currently looping on parameters
		if(this.loopParameterValue != null && this.loopParameterName.equals(parameterName)) {
			// loopParameterValue is non-null only inside the loop branch of getSqlQueries, where
			// loopParameterName is also set, so the equals call always has a receiver.
			return this.loopParameterValue;
		}

		// Retrieve the parameter value.
		List<String> parameterValues = this.platform.getParameterValues(parameterName, this.initializingSQLQuery);

		// If exactly one parameter value was found.
		if ((null != parameterValues) && (parameterValues.size() == 1)) {
			// Only a single platform value is substituted. Zero or several values fall through.
			return parameterValues.get(0);
		}

		// If we still need to identify some type and that the current query is not an initialization query.
		if (null != this.parameterSourceGroupIds) {

			// If the parameter is one of the fields.
			this.identifyFieldRequiredTypes(parameterName);

		}

		// While initializeSource runs, an unresolved name is taken as one of this type's fields.
		// Returning null means no replacement.
		return null;
	}

	/**
	 * Identify the concerned types and source groups attached to a field name.
	 * 
	 * @param fieldName The field name.
	 * 
	 */
	private void identifyFieldRequiredTypes(String fieldName) {

		// Determine the number of fields.
		int fieldCount = this.fieldNames.length;

		// Loop on each field. Initialize variables.
		for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {

			// If the parameter name is a field...
			if (fieldName.equals(this.fieldNames[fieldIndex])) {

				// Note that the field has to be cached.
				this.cacheFlags[fieldIndex] = true;

				// Retrieve the relation field identification group.
				TypeGroup lateralInjectionIdentificationGroup = this.fieldIdentificationGroups[fieldIndex];

				// If no group was found...
				if (null == lateralInjectionIdentificationGroup) {

					// Just exit.
					return;

				}
				// Only the first field with this name is used. Each type of the field's group is
				// collected by its name, which is also the key of its source group.
				for (Type lateralInjectionType : lateralInjectionIdentificationGroup.getTypes()) {

					// Note it.
					this.parameterSourceGroupIds.add(lateralInjectionType.getName());

				}
				// We found the field.
				return;

			}
		}

		// Display an error message.
		this.out.print("DB_CONFIG_TYPE_UNKNOWN_PARAMETER_ERROR", "PARAMETER", fieldName);

	}

	/**
	 * Handle the parameter replacement request when executed to get the list of parameters.
	 * Used to identify the parameters required by the currently used source.
	 *
	 * @param value Value of the form group(field).
	 * @return Always null to prevent parameter checking.
	 */
	@Override
	public Iterable<String> getParameters(String value) {

		// Determine if we have to collect parameter values.
		if (null != this.parameterSourceGroupIds) {

			// Extract the parenthesis.
			int startIndex = value.indexOf('(');

			// If there are no parenthesis...
			if (-1 == startIndex) {

				// Just exit.
				return null;

			}
			// Find the end index.
			int endIndex = value.indexOf(')', startIndex);

			// If no end found...
			if (-1 == endIndex) {

				// Just exit.
				return null;

			}
			// Note the type usage.
			identifyTypeRequiredTypes(value.substring(0, startIndex), value.substring(startIndex + 1, endIndex));

		}
		// This always returns null. The call only serves to collect "group(field)" references
		// while initializeSource runs. For example, "grp(cat.prop)" gives group "grp" and field
		// "cat.prop". The group part is looked up as a source group, and source groups are keyed
		// by type name.
		return null;
	}

	/**
	 * Identify the concerned types and source groups.
	 * 
	 * @param typeGroupId The type group id.
	 * @param fieldName   The field name used for the master source.
	 */
	private void identifyTypeRequiredTypes(String typeGroupId, String fieldName) {

		// Retrieve the type group.
		TypeGroup injectionSourceGroup = this.platform.getSourceGroup(typeGroupId, false);

		// Loop on the types.
		for (Type injectionType : injectionSourceGroup.getTypes()) {
			// Set the master source field.
			injectionType.setMasterSource(fieldName);

			// Note it.
			this.parameterSourceGroupIds.add(injectionType.getName());
		}
	}

	/**
	 * Dumps the configuration.
	 */
	public void dump() {

		// Do the header message.
		out.print("DB_CONFIG_TYPE_DUMP", "TYPE", this.name);
		out.print("DB_CONFIG_TYPE_DUMP_INJECTION_FIELD_INDEX", "INDEX", getInjectionFieldIndex());
		out.print("DB_CONFIG_TYPE_DUMP_MASTER_SOURCE_PROPERTY_INDEX", "INDEX", getMasterSourcePropertyIndex());

	}

}
