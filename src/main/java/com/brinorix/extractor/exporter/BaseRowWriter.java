package com.brinorix.extractor.exporter;

import com.brinorix.extractor.configuration.Configuration;
import com.brinorix.extractor.configuration.Platform;
import com.brinorix.extractor.configuration.Type;
import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Attributes and methods common to all row writers.
 */
public abstract class BaseRowWriter implements IRowWriter {

	// The object used to write errors.
	private Logger out;

	// The current writing context.
	private IWriter writer;

	// The number of dumps made of each type.
	private Map<String, Integer> typeIndices;
	
	/**
	 * Base constructor.
	 */
	protected BaseRowWriter(Logger out) {
		// The map is wrapped as synchronized because, in multi-threaded mode, types can be started
		// from several group exporter threads at once.
		this.out = out;
		this.writer = null;
		typeIndices = Collections.synchronizedMap(new HashMap<String, Integer>());
	}
	
	@Override
	public final void setWriter(IWriter writer) {
		this.writer = writer;
	}
	
	@Override
	public final void setMultiThreaded(boolean multiThreaded) {
		// Without a writer the flag is silently dropped, so setWriter must be called before this.
		if (writer == null) {
			return;
		}
		writer.setMultiThreaded(multiThreaded);
	}
	
	@Override
	public final boolean supportMultiThreading() {
		// No writer means no multi-threading, whatever was requested.
		if (writer == null){
			return false;
		}
		else{
			return writer.supportMultiThreading();
		}
	}
	
	@Override
	public boolean startDataSet(String dataSetName) {
		
		// Start the data set.
		if (!writer.open(dataSetName)) {
			return false;
		}
		
		// All is OK.
		typeIndices.clear();
		return true;
		
	}
	
	@Override
	public Writer startType(Type type) {
		
		// Calculate the output path.
		String path = getOutputPath(type);
		
		// Open a writer.
		return writer.openWriter(path);
		
	}

	/**
	 * Return the output path of a type.
	 * <p>
	 * This function must retrieve the index of the current writing, then increment it as the number of files writen.
	 * @param type Type to consider
	 * @return Corresponding output path
	 */
	private String getOutputPath(Type type) {
		// Successive calls for one type name give distinct paths. With extension E and type "T",
		// the calls return "T"+E, then "T1"+E, then "T2"+E. Index 0 is written without a number,
		// so the second file gets suffix 1.
		String path = type.getName();
		int index = 0;
		// The index is read and moved on under the map's lock, as groups may start types at once.
		synchronized (typeIndices) {
			Integer storedIndex = typeIndices.get(path);
			if (storedIndex != null) {
				index = storedIndex;
			}
			typeIndices.put(type.getName(), index + 1);
		}
		return path + (index != 0 ? index : "") + getExtension();
	}
	
	@Override
	public void endType(Writer typeWriter) {
		writer.closeWriter(typeWriter);
	}
	
	@Override
	public void endDataSet(String configurationFile, Platform platform, int totalExportedRowsNb, int totalExtractionErrorsNb, int totalFatalExtractionErrorsNb) {
		
		// Copy the configuration file in the output file, if any
		String configurationFileName = new File(configurationFile).getName();
		InputStream in = FileHelper.openInputStream(out, getClass(), "", configurationFile);
		// When no stream is returned, the configuration copy is skipped, but the manifest still
		// names the file.
		if (in != null) {
			Writer configurationWriter = writer.openWriter(configurationFileName);
			FileHelper.copyFile(out, in, configurationWriter);
			this.writer.closeWriter(configurationWriter);
		}

		// Write information about the configuration.
		Writer manifestWriter = writer.openWriter("manifest.mf");
		// Each manifest line is "name=value". An IOException stops the remaining lines, but the
		// finally block still closes the manifest, and writer.close() still runs after it.
		try {
			writeOption(manifestWriter, "technicalVersion", Configuration.getTechnicalVersion());
			writeOption(manifestWriter, "configurationVersion", Configuration.getVersion());
			writeOption(manifestWriter, "platform", platform.getName());
			writeOption(manifestWriter, "platform.description", platform.getDescription());
			writeOption(manifestWriter, "format", getFormatType());
			writeOption(manifestWriter, "configurationFilePath", configurationFileName);
			writeOption(manifestWriter, "totalExportedRowsNb", Integer.toString(totalExportedRowsNb));
			writeOption(manifestWriter, "totalExtractionErrorsNb", Integer.toString(totalExtractionErrorsNb));
			writeOption(manifestWriter, "totalFatalExtractionErrorsNb", Integer.toString(totalFatalExtractionErrorsNb));
			for (String parameter : platform.getParameterNames()) {
				// List-valued platform parameters; a parameter with an empty list gets no line at
				// all.
				writeOption(manifestWriter, parameter, platform.getParameterValues(parameter, false));
			}
		}
		catch (final IOException e) {
			out.print("ROW_WRITER_OPTIONS_FILE_READ_ERROR", "SYSLOG", e.getMessage());
		}
		finally {
			writer.closeWriter(manifestWriter);
		}
		
		// Finalize the writing.
		writer.close();
		
	}

	/**
	 * Write an option to a writer as a string.
	 * 
	 * @param manifestWriter writer in which the option must be written
	 * @param name what to print before the option(name of the option)
	 * @param value what to print after the option(value of the option)
	 * @throws IOException exception which could occur while writing data
	 */
	private static void writeOption(Writer manifestWriter, String name, String value) throws IOException {
		manifestWriter.write(name);
		manifestWriter.write("=");
		manifestWriter.write(value);
		manifestWriter.write("\n");
	}
	
	/**
	 * Write an option to a writer as an ordered string list.
	 * 
	 * @param manifestWriter writer in which the list must be written
	 * @param name what to print before the list (name of the list)
	 * @param values values to print (values in the list)
	 * @throws IOException exception which could occur while writing data
	 */
	private static void writeOption(Writer manifestWriter, String name, List<String> values) throws IOException {
		
		// Do nothing if no option could be written
		if (values.isEmpty()) {
			return;
		}
	
		// Write the values.
		manifestWriter.write(name);
		manifestWriter.write("=");
		// Values are joined with commas and no trailing separator. For example, ["a", "b"] under
		// "x" gives "x=a,b\n".
		boolean afterFirst = false;
		for (String value : values) {
			if (!afterFirst) {
				afterFirst = true;
			}
			else {
				manifestWriter.write(",");
			}
			manifestWriter.write(value);
		}
		manifestWriter.write("\n");
		
	}

	/**
	 * Return the output logger.
	 * @return the output logger.
	 */
	protected final Logger getOut(){
	return out;
	}

	/**
	 * Return the file extension appended to the written types.
	 *
	 * @return the file extension.
	 */
	protected abstract String getExtension();

	/**
	 * Return the type of the extract, as written in the manifest.
	 *
	 * @return the type of the extract.
	 */
	protected abstract String getFormatType();

}
