/*
 * Source of an export's files and manifest values: open must succeed before openReader or the
 * getters are used, each opened Reader goes back through closeReader, and close ends the use of
 * the source.
 */
package com.brinorix.extractor.importer;

import java.io.Reader;

public interface IReader {
	public abstract boolean open(String filePath);
	public abstract Reader openReader(String filePath);
	public abstract void closeReader(Reader reader);
	public abstract void close();
	
	public String getConfigurationFilePath();
	public String getExportFormat();
	public String getTechnicalVersion();
	public String getConfigurationVersion();
	public String getPlatform();
	public int getTotalImportedRowsNb();
	public int getTotalExtractionErrorsNb();
	public int getTotalFatalExtractionErrorsNb();
	public int getSubFoldersNb();
	public boolean keepLastFileOpen();
	public boolean keepTemporaryFiles();
	public Iterable<String> getOptionNames();
	public String getOption(String optionName);
}
