package com.brinorix.extractor.exporter;

import com.brinorix.extractor.configuration.Platform;
import com.brinorix.extractor.configuration.Type;

import java.io.Writer;

/**
 * Extraction row writer to void.
 */
public class NullRowWriter implements IRowWriter {

	/**
	 * Kept only so that supportMultiThreading reports back the mode that was set.
	 */
	private boolean multiThreaded;

	/**
	 * Creation of a NullRowWriter.
	 */
	NullRowWriter() {}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#setMultiThreaded(boolean)
	 */
	public void setMultiThreaded(boolean multiThreaded) {
		this.multiThreaded = multiThreaded;
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#setWriter(com.brinorix.extractor.exporter.IWriter)
	 */
	public final void setWriter(IWriter writer) {
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#startDataSet(java.lang.String)
	 */
	public final boolean startDataSet(String name) {
		// Per the interface contract, false reports the dataset writing as skipped.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#startType(com.brinorix.extractor.configuration.Type)
	 */
	public final Writer startType(Type type) {
		// Callers pass this null writer back into the row methods below, which ignore it. Rows are
		// still read and counted by the exporter.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#startRow(java.io.Writer, java.lang.String, int)
	 */
	public final void startRow(Writer writer, String tableName, int id) {
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#writeColumn(java.io.Writer, java.lang.String, java.lang.String, boolean)
	 */
	public final void writeColumn(Writer writer, String fieldName, String fieldValue, boolean detached) {
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#endRow(java.io.Writer)
	 */
	public final void endRow(Writer writer) {
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#endType(java.io.Writer)
	 */
	public final void endType(Writer writer) {
	}

	public final boolean supportMultiThreading() {
		// Reports the mode that was set, so this writer never forces single-threaded extraction.
		return multiThreaded;
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#endDataSet(java.lang.String, com.brinorix.extractor.configuration.Platform, int, int, int)
	 */
	public final void endDataSet(
			final String configurationFilePath,
			Platform platform,
			int rowsNb,
			int errorsNb,
			int fatalErrorsNb) {
	}
}
