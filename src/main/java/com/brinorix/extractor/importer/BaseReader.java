/*
 * Reads an export's manifest.mf through the subclass's openReader and closeReader. It stores every
 * key=value line in an options map and copies the known keys into typed fields, which the getters
 * expose. open runs this manifest read, so the getters reflect the last open call and hold reset
 * defaults before any open. A positive fatal-error count in the manifest makes open fail, while a
 * positive ordinary error count is only logged.
 */
package com.brinorix.extractor.importer;

import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseReader implements IReader {
	private Logger out;
	/**
	 * Every key found in the manifest, including keys that have no typed field; a repeated key
	 * keeps its last value.
	 */
	private Map<String, String> options;
	private String technicalVersion;
	private String configurationVersion;
	private String platform;
	private String exportFormat;
	private String configurationFilePath;
	private int totalImportedRowsNb;
	private int totalExtractionErrorsNb;
	private int totalFatalExtractionErrorsNb;
	private int subFoldersNb;
	private boolean keepLastFileOpen;
	private boolean keepTemporaryFiles;
	
	protected BaseReader(Logger out) {
		this.out = out;
		options = new HashMap<String, String>();
		resetManifestValues();
	}
	
	/**
	 * Gives the manifest values the ones of a new reader, so a manifest without some keys keeps
	 * nothing from an earlier open.
	 */
	private void resetManifestValues() {
		technicalVersion = null;
		configurationVersion = null;
		platform = null;
		exportFormat = null;
		configurationFilePath = null;
		totalImportedRowsNb = 0;
		totalExtractionErrorsNb = 0;
		totalFatalExtractionErrorsNb = 0;
		subFoldersNb = 0;
		keepLastFileOpen = false;
		keepTemporaryFiles = false;
	}
	
	public boolean open(String directoryPath) {
		// The path is not used here; subclasses record it before calling this, since readOptions
		// opens the manifest through them.
		return readOptions();
	}
	
	public void close() {
	}
	
	protected Logger getOut() {
		return out;
	}

	private boolean readOptions() {
		Reader manifestReader;
		StringBuffer manifest;
		String[] lines;
		String option;
		int optionSeparatorPos;

		resetManifestValues();
		
		// Read options from the manifest file
		manifest = new StringBuffer();
		manifestReader = openReader("manifest.mf");
		if (manifestReader == null) {
			return false;
		}
		FileHelper.readFile(out, manifestReader, manifest);
		closeReader(manifestReader);
		
		options.clear();
		lines = StringHelper.getStringArray(manifest.toString(), "\r\n");
		for (String line : lines) {
			// Text before the first '=' is the key and the rest is the value, so "a=b=c" gives key
			// "a" and value "b=c"; lines with no '=' are ignored.
			optionSeparatorPos = line.indexOf("=");
			if (optionSeparatorPos == -1) {
				continue;
			}
			option = line.substring(0, optionSeparatorPos);
			addOption(option, line.substring(optionSeparatorPos + 1));
		}
		
		// A count stored as -1, the fallback addOption gives StringHelper.getInt, passes both
		// checks, so open still succeeds.
		if (totalFatalExtractionErrorsNb > 0) {
			out.print("READER_INVALID_EXPORT", "TOTALFATALEXTRACTIONERRORS", totalFatalExtractionErrorsNb);
			return false;
		}
		if (totalExtractionErrorsNb > 0) {
			out.print("READER_INCOMPLETE_EXPORT", "TOTALEXTRACTIONERRORS", totalExtractionErrorsNb);
		}
		return true;
	}
	
	/**
	 * Also updates the matching typed field, using -1 as the fallback for numeric keys and false
	 * for boolean keys. The manifest key totalExportedRowsNb feeds totalImportedRowsNb.
	 */
	private void addOption(String option, String value) {
		options.put(option, value);
		if ("technicalVersion".equals(option)) {
			technicalVersion = value;
		} else if ("configurationVersion".equals(option)) {
			configurationVersion = value;
		} else if ("platform".equals(option)) {
			platform = value;
		} else if ("configurationFilePath".equals(option)) {
			configurationFilePath = value;
		} else if ("format".equals(option)) {
			exportFormat = value;
		} else if ("totalExportedRowsNb".equals(option)) {
			totalImportedRowsNb = StringHelper.getInt(value, -1);
		} else if ("totalExtractionErrorsNb".equals(option)) {
			totalExtractionErrorsNb = StringHelper.getInt(value, -1);
		} else if ("totalFatalExtractionErrorsNb".equals(option)) {
			totalFatalExtractionErrorsNb = StringHelper.getInt(value, -1);
		} else if ("subFoldersNb".equals(option)) {
			subFoldersNb = StringHelper.getInt(value, -1);
		} else if ("keepLastFileOpen".equals(option)) {
			keepLastFileOpen = StringHelper.getBoolean(value, false);
		} else if ("keepTemporaryFiles".equals(option)) {
			keepTemporaryFiles = StringHelper.getBoolean(value, false);
		}
	}
	
	public String getConfigurationFilePath() {
		return configurationFilePath;
	}

	public String getExportFormat() {
		return exportFormat;
	}
	
	public String getTechnicalVersion() {
		return technicalVersion;
	}
	
	public String getConfigurationVersion() {
		return configurationVersion;
	}
	
	public String getPlatform() {
		return platform;
	}
	
	public int getTotalImportedRowsNb() {
		return totalImportedRowsNb;
	}
	
	public int getTotalExtractionErrorsNb() {
		return totalExtractionErrorsNb;
	}
	
	public int getTotalFatalExtractionErrorsNb() {
		return totalFatalExtractionErrorsNb;
	}
	
	public int getSubFoldersNb() {
		return subFoldersNb;
	}
	
	public boolean keepLastFileOpen() {
		return keepLastFileOpen;
	}
	
	public boolean keepTemporaryFiles() {
		return keepTemporaryFiles;
	}
	
	/**
	 * This is a live view of the map's keys, so the next open changes it.
	 */
	public Iterable<String> getOptionNames() {
		return options.keySet();
	}

	public String getOption(String option) {
		return options.get(option);
	}

	/**
	 * Paths are relative to whatever the subclass opened; a null return for the manifest makes
	 * open fail.
	 */
	public abstract Reader openReader(String filePath);
	public abstract void closeReader(Reader reader);

}
