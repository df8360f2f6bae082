package com.brinorix.extractor.exporter;

import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Extraction writer in a single CAST extraction file (a zip archive).
 */
public class ZipWriter extends BaseWriter {

	private Writer zipWriter;
	private java.util.zip.ZipOutputStream zipOutputStream;
	private List<String> outputFilePaths;
	private String temporaryFolderPath;

	/**
	 * Creation of a ZipWriter.		
	 * @param out Output logger.
	 */
	protected ZipWriter(Logger out) {
		super(out);
		zipWriter = null;
		zipOutputStream = null;
		this.outputFilePaths = Collections.synchronizedList(new LinkedList<String>());
		this.temporaryFolderPath = "";
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseWriter#open(java.lang.String)
	 */
	@Override
	public final boolean open(String path) {
		outputFilePaths.clear();
		
		java.io.FileOutputStream fileOutputStream = null;
		try {
			// Create output zip file
			fileOutputStream = new java.io.FileOutputStream(path + ".castextraction", false);
		}
		catch(FileNotFoundException e) {
			getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
			return false;
		}

		zipOutputStream = new java.util.zip.ZipOutputStream(fileOutputStream);
		zipWriter = new java.io.BufferedWriter(new java.io.OutputStreamWriter(zipOutputStream));
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseWriter#openWriter(java.lang.String)
	 */
	@Override
	public final Writer openWriter(String path) {
		// Multi-threaded mode gives each type its own temporary file, packaged in close().
		// Otherwise types share the single zip stream one entry at a time, so only one type can be
		// open at once.
		if (supportMultiThreading()) {
			// The zip writer only stores temporarily the intermediate results
			// The final zip is created in close()
			// The temporary folder is created once, on the first writer opened, under a lock as the
			// types of several groups open their writers at once.
			synchronized (this) {
				if (StringHelper.isNull(temporaryFolderPath)) {
					try {
						File file = FileHelper.createTemporaryFolder("CAST", "Extractor", null);
						if (file != null) {
							temporaryFolderPath = file.getAbsolutePath() + '/';
						}
					}
					catch(IOException e) {
						getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
					}
				}
			}

			java.io.FileOutputStream fileOutputStream = null;
			try {
				// Create temporary output file
				fileOutputStream = new java.io.FileOutputStream(temporaryFolderPath + path, false);
				// Recorded only after the file opens. This order becomes the entry order in the
				// archive.
				outputFilePaths.add(path);
			}
			catch(FileNotFoundException e) {
				getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
				return null;
			}

			return new java.io.BufferedWriter(new java.io.OutputStreamWriter(fileOutputStream));
		}
		else {
			// If multi-threading is not used, the results are directly stored into the zip
			try {
				// Buffered characters have to reach the previous entry before a new entry starts.
				zipWriter.flush();
				zipOutputStream.putNextEntry(new java.util.zip.ZipEntry(path));
			}
			catch(IOException e) {
				getOut().print("ZIPWRITER_IO_ERROR", "SYSLOG", e.getMessage());
				return null;
			}
			
			// The same shared writer is returned for every type.
			return zipWriter;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseWriter#closeWriter(java.io.Writer)
	 */
	@Override
	public final void closeWriter(Writer writer) {
		// In single-threaded mode the writer is the shared zip writer, and closing it would end
		// the whole archive.
		if (!supportMultiThreading()) {
			return;
		}
		
		try {
			writer.close();
		}
		catch(IOException e) {
			getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
		}		
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseWriter#close()
	 */
	@Override
	public final void close() {
		if (supportMultiThreading()) {
			try {
				// Packaging phase of temporary text files into the output zip
				getOut().print("ZIPWRITER_PACKAGING");
				// Always released in the finally block, even on failure.
				char[] zipBuffer = FileHelper.reserveLargeBuffer();
				for(String outputFilePath : outputFilePaths) {
					zipWriter.flush();
					zipOutputStream.putNextEntry(new java.util.zip.ZipEntry(outputFilePath));
					
					Reader zipFileReader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(temporaryFolderPath + outputFilePath)));
					try {
						for(int charsCount = zipFileReader.read(zipBuffer); charsCount != -1; charsCount = zipFileReader.read(zipBuffer)) {
							zipWriter.write(zipBuffer, 0, charsCount);
						}
					}
					finally {
						zipFileReader.close();
					}
					
					// Deletion of the current temporary file
					new File(temporaryFolderPath + outputFilePath).delete();
				}

				if (!StringHelper.isNull(temporaryFolderPath)) {
					// File.delete removes a directory only when it is empty. A later open makes a
					// new one.
					new File(temporaryFolderPath).delete();
					temporaryFolderPath = "";
				}
			}
			catch(FileNotFoundException e) {
				getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());						
			}
			catch(IOException e) {
				getOut().print("IO_ERROR", "SYSLOG", e.getMessage());						
			}
			finally {
				FileHelper.releaseLargeBuffer();
			}
			
			// Cleared so a later close does not package the same files again.
			outputFilePaths.clear();
		}

		// Close output zip, in both modes, also when the packaging failed
		try {
			zipWriter.close();
		}
		catch(IOException e) {
			getOut().print("ZIPWRITER_FINALIZATION_ERROR", "SYSLOG", e.getMessage());						
		}
		zipOutputStream = null;
		zipWriter = null;			
	}	
}
