package com.brinorix.extractor.exporter;

import com.brinorix.extractor.configuration.Configuration;
import com.brinorix.extractor.configuration.Platform;
import com.brinorix.extractor.configuration.Type;
import com.brinorix.extractor.configuration.TypeGroup;
import com.brinorix.extractor.configuration.TypeGroupsLayer;
import com.brinorix.extractor.configuration.Vendor;
import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.util.List;

/**
 * Common generic exporter.
 * <p>
 * This exporter can retrieve configuration information on a given vendor / platform and export it using a given row writer.
 */
public abstract class Exporter {

	// The object used to write messages.
	private Logger out;

	// Reference to the configuration to express the vendors, platforms and type groups.
	private Configuration configuration;

	// Writers into archive files or into plain files.
	private IWriter zipWriter;
	/**
	 * Both writers are created once, and one is chosen per export by the zip flag.
	 */
	private IWriter fileWriter;

	// Type of writing output.
	private IRowWriter nullRowWriter;
	/**
	 * Row writers are created once and reused by every export on this instance.
	 */
	private IRowWriter xmlRowWriter;
	private IRowWriter textRowWriter;
	
	// Shared number of started identification group exporters, at any time.
	private int startedIdentificationGroupExportersNb;

	// Number of global exported rows (shared).
	private int totalRowsNb;

	// Number of extraction errors (shared).
	private int totalErrorsNb;

	// Number of fatal extraction errors (shared).
	private int totalFatalErrorsNb;

	// Maximum used memory to do the exports (shared).
	private long maxUsedMemory;
	
	// Current vendor to export.
	private Vendor currentVendor;
	
	// Current platform to export.
	private Platform currentPlatform;
	
    /************************ PUBLIC METHODS *********************/

	/**
	 * Base constructor.
	 * <p>
	 * The vendor/platform information are empty at creation time.
	 * @param out the object used to write messages
	 */
	protected Exporter(Logger out) {
		this.out = out;
		configuration = new Configuration(out);
		zipWriter = new ZipWriter(out);
		fileWriter = new FileWriter(out);
		nullRowWriter = new NullRowWriter();
		xmlRowWriter = new XmlRowWriter(out);
		textRowWriter = new TextRowWriter(out);
		// The counters are set only here, so repeated export calls on one instance add to the
		// previous totals.
		startedIdentificationGroupExportersNb = 0;
		totalRowsNb = 0;
		totalErrorsNb = 0;
		totalFatalErrorsNb = 0;
		maxUsedMemory = 0;
		currentVendor = null;
		currentPlatform = null;
	}

	/**
	 * Load the configuration file.
	 *
	 * @param path configuration file's path
	 * @param isVerbose True for a verbose loading of the configuration
	 * @return true if the configuration file is properly built, false otherwise.
	 */
	public final boolean loadConfiguration(String path, boolean isVerbose) {
		return configuration.loadConfiguration(path, isVerbose);
	}
	
	/************************ GETTERS *********************/

	/**
	 * Return the output logger.
	 * @return the output logger.
	 */
	protected final Logger getOut(){
		return out;
	}
	
	/**
	 * Return the configuration of the exporter.
	 * @return the exporter configuration.
	 */
	public final Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Set the current vendor of the exporter.
	 * @param currentVendor current vendor to be set. The current vendor may be <code>null</code>
	 */
	protected final void setCurrentVendor(Vendor currentVendor) {
		this.currentVendor = currentVendor;
	}

	/**
	 * Return the current vendor of the exporter.
	 * @return the current vendor. The result may be <code>null</code>
	 */
	protected final Vendor getCurrentVendor() {
		return currentVendor;
	}
	
	/**
	 * Set the current platform of the exporter.
	 * @param currentPlatform current platform to be set. The current platform can not be <code>null</code>
	 */
	protected final void setCurrentPlatform(Platform currentPlatform) {
		this.currentPlatform = currentPlatform;
	}

	/**
	 * Return the current platform of the exporter.
	 * @return the current platform. The result can not be <code>null</code>
	 */
	protected final Platform getCurrentPlatform() {
		return currentPlatform;
	}
	
    /************************ EXPORT METHODS *********************/
	
	/**
	 * Main export method.
	 * 
	 * @param dataSetName output data set name. This name can be for example a directory path or a file name, according to the implementation of the writer
	 * @param format output format of the extracted data(among <code>text</code>, <code>xml</code> or "" (flat files))
	 * @param zip when "false", write the extracted data in a directory. when "true", write the extracted data in a zip
	 * @param multiThreaded when true, use multiple threads to extract data, improving extraction speed (when the output format supports it)
	 * @param options platform-specific options, as a semicolon separated list of <code>name=value</code> tags
	 * @param verbose verbose mode(for debug purposes)
	 * @param stopOnFatalError stops the exporter at the first fatal error encountered
	 * @param exportDetails flag for the export of CAST internal details
	 * @param tempFolder path to a temporary folder where files must be written instead of directly exported in the output directory
	 * @param restrictedTypeName name of a unique type whose layer must be exported
	 * @return the total number of written rows, the negated number of fatal errors if any, or -1 on failure
	 */
	public final int export(String dataSetName, String format, boolean zip, boolean multiThreaded, String options, boolean exportDetails, String tempFolder, String restrictedTypeName, boolean verbose, boolean stopOnFatalError) {
		
		// Initialize the temporary folder.
		FileHelper.initializeFolder(tempFolder, null);
		
		// Handle the extra parameters.
		addExtraParameters(options);

		// Validate the options.
		if (!validateParameters()) {
			// Failure before any output is opened; the temporary folder goes as at the end.
			FileHelper.deleteFolder(tempFolder);
			return -1;
		}
		
		// Do the initialization.
		if (!initializeExport()) {
			FileHelper.deleteFolder(tempFolder);
			return -1;
		}
		
		// Export the options.
		if (verbose) {
			getOut().print("EXPORTER_OPTIONS");
			for (String optionName : currentPlatform.getParameterNames()) {
				List<String> optionValues = currentPlatform.getParameterValues(optionName, false);
				if (optionValues.isEmpty()) {
					continue;
				}
				getOut().print("EXPORTER_OPTION", "PARAMETER", optionName);
				for (String optionValue : optionValues) {
					getOut().print("EXPORTER_OPTION_VALUE", "VALUE", "      " + optionValue);
				}
			}
			StringHelper.logMemory(getOut(), false, "    ", null);
		}
		
		// Get the right row writer.
		IRowWriter rowWriter = nullRowWriter;
		if ("xml".equals(format)) {
			rowWriter = xmlRowWriter;
		}
		else if ("text".equals(format)) {
			rowWriter = textRowWriter;
		}
		// setWriter must precede setMultiThreaded, which is ignored while no writer is set.
		rowWriter.setWriter(zip ? zipWriter : fileWriter);
		rowWriter.setMultiThreaded(multiThreaded);
		
		// Initialize the data set. A target that cannot be opened stops the export; the null row
		// writer answers false as it skips the writing.
		if (!rowWriter.startDataSet(dataSetName) && (rowWriter != nullRowWriter)) {
			FileHelper.deleteFolder(tempFolder);
			return -1;
		}
		
		// Grab all identification group layers.
		if (StringHelper.isNull(restrictedTypeName)) {
			// Layers run in order. In multi-threaded mode, all groups of one layer run in
			// parallel, and the next layer starts only when the started-exporter counter drops
			// back to 0.
			for (TypeGroupsLayer layer : currentPlatform.getIdentificationGroupsLayers()) {
				getOut().print("DB_EXPORTER_LAYER", "LAYER", layer.getLayerLevel());
				if (rowWriter.supportMultiThreading()) {
					for (TypeGroup group : layer) {
						new Thread(createIdentificationGroupExporter(exportDetails, verbose, rowWriter, tempFolder, null, group)).start();
					}
	
					// Wait for the end of their execution.
					Integer unblocking = new Integer(1);
					synchronized (unblocking) {
						while (getStartedIdentificationGroupExportersNb() > 0) {
							try {
								unblocking.wait(1000);
							} catch (final InterruptedException e) {
								// An interrupt is logged and the wait goes on.
								getOut().print("EXPORTER_INTERRUPTED_EXCEPTION_ERROR", "SYSLOG", e.getMessage());
							}
						}
					}
				}
				else {
					for (TypeGroup group : layer) {
						createIdentificationGroupExporter(exportDetails, verbose, rowWriter, tempFolder, null, group).run();
						// With stopOnFatalError, no further group starts after a fatal error.
						if (stopOnFatalError && (totalFatalErrorsNb > 0)) {
							break;
						}
					}
				}				 
				// With stopOnFatalError, no later layer starts after a fatal error; the groups
				// of a multi-threaded layer run in parallel, so those already started finish.
				if (stopOnFatalError && (totalFatalErrorsNb > 0)) {
					break;
				}
			}
		}
		else {
			// With a restricted type, only groups containing that type run, always sequentially,
			// whatever multiThreaded says.
			for (TypeGroupsLayer layer : currentPlatform.getIdentificationGroupsLayers()) {
				for (TypeGroup group : layer) {
					boolean found = false;
					for (Type type : group.getTypes()) {
						if (restrictedTypeName.equals(type.getName())) {
							found = true;
							break;
						}
					}
					if (found) {
						createIdentificationGroupExporter(exportDetails, verbose, rowWriter, tempFolder, restrictedTypeName, group).run();
					}
				}
			}
		}
		
		// End the data set.
		rowWriter.endDataSet(getConfiguration().getConfigurationFilePath(), currentPlatform, totalRowsNb, totalErrorsNb, totalFatalErrorsNb);
		
		// Write a message if some errors were detected.
		if ((totalErrorsNb > 0) || (totalFatalErrorsNb > 0)) {
			// ERRORSNB includes the fatal errors.
			out.print("EXPORTER_EXTRACTION_ERRORS", "ERRORSNB", totalErrorsNb + totalFatalErrorsNb, "FATALERRORSNB", totalFatalErrorsNb);
		}

		// delete the temporary folder.
		FileHelper.deleteFolder(tempFolder);
		
		// Do the finalization.
		if (!finalizeExport()) {
			return -1;
		}
		
		// Close the exporter and exit.
		if (totalFatalErrorsNb != 0) {
			// Fatal errors take precedence over the row count: 500 rows with 3 fatal errors return
			// -3. A single fatal error returns -1, the same value as a failure.
			return -totalFatalErrorsNb;
		}
		return totalRowsNb;
		
	}

	/**
	 * Create an identification group exporter.
	 * 
	 * @param exportDetails flag for the export of CAST internal details
	 * @param verbose verbose mode(for debug purposes)
	 * @param rowWriter row writer to use
	 * @param tempFolder path to a temporary folder where files must be written instead of directly exported in the output directory
	 * @param restrictedTypeName the unique type name that should be exported
	 * @param group Group to consider
	 * @return a new identification group exported, ready to be manually run or to be started in a new context
	 */
	protected abstract Runnable createIdentificationGroupExporter(boolean exportDetails, boolean verbose, IRowWriter rowWriter, String tempFolder, String restrictedTypeName, TypeGroup group);
	
	/**
	 * Add parameters needed for extraction.
	 *
	 * @param options options, as a semicolon separated list of <code>name=value</code> tags
	 */
	protected final void addExtraParameters(String  options) {
		// For example, "a=1,2;b=3" appends "1" and "2" to a's list and "3" to b's list. Tokens are
		// split at the first '=', so a value may itself contain '='.
		if (StringHelper.isNull(options)) {
			return;
		}
		for (String token : StringHelper.getStringList(options, ";")) {
			int index = token.indexOf('=');
			if (index == -1) {
				// A token without '=' is reported and skipped; the other tokens are still handled.
				getOut().print("EXPORTER_EXTRACT_PARAMETER_SYNTAX_ERROR", "PARAMETER", token);
				continue;
			}
			String value = token.substring(index + 1);
			String parameterName = token.substring(0, index);
			List<String> parameterValues = currentPlatform.getParameterValues(parameterName, false);
			if (parameterValues == null) {
				// Names with no parameter list on the platform are reported and ignored.
				getOut().print("EXPORTER_EXTRACT_PARAMETER_NOT_USED", "PARAMETER", parameterName);
				continue;
			}
			addParameter(parameterValues, value);
		}
	}
	
	/**
	 * Validate the parameters.
	 * @return true
	 */
	protected boolean validateParameters() {
		return true;
	}

	/**
	 * Do the initialization of the exporting session.
	 * @return the result of the initialisation
	 */
	protected boolean initializeExport() {
		// Nothing to do.
		return true;
	}

	/**
	 * Do the finalization of the exporting session.
	 * @return the result of the finalisation
	 */
	protected boolean finalizeExport() {
		// Nothing to do.
		return true;
	}

	/**
	 * Split and add parameters to a list.
	 * @param parameterList list of parameters to modify
	 * @param parameterValues value to put into the list
	 */
	 protected static final void addParameter(List<String> parameterList, String parameterValues) {
		 // Values are split on commas and appended; existing entries are kept, never replaced.
		 for (String parameterValue : StringHelper.getStringList(parameterValues, ",")) {
			 parameterList.add(parameterValue);
		 }
	 }
	
    /************************ THREADING UTILITY METHODS *********************/
	
	 /**
	  * Return the number of started identification group exporters.
	  * @return the number of started identification group exporters.
	  */
	 protected final synchronized int getStartedIdentificationGroupExportersNb() {
		 // Read under the same lock as the started and stopped updates, so the waiting loop in
		 // export sees the current count.
		 return startedIdentificationGroupExportersNb;
	 }
	 
	 /**
	  * Indicate thread managers that an identification group exporter has started.
	  */
	 public final synchronized void identificationGroupExporterStarted() {
		 startedIdentificationGroupExportersNb++;
	 }
	 	 
	 /**
	  * Indicate thread managers that an identification group exporter has stopped.
	  */
	 public final synchronized void identificationGroupExporterStopped() {
		 startedIdentificationGroupExportersNb--;
	 }
	 
	 /**
	  * Increment the total number of exported rows by the given value.
	  * <p>
	  * This can be useful when the value is calculated locally.
	  * @param rowsNb value to add to the total
	  */
	 protected final synchronized void addRowsNb(int rowsNb) {
		 totalRowsNb += rowsNb;
	 }

	 /**
	  * Increment the total number of extraction errors by the given value.
	  * <p>
	  * This can be useful when the value is calculated locally.
	  * @param errorsNb value to add to the total
	  */
	 protected final synchronized void addErrorsNb(int errorsNb) {
		 totalErrorsNb += errorsNb;
	 }

	 /**
	  * Increment the total number of fatal extraction errors by the given value.
	  * <p>
	  * This can be useful when the value is calculated locally.
	  * @param fatalErrorsNb value to add to the total
	  */
	 protected final synchronized void addFatalErrorsNb(int fatalErrorsNb) {
		 totalFatalErrorsNb += fatalErrorsNb;
	 }

	 /**
	  * Record the given used memory.
	  * <p>
	  * Only the maximum value is kept.
	  * @param usedMemory used memory to compare with the maximum
	  */
	 protected final synchronized void useMemory(long usedMemory) {
		 // Only the maximum is kept; lower readings are discarded.
		 if (usedMemory > maxUsedMemory) {
			 maxUsedMemory = usedMemory;
		 }
	 }
	 
	 /**
	  * Retrieve the value of the maximum used memory.
	  * @return the maximum used memory.
	  */
	 public final synchronized long getMaxUsedMemory() {
		 return maxUsedMemory;
	 }
	 
}
