package com.brinorix.extractor.configuration;

import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;
import com.brinorix.util.WeakBoolean;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The Configuration class holds an XML-encoded configuration, read through the ConfigurationReader class.
 * It registers the decoders, the database Vendors and the Platforms, together with their Types,
 * Parameters, and queries.
 */
public class Configuration
implements IConfigurationInterpreter
{
    /*
     * The XML configuration reader
     * -------------------------------------------------------------------------------------
     */

    private static ConfigurationReader configurationReader = null;

    private Logger out;

    /*
     * The XML configuration data set
     * -------------------------------------------------------------------------------------
     */

    private Vendor currentVendor;
    private Platform currentPlatform;

    private Map<String,IDecoder> decoders;

    private Map<String, Vendor> vendors;
    private Map<String, Platform> platforms;

    /**
     * The verbosity mode of the logs
     */
    private boolean isVerbose;
    
    /**
     * The configuration file path
     */
    private static String configurationFilePath;

    /*
     * Initialization
     * -------------------------------------------------------------------------------------
     */

    /**
     * Creates the empty configuration
     */
    public Configuration(Logger logger)
    {
        out = logger;
        currentVendor = null;
        currentPlatform = null;
        decoders = new HashMap<String,IDecoder>();
        vendors = new HashMap<String, Vendor>();
        platforms = new HashMap<String, Platform>();
        isVerbose = false;
        // configurationFilePath and version are static, so building a new Configuration also
        // resets the values seen through every other instance.
        configurationFilePath = null;
        // getVersion() returns this empty string until setVersion() is called.
        version = "";
    }

    /**
     * Loads the Configuration XML file
     *
     * @param configurationFilePath The XML file path
     * @param isVerbose True if verbose is wanted, false otherwise
     * @return true if success, false otherwise
     */
    public boolean loadConfiguration(String configurationFilePath, boolean isVerbose)
    {
        if (configurationReader == null) configurationReader = new ConfigurationReader(out);
        this.isVerbose = isVerbose;
        Configuration.configurationFilePath = configurationFilePath;
        InputStream configurationStream = FileHelper.openInputStream(out, this.getClass(), "", configurationFilePath);
        if (configurationStream == null)
        {
            out.print("XML_CONFIGURATION_FILE_ERROR",
            "FILEPATH", configurationFilePath);
            return false;
        }
        // No charset is given, so the file is decoded with the platform default charset.
        Reader reader = new InputStreamReader(configurationStream);
        boolean created = configurationReader.loadConfiguration(this, reader, isVerbose);
        // Closing the reader also closes the stream opened above. A close failure is only logged
        // and does not change the returned result.
        try
        {
            reader.close();
        } catch (IOException e)
        {
            out.print("IO_ERROR", "SYSLOG", e.getMessage());
        }
        return created;
    }

    /**
     * Loads the Configuration XML content from a reader
     *
     * @param reader the XML file reader
     * @param isVerbose True if verbose is wanted, false otherwise
     * @return true if success, false otherwise
     */
    public boolean loadConfiguration(Reader reader, boolean isVerbose)
    {
        // This overload leaves the static configuration path as it is and does not close the
        // reader; the caller keeps ownership of it.
        if (configurationReader == null) configurationReader = new ConfigurationReader(out);
        this.isVerbose = isVerbose;
        return configurationReader.loadConfiguration(this, reader, isVerbose);
    }

    /**
     * Clears the decoders, Vendors and Platforms
     */
    public void init()
    {
        // The current Vendor and Platform and the static path and version are not reset here.
        decoders.clear();
        vendors.clear();
        platforms.clear();
    }

    /**
     * Configuration internal version
     */
    private static String version;

    /**
     * @param version the version to set
     */
    public void setVersion(String version)
    {
        // Instance method writing a static field: the value is shared by all Configuration
        // instances.
        Configuration.version = version;
    }

    /**
     * Instantiates a decoder class, checks its decode method and registers it under the given name
     * @param decoderName the decoder name to add
     * @param className the decoder class to add
     */
    @SuppressWarnings("unchecked")
    public void addDecoder(String decoderName, String className)
    {
        try
        {
            Class clazz = java.lang.Class.forName(className);
            // The decoder is instantiated before its signature is checked, so its public
            // no-argument constructor runs even when the class is then rejected.
            IDecoder instance = (IDecoder)clazz.newInstance();
            // getMethod only finds a public decode(Integer, String), including an inherited one;
            // otherwise NoSuchMethodException is logged below.
            Method method = clazz.getMethod("decode", new Class[]{Integer.class, String.class});
            // decode must be an instance method, since the registered object is called through
            // IDecoder.
            if ((Modifier.STATIC & method.getModifiers()) == Modifier.STATIC)
            {
                out.print("DB_CONFIG_DECODER_STATIC_ERROR",
                "DECODER", decoderName,
                "CLASS", className);
                return;
            }
            // The return type must be exactly String, not a subtype.
            if (method.getReturnType() != String.class)
            {
                out.print("DB_CONFIG_DECODER_RETURN_TYPE_ERROR",
                "DECODER", decoderName,
                "CLASS", className);
                return;
            }
            if (method.getParameterTypes().length != 2)
            {
                out.print("DB_CONFIG_DECODER_PARAMETERS_NUMBER_ERROR",
                "DECODER", decoderName,
                "CLASS", className);
                return;
            }
            else
            {
                if (method.getParameterTypes()[0] != Integer.class)
                {
                    out.print("DB_CONFIG_DECODER_PARAMETER_TYPE_ERROR",
                    "DECODER", decoderName,
                    "CLASS", className);
                    return;
                }
                if (method.getParameterTypes()[1] != String.class)
                {
                    out.print("DB_CONFIG_DECODER_PARAMETER_TYPE_ERROR",
                    "DECODER", decoderName,
                    "CLASS", className);
                    return;
                }
            }
            // A decoder registered again under the same name replaces the earlier one.
            decoders.put(decoderName, instance);
        } catch (ClassNotFoundException e)
        {
            out.print("DB_CONFIG_DECODER_CLASS_NOT_FOUND_ERROR",
                "DECODER", decoderName,
                "CLASS", className,
                "SYSLOG", e.getMessage());
        } catch (SecurityException e)
        {
            out.print("DB_CONFIG_DECODER_SYSTEM_ERROR",
                "DECODER", decoderName,
                "CLASS", className,
                "SYSLOG", e.getMessage());
        } catch (NoSuchMethodException e)
        {
            out.print("DB_CONFIG_DECODER_METHOD_NOT_FOUND_ERROR",
                "DECODER", decoderName,
                "CLASS", className,
                "SYSLOG", e.getMessage());
        } catch (InstantiationException | ClassCastException e)
        {
            // A class that is not a decoder is reported as one that cannot serve as an instance.
            out.print("DB_CONFIG_DECODER_INSTANTIATION_ERROR",
                "DECODER", decoderName,
                "CLASS", className,
                "SYSLOG", e.getMessage());
        } catch (IllegalAccessException e)
        {
            out.print("DB_CONFIG_DECODER_CONSTRUCTOR_ACCESS_ERROR",
                "DECODER", decoderName,
                "CLASS", className,
                "SYSLOG", e.getMessage());
        }
    }

    /**
     * Creates a Vendor, registers it and makes it the current Vendor
     *
     * @param name The Vendor unique name
     * @param driverClassName The Vendor's JDBC driver class name
     * @param fieldNames The names of the fields read by the identification queries
     * @param platforms The names of the Vendor's Platforms
     * @param isDefaultMandatory Whether the Vendor's types are mandatory by default
     */
    public void startVendor(String name, String driverClassName, String fieldNames, String platforms, WeakBoolean isDefaultMandatory)
    {
        // Vendors are keyed by getName(); a duplicate name replaces the earlier Vendor. It stays
        // current until endVendor().
        currentVendor = new Vendor(out, name, driverClassName, fieldNames, platforms, isDefaultMandatory);
        vendors.put(currentVendor.getName(), currentVendor);
    }

    /**
     * Adds an identification query allowing to detect the current vendor
     */
    public void addIdentificationQuery(String query)
    {
        // Only valid between startVendor() and endVendor(), because unlike the methods below there
        // is no null check here.
        currentVendor.addIdentificationQuery(query);
    }

    /**
     * Adds a validation query to the current Vendor and Platform
     */
    public void addValidationQuery(String query, String parameterName)
    {
        // Goes to whichever of Vendor and Platform is open, possibly both. With neither open, the
        // query is dropped.
        if (currentVendor != null) currentVendor.addValidationQuery(query, parameterName);
        if (currentPlatform != null) currentPlatform.addValidationQuery(query, parameterName);
    }

    /**
     * Adds an initialization statement to current Platform
     */
    public void addInitializationStatement(String statement)
    {
        // Only valid between startPlatform() and endPlatform().
        currentPlatform.addInitializationStatement(statement);
    }

    /**
     * Adds a post step statement to current Platform
     */
    public void addPostStepQuery(String statement)
    {
        // Post step queries are stored as the Platform's finalization statements.
        currentPlatform.addFinalizationStatement(statement);
    }

    /**
     * Adds a Parameter to the current Vendor and Platform
     * 
     * @param name The parameter name
     * @param defaultValue The parameter default value
     * @param description The parameter description
     */
    public void addParameter(String name, String defaultValue, String description)
    {
        if (currentVendor != null) currentVendor.addParameter(name, defaultValue, description);
        if (currentPlatform != null) currentPlatform.addParameter(name, defaultValue, description);
    }

    /**
     * Finishes the current Vendor.
     */
    public void endVendor()
    {
        currentVendor = null;
    }

    /**
     * Starts a new database Platform and makes it the current Platform
     *
     * @param name The Platform name
     * @param description The Platform description
     * @param driverClassName The Platform's JDBC driver class name
     * @param compatiblePlatformNames The names of the compatible Platforms
     * @param isDefaultMandatory Whether the Platform's types are mandatory by default
     */
    public void startPlatform(String name, String description, String driverClassName, String compatiblePlatformNames, WeakBoolean isDefaultMandatory)
    {
        // The Platform receives the verbosity in force when it starts and a reference back to this
        // configuration.
        currentPlatform = new Platform(out, isVerbose, this, name, description, driverClassName, compatiblePlatformNames, isDefaultMandatory);
        platforms.put(currentPlatform.getName(), currentPlatform);
    }

    /**
     * Adds a Type to the current Vendor and to the current Platform
     *
     * @param name The type's name
     * @param description The type's description
     * @param injectionMode The injection mode
     * @param isExportable True if the type is exportable, false otherwise
     * @param fieldNames The names of the fields
     * @param identifierFields The identifier fields
     * @param cumulativeFields The cumulative fields
     * @param injectionField The injection field
     * @param injectionParentField The injection parent field
     * @param sourceField The source field
     * @param identificationGroupId The identification group of the type
     * @param nameCategoryName The category of the name field
     * @param namePropertyName The property of the name field
     * @param loopParameter The loop parameter
     * @param sqlQuery The extraction SQL query
     * @param noLoopSqlQuery The extraction SQL query when the loop has nothing
     * @param source The expression determining the source
     * @param isSourceCodeExpandable True if the source code can be expanded, false otherwise
     * @param isMandatory The flag to indicate that the Type is mandatory
     */
    public void addType(String name, String description, InjectionMode injectionMode, boolean isExportable,
    String fieldNames, String identifierFields, String cumulativeFields,
    String injectionField, String injectionParentField, String sourceField, String identificationGroupId, String nameCategoryName,
    String namePropertyName, String loopParameter, String sqlQuery,
    String noLoopSqlQuery, String source,
    boolean isSourceCodeExpandable, WeakBoolean isMandatory)
    {
        // A Type declared while both are open is added to both; with neither open it is ignored.
        if (currentVendor != null)
            currentVendor.addType(name, description, injectionMode, isExportable,
                fieldNames, identifierFields, cumulativeFields,
                injectionField, injectionParentField, sourceField, identificationGroupId, nameCategoryName,
                namePropertyName, loopParameter, sqlQuery,
                noLoopSqlQuery, source,
                isSourceCodeExpandable, isMandatory);
        if (currentPlatform != null)
        {
            currentPlatform.addType(false, name, description, injectionMode, isExportable,
                fieldNames, identifierFields, cumulativeFields,
                injectionField, injectionParentField, sourceField, identificationGroupId, nameCategoryName,
                namePropertyName, loopParameter, sqlQuery,
                noLoopSqlQuery, source,
                isSourceCodeExpandable, isMandatory, WeakBoolean.False);
        }
    }

    /**
     * Closes the current Platform and finalizes its creation
     */
    public void endPlatform()
    {
        // Only Vendors already loaded get this Platform, so a Vendor declared after it in the file
        // is not linked to it. Must follow startPlatform(), because currentPlatform is used
        // without a null check.
        for (Vendor vendor : vendors.values()) vendor.registerPlatform(currentPlatform);
        // Called after registration with the Vendors, then the Platform is closed.
        currentPlatform.created();
        currentPlatform = null;
    }
    
    /**
     * Finalize the XML Database configuration loading
     */
    public void done()
    {
    }

    /**
     * Gets the decoder
     *
     * @param name The decoder name
     * @return The decoder if found, null otherwise
     */
    public IDecoder getDecoder(String name)
    {
        // Null when no decoder was registered under this name, including one whose class failed
        // the checks.
        return decoders.get(name);
    }

    /**
     * Gets the corresponding Database Vendor
     *
     * @param name The corresponding Vendor
     * @return The corresponding Vendor
     */
    public Vendor getVendor(String name)
    {
        return vendors.get(name);
    }

    /**
     * Gets the corresponding Platform
     *
     * @param name The corresponding Platform
     * @return The corresponding Platform
     */
    public Platform getPlatform(String name)
    {
        return platforms.get(name);
    }

    /**
     * @return the Vendors
     */
    public Iterable<Vendor> getVendors()
    {
        // Returns the live map view, so it reflects later registrations and init().
        return vendors.values();
    }

    /**
     * @return the Platforms
     */
    public Iterable<Platform> getPlatforms()
    {
        return platforms.values();
    }

    /**
     * @return the configurationFilePath
     */
    public String getConfigurationFilePath()
    {
        return configurationFilePath;
    }

    /**
     * Dumps the elements
     */
    public void dump()
    {
        out.print("DB_CONFIG_DUMP");
        out.print("DB_CONFIG_DUMP_VENDORS");
        for (Vendor vendor : vendors.values()) vendor.dump();
        out.print("DB_CONFIG_DUMP_PLATFORMS");
        for (Platform platform : platforms.values()) platform.dump();
    }
    
    public static String getTechnicalVersion()
    {
        // Fixed program version, used for the command-line banner; unrelated to getVersion(),
        // which is set from the configuration content.
        return "1.00";
    }
    
    public static String getVersion()
    {
        return version;
    }
}
