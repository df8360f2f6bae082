/*
 * Runs one import: importDatabaseModel opens the export with the zip or directory reader and loads
 * the configuration from the given path or from the export. It picks the XML or text row reader
 * from the manifest format, and the platform from the argument or the manifest. It then prepares
 * the result folder, walks the platform's layers, groups and types, and feeds each type's rows
 * into a UAXRowWriter before closing everything and finalizing the folder. Each failure returns -1
 * after closing what was opened so far.
 */
package com.brinorix.extractor.importer;

import com.brinorix.extractor.configuration.Configuration;
import com.brinorix.extractor.configuration.InjectionMode;
import com.brinorix.extractor.configuration.Platform;
import com.brinorix.extractor.configuration.Type;
import com.brinorix.extractor.configuration.TypeGroup;
import com.brinorix.extractor.configuration.TypeGroupsLayer;
import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.io.Reader;

public class Importer {
	/**
	 * Passing this exact string as the result folder writes nothing to disk: no folder is prepared
	 * or finalized, types are announced but not read, and the configuration is dumped at the end.
	 */
	private static final String NULL_TARGET = "null";
	private Logger out;
	// Configuration
	private Configuration configuration;
	// Input readers
	private IReader zipReader;
	private IReader fileReader;
	// Row readers
	private IRowReader xmlRowReader;
	private IRowReader textRowReader;
	// Statistics
	private long maxUsedMemory;

	public Importer(Logger out) {
		this.out = out;
		this.configuration = new Configuration(out);
		this.zipReader = new ZipReader(out);
		this.fileReader = new FileReader(out);
		this.xmlRowReader = new XmlRowReader(out);
		this.textRowReader = new TextRowReader(out);
		maxUsedMemory = 0;
	}
	
	/**
	 * Returns the number of rows read over all types, 0 when the null target skips reading, or -1
	 * on any failure.
	 */
	public final int importDatabaseModel(String exportFilePath, String resultFolderPath, boolean dispatchToSubFolders, boolean zipTargetFolder, String configurationFilePath, String platform, boolean isZipFormat, boolean generateSources, boolean generateUAXSources, boolean generateUAXDirectory, boolean useRelativePaths, boolean useUTF8, boolean verifyConfigurationFile, boolean isVerbose) {
		boolean result;
		IReader rowsReader;
		IRowInterpreter rowsWriter;
		String exportFormat;
		IRowReader rowReader;
		Reader reader;
		Platform sourcePlatform;
		int totalRowNb;
		int rowNb;
		long startTimestampInMillis;
		long elapsedTimeInMillis;
		
		// Open the file reader
		rowsReader = (isZipFormat ? zipReader : fileReader);
		if(!rowsReader.open(exportFilePath)) {
			out.print("DB_IMPORTER_SOURCE_FILE_ERROR", "FILEPATH", exportFilePath);
			return -1;
		}
		
		// Open the configuration file
		reader = null;
		if (StringHelper.isNull(configurationFilePath)) {
			// Configuration stored in the export itself
			configurationFilePath = rowsReader.getConfigurationFilePath();
			reader = rowsReader.openReader(configurationFilePath);
			// A configuration missing from the export fails the import as one that cannot be read.
			result = false;
			if (reader != null) {
				result = configuration.loadConfiguration(reader, verifyConfigurationFile);
				rowsReader.closeReader(reader);
			}
		} else {
			result = configuration.loadConfiguration(configurationFilePath, verifyConfigurationFile);
		}
		if (!result) {
			out.print("DB_IMPORTER_CONFIGURATION_FILE_ERROR", "FILEPATH", configurationFilePath);
			rowsReader.close();
			return -1;
		}
		
		// Select the adapted row reader, depending on the format
		exportFormat = rowsReader.getExportFormat();
		// Text is the default, so a missing or unknown format, such as null, also uses the text
		// reader.
		rowReader = textRowReader;
		if ("xml".equals(exportFormat)) {
			rowReader = xmlRowReader;
		} else if ("text".equals(exportFormat)) {
			rowReader = textRowReader;
		}
		// Verbose output is never passed on to the row reader; it only governs this method's
		// memory and per-type logs.
		rowReader.setGenerateOptions(generateSources, generateUAXSources, generateUAXDirectory, useRelativePaths, false);
		rowReader.setReader(rowsReader);
		
		// Select the source platform
		if (StringHelper.isNull(platform)) {
			// An explicit platform argument wins over the manifest's platform.
			platform = rowsReader.getPlatform();
		}
		sourcePlatform = configuration.getPlatform(platform);
		if (sourcePlatform == null) {
			out.print("DB_IMPORTER_UNKNOWN_PLATFORM_ERROR", "PLATFORM", platform);
			rowsReader.close();
			return -1;
		}
		
		// Initialize statistics
		if (isVerbose) {
			StringHelper.logMemory(out, false, "", null);
		}
		
		// Open for all layers
		rowReader.openDataSet(resultFolderPath);
		
		// The sub-folder count comes from the manifest's row total and sub-folder count; see
		// getSubFoldersNb.
		if (!initializeTargetFolder(resultFolderPath, getSubFoldersNb(dispatchToSubFolders, rowsReader.getTotalImportedRowsNb(), rowsReader.getSubFoldersNb()))) {
			rowReader.closeDataSet();
			rowsReader.close();
			return -1;
		}
		// 2 ways of writing export result:
		// - on disk (result folder has been specified)
		// - in memory (will be put in configuration manager - not a real case)
		rowsWriter = NULL_TARGET.equals(resultFolderPath) ? null : new UAXRowWriter(out, useUTF8, rowsReader.keepLastFileOpen());
		
		// Proceed all layers
		totalRowNb = 0;
		for (TypeGroupsLayer layer : sourcePlatform.getSourceGroupsLayers()) {
			out.print("DB_IMPORTER_START_LAYER", "LAYER", layer.getLayerLevel());
			for(TypeGroup typeGroup : layer) {
				for(Type type : typeGroup.getTypes()) {
					// Ignore type depending on properties
					if (type.getInjectionMode() == InjectionMode.None) {
						continue;
					}
					out.print("DB_IMPORTER_START_TYPE", "TYPE", type.getDescription());
					if (rowsWriter == null) {
						continue;
					}
					// Proceed type
					startTimestampInMillis = System.currentTimeMillis();
					reader = rowReader.openType(type);
					rowNb = rowReader.readRows(reader, rowsWriter);
					rowReader.closeType(reader);
					// A type that cannot be read fails the import.
					if (rowNb == -1) {
						// Cleanup runs writer, then data set, then source, the same order as a
						// normal end.
						rowsWriter.done();
						rowReader.closeDataSet();
						rowsReader.close();
						return -1;
					}
					elapsedTimeInMillis = System.currentTimeMillis() - startTimestampInMillis;
					// Sampled after every type, so the peak reflects memory just after each type
					// finishes.
					useMemory(StringHelper.getUsedMemory(false));
					if (isVerbose) {
						// The rate is rows per second computed from milliseconds, e.g. 5000 rows
						// in 250 ms gives 20000 rows/s; zero elapsed time prints N/A instead of
						// dividing by zero.
						out.print("DB_IMPORTER_END_TYPE", "ROWS_NB", rowNb, "TYPE", type.getDescription(), "DURATION", elapsedTimeInMillis, "RATE", (elapsedTimeInMillis != 0) ? ((1000L * rowNb) / elapsedTimeInMillis) + " rows/s" : "N/A");
					}
					totalRowNb += rowNb;
				}
			}
		}
		
		if (rowsWriter != null) {
			rowsWriter.done();
		}
		rowReader.closeDataSet();
		rowsReader.close();
		
		// Finalizing, with optional zipping, happens only after the writer and readers are closed,
		// so the writer has been flushed first.
		if (!finalizeTargetFolder(resultFolderPath, zipTargetFolder)) {
			return -1;
		}
		
		if (rowsWriter == null) {
			// Nothing saved on disk => dump configuration
			configuration.dump();
		}
		
		return totalRowNb;
	}
	
	/**
	 * Gives 1 when the files are not dispatched. A positive manifest count wins; otherwise the
	 * count grows with rows, e.g. 120,000,000 rows gives 499. A manifest value of -1 also falls
	 * through to the table.
	 */
	private static int getSubFoldersNb(boolean dispatchToSubFolders, int totalRowsNb, int subFoldersNb) {
		if (!dispatchToSubFolders) {
			return 1;
		}
		if (subFoldersNb > 0) {
			return subFoldersNb;
		}
		// The bounds are strict, so exactly 50,000,000 rows gives 251, and 2,000,000,000 rows or
		// more gives 1999.
		if (totalRowsNb < 50000000) {
			return 101;
		}
		if (totalRowsNb < 100000000) {
			return 251;
		}
		if (totalRowsNb < 200000000) {
			return 499;
		}
		if (totalRowsNb < 250000000) {
			return 751;
		}
		if (totalRowsNb < 500000000) {
			return 997;
		}
		if (totalRowsNb < 1250000000) {
			return 1249;
		}
		if (totalRowsNb < 2000000000) {
			return 1499;
		}
		return 1999;
	}
	
	private final boolean initializeTargetFolder(String targetFolderPath, int subFoldersNb) {
		if (NULL_TARGET.equals(targetFolderPath)) {
			return true;
		}
		// A folder that cannot be prepared stops the import before any type is read.
		return FileHelper.initializeStorageFolder(out, subFoldersNb, targetFolderPath, "*.mf;*.uax;*.src;*.tmp");
	}
	
	private final boolean finalizeTargetFolder(String targetFolderPath, boolean zipTargetFolder) {
		if (NULL_TARGET.equals(targetFolderPath)) {
			return true;
		}
		return FileHelper.finalizeStorageFolder(out, targetFolderPath, zipTargetFolder);
	}
		
	private final void useMemory(long usedMemory) {
		// Keeps the largest value seen, never lowering it.
		if (usedMemory > maxUsedMemory) {
			maxUsedMemory = usedMemory;
		}
	}

	public final long getMaxUsedMemory() {
		return maxUsedMemory;
	}
}
