/*
 * Describes one database platform: its JDBC driver class, SQL validation, initialization and
 * finalization statements, declared parameters, vendors, extraction types, and named lists of
 * parameter values. Callers first fill it through the add methods and group and parameter-list
 * lookups, then call created(). created() runs each type's two setup passes and arranges the
 * identification and source type groups into ordered layers; the layer getters return null before
 * that call. The platform also serves as the parameter source for StringHelper.format.
 * getSqlValidationQueries temporarily sets the two loop fields so that getParameter resolves the
 * looped parameter to one value at a time.
 */
package com.brinorix.extractor.configuration;

import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;
import com.brinorix.util.WeakBoolean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Platform implements StringHelper.IStringParameters
{
    private Logger out;
    private boolean isVerbose;
    /**
     * Platform-level fallback used when a type has no explicit mandatory override.
     */
    private WeakBoolean isDefaultMandatory;
    private Configuration configuration;

    private String name;
    private String description;
    private String driverClassName;
    private List<String> compatiblePlatforms;
    /**
     * Keyed by the SQL text, with the name of the parameter to loop over (or null) as the value.
     * Adding the same SQL twice keeps only the last parameter name, and iteration order is not
     * insertion order.
     */
    private Map<String, String> sqlValidationQueriesMap;
    private List<String> sqlInitializationStatements;
    private List<String> sqlFinalizationStatements;
    private List<Parameter> parameters;
    private Set<Vendor> vendors;

    private List<Type> types;
    /**
     * Records whether the most recently accepted declaration of each type name was a vendor type;
     * addType reads it to decide whether a repeated name is kept.
     */
    private Map<String, Boolean> typeNames; // Cheaper than browsing entire type list

    // Parameters lists
    private Map<String, List<String>> parametersList;

    // Identification groups
    private Map<String, TypeGroup> identificationGroups;
    /**
     * Creation-order view of the same groups as the map above, kept in step with it by getGroup.
     */
    private List<TypeGroup> identificationGroupsList;
    /**
     * Stays null until created() builds it.
     */
    private List<TypeGroupsLayer> identificationGroupsLayers;

    // Source groups
    private Map<String, TypeGroup> sourceGroups;
    private List<TypeGroup> sourceGroupsList;
    private List<TypeGroupsLayer> sourceGroupsLayers;

    /**
     * Set only while getSqlValidationQueries runs; getParameter reads them to resolve the current
     * loop value.
     */
    private String loopParameterName;
    private String loopParameterValue;

    /* INIT */

    public Platform(Logger out, boolean isVerbose, Configuration configuration,
                    String name, String description, String driverClassName, String compatiblePlatformNames,
                    WeakBoolean isDefaultMandatory)
    {
        this.out = out;
        this.isVerbose = isVerbose;
        this.configuration = configuration;
        this.name = name;
        this.description = description;
        this.driverClassName = driverClassName;

        this.compatiblePlatforms = new LinkedList<>();
        // The comma-or-similar string is split by StringHelper.getStringList; isCompatible later
        // matches other platforms' names against this list.
        this.compatiblePlatforms.addAll(StringHelper.getStringList(compatiblePlatformNames));

        this.isDefaultMandatory = isDefaultMandatory;

        this.sqlValidationQueriesMap = new HashMap<>();
        this.sqlInitializationStatements = new ArrayList<>();
        this.sqlFinalizationStatements = new ArrayList<>();

        this.parameters = new LinkedList<>();
        this.vendors = new HashSet<>();
        this.types = new LinkedList<>();
        this.typeNames = new HashMap<>();
        this.parametersList = new HashMap<>();
        this.identificationGroups = new HashMap<>();
        this.identificationGroupsList = new LinkedList<>();
        this.identificationGroupsLayers = null;
        this.sourceGroups = new HashMap<>();
        this.sourceGroupsList = new LinkedList<>();
        this.sourceGroupsLayers = null;

        this.loopParameterName = null;
        this.loopParameterValue = null;
    }

    public void addValidationQuery(String sql, String parameterName)
    {
        this.sqlValidationQueriesMap.put(sql, parameterName);
    }

    public void addInitializationStatement(String sql)
    {
        this.sqlInitializationStatements.add(sql);
    }

    public void addFinalizationStatement(String sql)
    {
        this.sqlFinalizationStatements.add(sql);
    }

    public void addParameter(String name, String defaultValue, String promptIndication)
    {
        this.parameters.add(new Parameter(name, defaultValue, promptIndication));
    }

    /**
     * Registers one extraction type, applying the repeated-name rule below and computing whether
     * the type is mandatory before constructing it.
     */
    public void addType(boolean isVendorType, String name, String description,
                        InjectionMode injectionMode,
                        boolean isExportable,
                        String fieldNames,
                        String identifierFields,
                        String cumulativeFields,
                        String injectionField,
                        String injectionParentField,
                        String sourceField,
                        String identificationGroupId,
                        String nameCategoryName,
                        String namePropertyName,
                        String loopParameter,
                        String sqlQuery,
                        String noLoopSqlQuery,
                        String source,
                        boolean isSourceCodeExpandable,
                        WeakBoolean mandatoryOverride, WeakBoolean defaultMandatory)
    {
        // Check whether a type with the same name was already declared
        Boolean wasVendorType = this.typeNames.get(name);
        if (wasVendorType != null)
        {
            // A repeated name is kept when the new type is not a vendor type, or when the
            // earlier declaration was a vendor one too. A vendor type that follows a non-vendor
            // declaration is dropped, so the non-vendor declaration takes precedence.
            if ((!isVendorType) || (wasVendorType))
            {
                // If the type is not a vendor type (implicitly override a vendor declaration)
                // OR if the type is a vendor declaration but previous type declaration is also a vendor declaration
                if (isVerbose)
                {
                    if (isVendorType)
                        this.out.print("DB_CONFIG_PLATFORM_ADDITIONAL_VENDOR_TYPE", "TYPE", name);
                    else
                        this.out.print("DB_CONFIG_PLATFORM_ADDITIONAL_TYPE", "TYPE", name);
                }
            }
            else
            {
                // Ignore otherwise
                if (isVerbose)
                    this.out.print("DB_CONFIG_PLATFORM_OVERRIDDEN_VENDOR_TYPE", "TYPE", name);
                return;
            }
        }
        else if (isVerbose)
        {
            // A first plain, non-vendor declaration is not logged here; only vendor additions are.
            if (isVendorType)
                this.out.print("DB_CONFIG_PLATFORM_ADD_VENDOR_TYPE", "TYPE", name);
        }

        // Determine whether type is mandatory
        boolean isMandatory = mandatoryOverride.defaultValue(this.isDefaultMandatory.defaultValue(defaultMandatory)).booleanValue();
        if ((isVerbose) && (isMandatory))
            this.out.print("DB_CONFIG_MANDATORY_TYPE");

        // Add type
        this.types.add(new Type(this.out, this, name, description,
                injectionMode,
                isExportable,
                fieldNames,
                identifierFields,
                cumulativeFields,
                injectionField,
                injectionParentField,
                sourceField,
                identificationGroupId,
                nameCategoryName,
                namePropertyName,
                loopParameter,
                sqlQuery,
                noLoopSqlQuery,
                source,
                isSourceCodeExpandable,
                isMandatory));
        // Both types stay in the list, but this overwrites the flag with the latest declaration.
        // After a non-vendor type is added, later vendor types with this name are ignored.
        this.typeNames.put(name, isVendorType);
    }

    public void addVendor(Vendor vendor)
    {
        this.vendors.add(vendor);
    }

    /**
     * Must run after every add call. The first loop finishes created() on every type before any
     * initialize() starts, so initialize can rely on all types having completed their first pass.
     * Layers are built afterwards, so only groups registered by then are layered.
     */
    public void created()
    {
        // Initialize types
        for (Type type: this.types)
            type.created();
        for (Type type: this.types)
            type.initialize();

        // Create identification groups layers
        this.identificationGroupsLayers = new ArrayList<>();
        this.buildGroupsLayer(this.identificationGroups.values(), this.identificationGroupsLayers);

        // Create source groups layers
        this.sourceGroupsLayers = new ArrayList<>();
        this.buildGroupsLayer(this.sourceGroups.values(), this.sourceGroupsLayers);
    }

    /**
     * Orders the groups with TypeGroup.sortGroups, which also returns the number of layers. It
     * reports every group that still has next groups afterwards as cyclic, then places each sorted
     * group into a layer list.
     */
    private void buildGroupsLayer(Collection<TypeGroup> groupsIn, List<TypeGroupsLayer> groupsLayersOut)
    {
        // Sort groups
        List<TypeGroup> sortedGroups = new LinkedList<TypeGroup>();
        int layersNb = TypeGroup.sortGroups(groupsIn, sortedGroups);

        // Display group error if any
        for (TypeGroup group: groupsIn)
            if (group.getNextGroupsNb() != 0)
            {
                this.out.print("DB_CONFIG_PLATFORM_CYCLIC_GROUP", "GROUP", group.getGroupId());
                this.out.print("DB_CONFIG_PLATFORM_CYCLIC_PREVIOUS_GROUPS");
                for (TypeGroup previousGroup: group.getPreviousGroups())
                    this.out.print("DB_CONFIG_PLATFORM_CYCLIC_PREVIOUS_GROUP", "GROUP", previousGroup.getGroupId());
            }

        // Create layers
        for (int layerLevel = 0; layerLevel < layersNb; layerLevel += 1)
            groupsLayersOut.add(new TypeGroupsLayer(layerLevel));

        // Assign groups to layers
        layersNb -= 1;
        // Layer levels are reversed into list positions. With three layers, layersNb becomes 2, so
        // a level-2 group lands at index 0 and a level-0 group at index 2.
        for (TypeGroup group: sortedGroups)
            groupsLayersOut.get(layersNb - group.getLayerLevel()).add(group);
    }

    /* PROPERTIES */

    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public Iterable<Type> getTypes()
    {
        return this.types;
    }

    public String getDriverClassName()
    {
        return this.driverClassName;
    }

    public Configuration getConfiguration()
    {
        return this.configuration;
    }

    public Iterable<Parameter> getDeclaredParameters()
    {
        return this.parameters;
    }

    public Iterable<String> getParameterNames()
    {
        return this.parametersList.keySet();
    }

    /**
     * The cast is checked per element through decoderClass.cast, so only instances of the
     * requested class or its subclasses are returned.
     */
    @SuppressWarnings("unchecked")
    public <T extends IDecoder> Iterable<T> getDecoders(Class<T> decoderClass)
    {
        List<T> decoders = new LinkedList<T>();
        // A null class yields an empty list rather than failing.
        if (decoderClass == null)
            return decoders;
        for (Type type: this.types)
            for (IDecoder decoder: type.getDecoders())
                if ((decoder != null) && (decoderClass.isAssignableFrom(decoder.getClass())))
                    decoders.add(decoderClass.cast(decoder));
        return decoders;
    }

    // Can return null when creating is false and if list is not present
    public List<String> getParameterValues(String name, boolean create)
    {
        List<String> parameterValues = this.parametersList.get(name);
        // With create false a missing name returns null. With create true an empty list is stored
        // and returned, so later calls share and extend the same list.
        if ((parameterValues == null) && (create))
        {
            parameterValues = new LinkedList<>();
            this.parametersList.put(name, parameterValues);
        }
        return parameterValues;
    }

    // Can return null when creating is false and if group is not present
    private TypeGroup getGroup(Map<String, TypeGroup> groups, List<TypeGroup> groupsList, String groupId, boolean create)
    {
        // The map and the list always receive a new group together, so the list keeps creation
        // order without duplicates.
        TypeGroup group = groups.get(groupId);
        if ((group == null) && (create))
        {
            group = new TypeGroup(this.out, groupId);
            groups.put(groupId, group);
            groupsList.add(group);
        }
        return group;
    }

    public Iterable<Vendor> getVendors()
    {
        return this.vendors;
    }

    public TypeGroup getIdentificationGroup(String groupId, boolean create)
    {
        return this.getGroup(this.identificationGroups, this.identificationGroupsList, groupId, create);
    }

    public Iterable<TypeGroupsLayer> getIdentificationGroupsLayers()
    {
        return this.identificationGroupsLayers;
    }

    public TypeGroup getSourceGroup(String groupId, boolean create)
    {
        return this.getGroup(this.sourceGroups, this.sourceGroupsList, groupId, create);
    }

    public Iterable<TypeGroupsLayer> getSourceGroupsLayers()
    {
        return this.sourceGroupsLayers;
    }

    /**
     * Expands each validation query through StringHelper.format. A query without a loop parameter
     * gives one result. A looped query gives one result per value: for a parameter holding [a, b]
     * it yields two queries, with getParameter answering a and then b. A loop parameter with no
     * list gives none.
     */
    public Iterable<String> getSqlValidationQueries()
    {
        List<String> queries = new LinkedList<>();
        for (Map.Entry<String, String> queryEntry: this.sqlValidationQueriesMap.entrySet())
        {
            String query = queryEntry.getKey();
            this.loopParameterName = queryEntry.getValue();
            if (this.loopParameterName == null)
            {
                queries.add(StringHelper.format(query, this));
            }
            else
            {
                List<String> parameterValues = this.getParameterValues(this.loopParameterName, false);
                if (parameterValues != null)
                {
                    for (String parameterValue: parameterValues)
                    {
                        this.loopParameterValue = parameterValue;
                        queries.add(StringHelper.format(query, this));
                    }
                    // Both loop fields are cleared after each looped query so later getParameter
                    // calls fall back to ordinary lookup.
                    this.loopParameterValue = null;
                }
                this.loopParameterName = null;
            }
        }
        return queries;
    }

    public Iterable<String> getSqlInitializationStatements()
    {
        return this.sqlInitializationStatements;
    }

    public Iterable<String> getSqlFinalizationStatements()
    {
        return this.sqlFinalizationStatements;
    }

    /* IStringParameters */

    @Override
    public String getParameter(String name)
    {
        // The loop value is checked first because loopParameterName is only non-null while a value
        // may be set; checking the value first avoids calling equals on a null name.
        if ((this.loopParameterValue != null) && (this.loopParameterName.equals(name)))
            return this.loopParameterValue;
        List<String> parameterValues = this.getParameterValues(name, false);
        // Only a list with exactly one value resolves. An empty or multi-valued list gives null,
        // just like an unknown name.
        if ((parameterValues != null) && (parameterValues.size() == 1))
            return parameterValues.get(0);
        return null;
    }

    @Override
    public Iterable<String> getParameters(String name)
    {
        return null;
    }

    /* UTILITIES */

    public boolean isCompatible(Platform platform)
    {
        // Compatibility is one-directional: this platform must list the other's name, which the
        // other need not reciprocate.
        if (platform == this)
            return true;
        return  this.compatiblePlatforms.contains(platform.getName());
    }

    /**
     * Prints the platform header, then each vendor's name, then delegates each type's details to
     * Type.dump.
     */
    public void dump()
    {
        this.out.print("DB_CONFIG_PLATFORM_DUMP",
                "PLATFORM", this.getName(),
                "DRIVER", this.getDriverClassName());
        this.out.print("DB_CONFIG_PLATFORM_DUMP_VENDORS");
        for (Vendor vendor: this.vendors)
            this.out.print("DB_CONFIG_PLATFORM_DUMP_VENDOR", "VENDOR", vendor.getName());
        this.out.print("DB_CONFIG_PLATFORM_DUMP_TYPES");
        for (Type type: this.types)
            type.dump();
    }
}
