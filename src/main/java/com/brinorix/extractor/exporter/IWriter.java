package com.brinorix.extractor.exporter;

import java.io.Writer;

/**
 * Interface of writers for extraction.
 */
public interface IWriter {
	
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
	 * Open the writer.
	 * @param path Root destination path.
	 * @return True if successful.
	 */
	boolean open(final String path);
	
	/**
	 * Open a writer for a type of data.
	 * @param fileName Output file name (one of the writer per type of data).
	 * @return The opened writer.
	 */
	Writer openWriter(final String fileName);
	
	/**
	 * Close a writer.
	 * @param writer Writer to close.	 
	 */
	void closeWriter(Writer writer);
	
	/**
	 * Close the global writer.
	 */
	void close();
}
