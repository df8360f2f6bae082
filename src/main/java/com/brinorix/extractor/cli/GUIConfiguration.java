/*
 * Receives callbacks from ConfigurationReader while it parses a configuration file, keeping only
 * the vendors and platforms with their declared parameters. Query, type, decoder, version and done
 * callbacks do nothing. startVendor and startPlatform open the current entry, addParameter
 * attaches to whichever entry is open, and the matching end call closes it. The collected lists
 * are exposed through getVendors and getPlatforms.
 */
package com.brinorix.extractor.cli;

import com.brinorix.extractor.configuration.ConfigurationReader;
import com.brinorix.extractor.configuration.IConfigurationInterpreter;
import com.brinorix.extractor.configuration.InjectionMode;
import com.brinorix.extractor.configuration.Platform;
import com.brinorix.extractor.configuration.Vendor;
import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;
import com.brinorix.util.WeakBoolean;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class GUIConfiguration implements IConfigurationInterpreter {

	/**
	 * One reader is shared by all instances; it is created on the first load, using the logger of
	 * that instance.
	 */
	private static ConfigurationReader configurationReader = null;
	
	private Logger out;
	private List<Vendor> vendors;
	private List<Platform> platforms;
	private Vendor currentVendor;
	private Platform currentPlatform;
	private boolean isVerbose;
	
	public GUIConfiguration(Logger out) {
		this.out = out;
	
		vendors = new ArrayList<Vendor>();
		platforms = new ArrayList<Platform>();
		isVerbose = false;
	}

	public boolean loadConfiguration(String configurationFilePath, boolean isVerbose) {
		if(configurationReader == null)
			configurationReader = new ConfigurationReader(out);
		
		boolean result;
		this.isVerbose = isVerbose;
		
		// A null stream means the file could not be opened; the error is logged and the load
		// reports failure.
		InputStream stream = FileHelper.openInputStream(out, getClass(), "", configurationFilePath);
		if(stream == null)
		{
			out.print("XML_CONFIGURATION_FILE_ERROR", "FILEPATH", configurationFilePath);
			return false;
		}
		Reader reader = new InputStreamReader(stream);
		// The reader calls back into this object while parsing. Its success flag is returned, and
		// a failure to close the reader is only logged.
		result = configurationReader.loadConfiguration(this, reader, isVerbose);
		try {
			reader.close();
		}
		catch(IOException e) {
			out.print("IO_ERROR", "SYSLOG", e.getMessage());
		}
		return result;
	}
	
	@Override
	public void init() {
		vendors.clear();
		platforms.clear();
	}

	@Override
	public void setVersion(String version) {
	}

	@Override
	public void addDecoder(String name, String className) {
	}

	@Override
	public void startVendor(String name, String driverClassName, String fieldNames, String platforms, WeakBoolean isDefaultMandatory) {
		currentVendor = new Vendor(out, name, driverClassName, fieldNames, platforms, isDefaultMandatory);
		vendors.add(currentVendor);
	}

	@Override
	public void addIdentificationQuery(String sql) {
	}

	@Override
	public void addInitializationStatement(String statement) {
	}

	@Override
	public void addPostStepQuery(String sql) {
	}
	
	@Override
	public void addValidationQuery(String sql, String parameterName) {
	}
	
	@Override
	public void addParameter(String name, String defaultValue, String description) {
		if(currentVendor != null)
			currentVendor.addParameter(name, defaultValue, description);
		if(currentPlatform != null)
			currentPlatform.addParameter(name, defaultValue, description);
	}

	@Override
	public void endVendor() {
		currentVendor = null;
	}

	@Override
	public void startPlatform(String name, String description, String driverClassName, String compatiblePlatformNames, WeakBoolean isDefaultMandatory) {
		// Passes the verbosity from the latest loadConfiguration call.
		currentPlatform = new Platform(out, isVerbose, null, name, description, driverClassName, compatiblePlatformNames, isDefaultMandatory);
		platforms.add(currentPlatform);
	}

	@Override
	public void addType(String name, String description, InjectionMode injectionMode, 
			boolean isExportable, String fieldNames, String identifierFields,
			String cumulativeFields, String injectionField, String injectionParentField, String sourceField, String identificationGroupId, 
			String nameCategoryName, String namePropertyName, String loopParameter, String sqlQuery, String noLoopSqlQuery, String source, boolean isSourceCodeExpandable, WeakBoolean isMandatory
		) {
	}

	@Override
	public void endPlatform() {
		currentPlatform = null;
	}

	@Override
	public void done() {
	}
	
	public Iterable<Vendor> getVendors() {
		return vendors;
	}
	
	public Iterable<Platform> getPlatforms() {
		return platforms;
	}
}
