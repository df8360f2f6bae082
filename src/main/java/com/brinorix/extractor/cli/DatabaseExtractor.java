/*
 * Runs a database extraction from the command line: the constructor declares the options,
 * checkOptions rejects runs missing required values, and process loads a configuration file,
 * connects, and exports through DatabaseExporter. Failures at each stage become error codes. The
 * inner providers compute option choices and the extra-parameter sub-options from a
 * GUIConfiguration read from the file named by the "config" option. They share three pieces of
 * state on the outer instance: the loaded configuration, the path it came from, and the set of
 * activated loaders. ConfigurationLoader.loadConfiguration uses that state to reload when the path
 * changes and to tell each provider whether to rebuild.
 */
package com.brinorix.extractor.cli;

import com.brinorix.cli.CommandLineApplication;
import com.brinorix.extractor.configuration.Configuration;
import com.brinorix.extractor.configuration.Parameter;
import com.brinorix.extractor.configuration.Platform;
import com.brinorix.extractor.configuration.Vendor;
import com.brinorix.extractor.exporter.DatabaseExporter;
import com.brinorix.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseExtractor extends CommandLineApplication {

	/**
	 * Holds the loaders whose cached content matches the loaded configuration. A loader joins when
	 * it reads the configuration through getConfiguration. The set is emptied whenever the
	 * configuration path changes, so every provider rebuilds on its next call.
	 */
	private Set<ConfigurationLoader> activatedConfigurationLoaders;
	/**
	 * Path of the configuration last loaded for the providers. It is null until a provider first
	 * triggers a load, and it is set before loading, even if that load then fails.
	 */
	private String currentConfigurationFilePath;
	/**
	 * Created on first use by getCurrentConfiguration, then reused for every later reload.
	 */
	private GUIConfiguration currentConfiguration;
	
	protected DatabaseExtractor() {
		super("DatabaseExtractor", Configuration.getTechnicalVersion(), "Copyright (c) 2010 Example Vendor");
		
		// The choices come from the provider, computed from the loaded configuration rather than
		// fixed here.
		addEnumOption("Source", "vendor", "Database Vendor", "Vendor", "Oracle", new VendorsProvider());
		addEnumOption("Source", "driver", "JDBC Driver", "JDBCDriver", "oracle.jdbc.OracleDriver", new DriversProvider());
		addStringOption("Source", "url", "Database URL", "Database URL", "jdbc:oracle:thin:@<server name>:1521:<instance name>");
		addStringOption("Source", "user", "User", "User", "<user name>");
		addPasswordOption("Source", "password", "Password", "Password");
		
		// Its sub-options come from the parameters declared by vendors and platforms. The group's
		// value is a "name=value;name=value" string, which process passes to exportServer as
		// additionalParameters.
		addGroupOption("Source", "parameters", "Database Parameters", "Database Parameters", "", new ExtraParametersOptionsProvider());
		
		addBooleanOption("Options", "v", "Verbose Listing", "Verbose", "true");
		addFileOption("Options", "target", "Extraction File Path", "Extraction File Path", "exportResults", "*.*");
		addInternalFileOption("Options", "config", "Configuration File Path", "Configuration File Path", "CASTDatabase.config", "*.config");

		addEnumOption("Advanced", OptionMode.Advanced, "platform", "Database Platform", "Platform", "", new PlatformsProvider());
		setOutputOption(addFileOption("Advanced", OptionMode.Advanced, "l", "Log File Path", "Log File", "", "*.*"));
		addBooleanOption("Advanced", OptionMode.Advanced, "logtime", "Log Time", "Log Time", "true");
		
		addBooleanOption("Expert", OptionMode.Expert, "zip", "Zip Packaging", "Zip Packaging", "true");
		// Fixed choices xml, text and test_sql, with text as the default.
		addEnumOption("Expert", OptionMode.Expert, "format", "Export Format (xml, text, test_sql)", "Export Format", "text", "xml", "text", "test_sql");
		addStringOption("Expert", OptionMode.Expert, "idcachefolder", "Internal ID Cache Folder Path", "Internal ID Cache Folder Path", "");
		addBooleanOption("Expert", OptionMode.Expert, "multithreaded", "Multithreaded Export", "Multithreaded Export", "false");
		addStringOption("Expert", OptionMode.Expert, "checktype", "Check a Specific Type Export", "Type To Check", "");
		addBooleanOption("Expert", OptionMode.Expert, "checkconfig", "Verbose Configuration Loading", "Verbose Configuration", "false");
		addBooleanOption("Expert", OptionMode.Expert, "abortonfatal", "Abort on Fatal Error", "Abort on Fatal Error", "false");
		
		activatedConfigurationLoaders = new HashSet<ConfigurationLoader>();
		currentConfigurationFilePath = null;
		currentConfiguration = null;
	}
	
	/**
	 * Returns false if url, config, target or format is empty.
	 */
	@Override
	protected boolean checkOptions() {
		String url = getStringOption("url");
		
		if(StringHelper.isNull(url))
			return false;

		String configurationFilePath = getStringOption("config");
		if(StringHelper.isNull(configurationFilePath))
			return false;

		String vendor = getStringOption("vendor");
		String platform = getStringOption("platform");
		// Only one of vendor and platform is required; for example, an empty vendor with a
		// platform set still passes.
		if(StringHelper.isNull(vendor) && StringHelper.isNull(platform))
			return false;

		String target = getStringOption("target");
		if(StringHelper.isNull(target))
			return false;

		String format = getStringOption("format");
		if(StringHelper.isNull(format))
			return false;
		
		return true;
	}
	
	String getConfigurationFilePath() {
		return getStringOption("config");
	}
	
	Set<ConfigurationLoader> getActivatedConfigurationLoaders() {
		return activatedConfigurationLoaders;
	}
	
	String getCurrentConfigurationFilePath() {
		return currentConfigurationFilePath;
	}
	
	void setCurrentConfigurationFilePath(String currentConfigurationFilePath) {
		this.currentConfigurationFilePath = currentConfigurationFilePath;
	}
	
	/**
	 * Creates one configuration bound to the application's logger and shares it among all
	 * providers.
	 */
	GUIConfiguration getCurrentConfiguration() {
		if(currentConfiguration == null)
			currentConfiguration = new GUIConfiguration(out);
		return currentConfiguration;
	}
	
	/**
	 * Builds a Regular-mode string option in the Source section for one extra parameter, using the
	 * parameter name as both option name and label.
	 */
	IOption createSubOption(String name, String description, String value) {
		return createStringOption("Source", OptionMode.Regular, name, description, name, value);
	}
	
	/**
	 * The steps are nested: the configuration must load before connecting, and the connection must
	 * succeed before exporting. A load failure sets error code 1001, a connection failure sets
	 * 2000, and a negative export result becomes the error code as is.
	 */
	@Override
	protected void process() {
		String driver = getStringOption("driver");
		String url = getStringOption("url");
		String user = getStringOption("user");
		String password = getStringOption("password");
		String vendor = getStringOption("vendor");
		String platform = getStringOption("platform");
		String target = getStringOption("target");
		String configurationFilePath = getConfigurationFilePath();
		String format = getStringOption("format");
		boolean zip = getBooleanOption("zip");
		boolean isMultithreaded = getBooleanOption("multithreaded");
		String additionalParameters = getStringOption("parameters");
		boolean exportDetails = true;
		
		String internalIDCacheFolder = getStringOption("idcachefolder");
		String checkType = getStringOption("checktype");
		
		boolean configurationLogging = getBooleanOption("checkconfig");
		boolean abortOnFatal = getBooleanOption("abortonfatal");
		boolean isVerbose = getBooleanOption("v");
		out.setTimestampMode(getBooleanOption("logtime"));
		
		DatabaseExporter exporter = new DatabaseExporter(out);
		
		if(exporter.loadConfiguration(configurationFilePath, configurationLogging))
		{
			if(exporter.connect(vendor, platform, driver, url, user, password))
			{
				out.print("DB_EXTRACTOR_START_SERVER_SCAN");
				out.print("DB_EXTRACTOR_TARGET", "TARGET_PATH", target);
				
				// Measures wall-clock milliseconds around exportServer only, so connection time is
				// excluded.
				long start = System.currentTimeMillis();
				int result = exporter.exportServer(target, format, zip, isMultithreaded, additionalParameters, exportDetails, internalIDCacheFolder, checkType, isVerbose, abortOnFatal);
				long duration = System.currentTimeMillis() - start;
				
				// A non-negative result is a row count. The rate is 1000*rows/duration, so 5000
				// rows in 2000 ms gives 2500 rows/s. Multiplying by 1000L first keeps integer
				// precision, and a zero duration prints N/A instead of dividing by zero.
				if(result >= 0)
					out.print("DB_EXTRACTOR_END_SERVER_SCAN",
							"DURATION", duration,
							"ROWS_NB", result,
							"RATE", duration != 0? ((1000L * result) / duration) + " rows/s" : "N/A");
				else
					setErrorCode(result);
				// Runs after both a successful and a failed export, so memory is reported and the
				// connection closed either way.
				out.print("DB_EXTRACTOR_MEMORY_USE", "USED_MEMORY", exporter.getMaxUsedMemory());
				out.println();
				exporter.disconnect();
			}
			else
				setErrorCode(2000);
		}
		else
			setErrorCode(1001);
	}
	
	public static void main(String[] args) {
		new DatabaseExtractor().run(args);
	}
	
	/**
	 * Lists driver class names from vendors first, then platforms; addValue drops duplicates.
	 */
	class DriversProvider extends ConfigurationValuesProvider {

		@Override
		protected void fillValues() {
			Iterable<Vendor> vendors = getConfiguration().getVendors();

			if(vendors != null)
				for(Vendor vendor : vendors)
					addValue(vendor.getDriverClassName());
			
			Iterable<Platform> platforms = getConfiguration().getPlatforms();

			if(platforms != null)
				for(Platform platform : platforms)
					addValue(platform.getDriverClassName());
		}
	}
	
	class PlatformsProvider extends ConfigurationValuesProvider {

		@Override
		protected void fillValues() {
			// The empty first entry lets platform stay unset, which checkOptions accepts when a
			// vendor is given.
			addValue("");
			Iterable<Platform> platforms = getConfiguration().getPlatforms();
			
			if(platforms != null)
				for(Platform platform : platforms)
					addValue(platform.getName());
		}
	}
	
	class VendorsProvider extends ConfigurationValuesProvider {

		@Override
		protected void fillValues() {
			Iterable<Vendor> vendors = getConfiguration().getVendors();

			if(vendors != null)
				for(Vendor vendor : vendors)
					addValue(vendor.getName());
			// The empty entry comes last, after the vendor names, so vendor can be cleared when a
			// platform is chosen instead.
			addValue("");
		}
	}
	
	/**
	 * Caches a list of choices and rebuilds it through fillValues only when loadConfiguration asks
	 * for a refresh.
	 */
	private abstract class ConfigurationValuesProvider extends ConfigurationLoader implements IValuesProvider {
		
		private List<String> values;
		private String[] nullValuesArray;
		
		ConfigurationValuesProvider() {
			super();
			
			values = new ArrayList<String>();
			nullValuesArray = new String[0];
		}
		
		@Override
		public String[] getValues() {
			String[] valuesArray;
			// The outcome picks one of three paths: -1 returns an empty array, 1 clears and
			// refills the list, and 0 reuses the cached list. Refilling goes through
			// getConfiguration, which marks this provider activated, so later calls return 0 until
			// the path changes.
			int refresh = loadConfiguration();

			if(refresh < 0)
				return nullValuesArray;
			else if(refresh > 0)
			{
				values.clear();
				fillValues();
			}

			int i = 0;
			valuesArray = new String[values.size()];

			for(String value : values) {
				valuesArray[i] = value;
				i++;
			}
			
			return valuesArray;
		}
		
		/**
		 * Keeps first-seen order and skips repeats by a linear search.
		 */
		protected final void addValue(String value) {
			if(values.contains(value))
				return;
			values.add(value);
		}
		
		protected abstract void fillValues();
	}
	
	/**
	 * Builds the sub-options of the parameters group and converts between the group's
	 * semicolon-separated string and the individual option values.
	 */
	private class ExtraParametersOptionsProvider extends ConfigurationLoader implements IOptionsProvider {
		
		private List<IOption> options;
		private IOption[] nullOptionsArray;
		/**
		 * Maps each parameter name to its value, parsed from the group string by
		 * fillParameterValues and also updated from the sub-options in setValue.
		 */
		Map<String, String> parameterValues;
		
		ExtraParametersOptionsProvider() {
			super();
			
			options = new ArrayList<IOption>();
			nullOptionsArray = new IOption[0];
			parameterValues = new HashMap<String, String>();
		}
		
		@Override
		public IOption[] getOptions(IOption currentContainer) {
			IOption[] optionsList;
			// Same refresh rule as in ConfigurationValuesProvider: failure yields no options, and
			// a refresh rebuilds them from the configuration.
			int refresh = loadConfiguration();

			if(refresh < 0)
				return nullOptionsArray;
			else if(refresh > 0)
			{
				options.clear();
				createOptions(currentContainer);
			}
				
			optionsList = new IOption[options.size()];
			int i = 0;
			for(IOption option : options) {
				optionsList[i] = option;
				i++;
			}

			return optionsList;
		}
		
		/**
		 * Joins the non-empty sub-option values as name=value pairs separated by ';'. For example,
		 * a="1", b="" and c="x" give "a=1;c=x". Empty values are still recorded in
		 * parameterValues.
		 */
		@Override
		public void setValue(IOption currentContainer) {
			String value = "";
			boolean firstAdded = true;

			for(IOption option : options) {
				String name = option.getName();
				String subValue = option.getValue();
				
				parameterValues.put(name, subValue);
				
				if(StringHelper.isNull(subValue))
					continue;
				
				if(firstAdded)
					firstAdded = false;
				else
					value = value + ";";
				
				value = value + name;
				value = value + "=";
				value = value + subValue;
			}
			
			currentContainer.setValue(value);
		}
		
		/**
		 * Pushes the group string back into each sub-option; any name absent from the string gets
		 * "".
		 */
		@Override
		public void setValues(IOption currentContainer) {
			fillParameterValues(currentContainer);

			for(IOption option : options) {
				String name = option.getName();
				String value = parameterValues.get(name);
				
				if(value == null)
					value = "";
				option.setValue(value);
			}
		}
		
		/**
		 * Vendor parameters are added before platform parameters. addOption ignores a name already
		 * present, so the first declaration of a name wins.
		 */
		private void createOptions(IOption currentContainer) {
			fillParameterValues(currentContainer);
			
			Iterable<Vendor> vendors = getConfiguration().getVendors();
			if(vendors != null)
				for(Vendor vendor : vendors)
					for(Parameter parameter : vendor.getDeclaredParameters())
						addOption(parameter);
			
			Iterable<Platform> platforms = getConfiguration().getPlatforms();
			if(platforms != null)
				for(Platform platform : platforms)
					for(Parameter parameter : platform.getDeclaredParameters())
						addOption(parameter);
			
			// The group takes the values of its new options, defaults included.
			setValue(currentContainer);
		}
		
		private void fillParameterValues(IOption currentContainer) {
			parameterValues.clear();

			String value = currentContainer.getValue();
			if(!StringHelper.isNull(value))
			{
				// Splits on ';' and then at the first '=', so "a=b=c" gives name a with value
				// "b=c". Entries without '=' are ignored.
				String[] settings = value.split(";");
				
				for(String setting : settings)
				{
					int index = setting.indexOf("=");
					
					if(index != -1)
					{
						String name = setting.substring(0, index);
						String subValue = setting.substring(index + 1);
						
						parameterValues.put(name, subValue);
					}
				}
			}
		}
		
		/**
		 * A value already in the group string is kept; if it is missing or empty, the parameter's
		 * default is used.
		 */
		private final void addOption(Parameter parameter) {
			String name = parameter.getName();
			
			for(IOption option : options)
				if(StringHelper.isEqual(option.getName(), name))
					return;
			
			String value = parameterValues.get(name);
			if(StringHelper.isNull(value))
				value = parameter.getDefaultValue();
			IOption option = createSubOption(name, parameter.getDescription(), value);
			options.add(option);
		}
	}
	
	private class ConfigurationLoader {
		
		ConfigurationLoader() {}

		// Returns -1 if the configuration failed to load, 1 if this loader must refresh its content, 0 otherwise
		protected int loadConfiguration() {
			String configurationFilePath = getConfigurationFilePath();
			
			// The path has changed: record it, clear the activated set so every provider
			// refreshes, then reload. The result is -1 on failure and 1 on success. Because the
			// path is recorded first, a later call with the same path does not retry the load.
			if(!StringHelper.isEqual(getCurrentConfigurationFilePath(), configurationFilePath))
			{
				setCurrentConfigurationFilePath(configurationFilePath);
				
				getActivatedConfigurationLoaders().clear();
				return !getCurrentConfiguration().loadConfiguration(configurationFilePath, false) ? -1 : 1;
			}
			// Same path: returns 0 if this loader has read the configuration since the last load,
			// otherwise 1.
			return getActivatedConfigurationLoaders().contains(this) ? 0 : 1;
		}
		
		/**
		 * Reading the configuration through this method is what marks the loader as up to date.
		 */
		protected GUIConfiguration getConfiguration() {
			getActivatedConfigurationLoaders().add(this);
			return getCurrentConfiguration();
		}
	}
}
