package com.brinorix.extractor.exporter;

import com.brinorix.util.Logger;

import java.io.Writer;

/**
 * Attributes and methods common to all writers.
 */
public abstract class BaseWriter implements IWriter {

	// The object used to write errors.
	private Logger out;

	// Whether the writing must be done in a multi-threaded mode (parallel type writings).
	private boolean multiThreaded;
	
	/**
	 * Base constructor.
	 */
	protected BaseWriter(Logger out) {
		this.out = out;
		// Writing is single-threaded until setMultiThreaded(true) is called.
		this.multiThreaded = false;
	}
	
	@Override
	public final void setMultiThreaded(boolean multiThreading) {
		this.multiThreaded = multiThreading;
	}
	
	@Override
	public boolean open(String dataSetName) {
		// The default accepts any data set name and reports success. Subclasses needing setup
		// override this.
		return true;
	}
	
	@Override
	public void close() {
	}
	
	@Override
	public final boolean supportMultiThreading() {
		// Reports only the flag given to setMultiThreaded; it does not test any capability of the
		// writer.
		return multiThreaded;
	}
	
	@Override
	public abstract Writer openWriter(String fileName);

	@Override
	public abstract void closeWriter(Writer writer);

	/**
	 * Return the output logger.
	 * @return the output logger.
	 */
	protected final  Logger getOut() {
		return out;
	}

}
