package com.brinorix.extractor.exporter;

import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;
import com.brinorix.util.MaskFileFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;

/**
 * Extraction writer into files of an output folder. 
 */
public class FileWriter extends BaseWriter {

	private String outputFolderPath;
	
	/**
	 * Creation of a FileWriter.
	 * @param out Output logger.
	 */
	protected FileWriter(Logger out) {
		super(out);
		outputFolderPath = "";
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseWriter#open(java.lang.String)
	 */
	@Override
	public final boolean open(String path) {		
		// Create output directory
		path = path.replace(File.separatorChar, '/');
		// Fails on an empty path. The trailing '/' lets openWriter join the folder and file name
		// directly, e.g. "out\dir" on Windows becomes "out/dir/".
		if (path.charAt(path.length() - 1) != '/') {
			path = path + "/";
		}
		MaskFileFilter maskFileFilter = new MaskFileFilter();
		maskFileFilter.setFileMask("*.txt;*.xml;*.mf;*.config");					
		// The mask lists the extensions this extraction writes: text, XML, manifest and config
		// files.
		FileHelper.initializeFolder(path, maskFileFilter);
		outputFolderPath = path;
		// The folder is made one level deep only, so a missing parent leaves it unmade.
		if (!new File(path).isDirectory()) {
			getOut().print("IO_FOLDER_INITIALIZATION_ERROR", "FILEPATH", path, "SYSLOG", "the folder cannot be created");
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseWriter#openWriter(java.lang.String)
	 */
	@Override
	public final Writer openWriter(String outputFileName) {
		java.io.FileOutputStream fileOutputStream = null;
		try {
			// Append is false, so an existing file of the same name is truncated, not extended.
			fileOutputStream = new java.io.FileOutputStream(outputFolderPath + outputFileName, false);
		}
		catch(FileNotFoundException e) {
			getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
			return null;
		}
		
		// The OutputStreamWriter uses the platform default charset.
		return new java.io.BufferedWriter(new java.io.OutputStreamWriter(fileOutputStream));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseWriter#closeWriter(java.io.Writer)
	 */
	@Override
	public final void closeWriter(Writer writer) {
		try {
			writer.close();
		}
		catch(IOException e) {
			getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
		}		
	}
}
