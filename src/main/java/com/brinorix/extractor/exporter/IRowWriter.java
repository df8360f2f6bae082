package com.brinorix.extractor.exporter;

import com.brinorix.extractor.configuration.Platform;
import com.brinorix.extractor.configuration.Type;

import java.io.Writer;

/**
 * Interface of writers for configured type rows extraction.
 */
public interface IRowWriter {
	
	/**
	 * Set internal writer associated with the row writer.
	 * @param writer Writer associated with the row writer.
	 */
	void setWriter(IWriter writer);
	
	/**
	 * Set the multi-threading mode.
	 * @param multiThreading True for running multi-threaded mode so writers produce directly the output files,
	 * false for a direct file output at root path.
	 */
	void setMultiThreaded(boolean multiThreading);

	/**
	 * Indicate if the writer supports multi-threaded extraction.
	 * @return True for running if writers support multi-threading.
	 */
	boolean supportMultiThreading();
	
	/**
	 * Start a new extraction dataset.
	 * @param name Dataset name.
	 * @return True for success. False if the writing of the file was skipped.
	 */
	boolean startDataSet(String name);

	/**
	 * Start a new type for the current extraction dataset.
	 * @param type Type to start.
	 * @return Writer extraction writer for the type.
	 */
	Writer startType(Type type);

	/**
	 * Start a new row for the current type.
	 * @param writer Writer extraction writer for the type.
	 * @param tableName Table name.
	 * @param id Row id (-1 for no id).
	 */
	void startRow(Writer writer, String tableName, int id);
	
	/**
	 * Write a column at row level.
	 * @param writer Writer extraction writer for the type.
	 * @param fieldName Field name.
	 * @param fieldValue Field value.
	 * @param detached True for detached columns.
	 */
	void writeColumn(Writer writer, String fieldName, String fieldValue, boolean detached);

	/**
	 * End the current type row.
	 * @param writer Writer extraction writer for the type.
	 */
	void endRow(Writer writer);

	/**
	 * End of the current type.
	 * @param writer Writer extraction writer for the type.
	 */
	void endType(Writer writer);

	/**
	 * End the current dataset.
	 * @param configurationFilePath Configuration file path.
	 * @param platform Extracted platform.
	 * @param rowsNb Whole rows number.
	 * @param errorsNb Whole errors number.
	 * @param fatalErrorsNb Whole fatal errors number. 
	 */
	void endDataSet(
			String configurationFilePath,
			Platform platform,
			int rowsNb,
			int errorsNb,
			int fatalErrorsNb);
}
