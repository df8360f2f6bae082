/*
 * Reads export files straight from a directory: open records the directory and then reads the
 * manifest from it, and openReader joins the directory and a file name with a slash.
 */
package com.brinorix.extractor.importer;

import com.brinorix.util.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class FileReader extends BaseReader {
	private String fileDirectoryPath;
	
	protected FileReader(Logger out) {
		super(out);
		fileDirectoryPath = null;
	}
	
	public final boolean open(String directoryPath) {
		// Set before super.open, because that call opens manifest.mf through openReader and needs
		// this path.
		fileDirectoryPath = directoryPath;
		if (!super.open(directoryPath)) {
			return false;
		}
		return true;
	}
	
	public final Reader openReader(String fileName) {
		FileInputStream input;
		try {
			input = new FileInputStream(fileDirectoryPath + "/" + fileName);
		} catch (FileNotFoundException e) {
			getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
			// A missing file is logged and gives null.
			return null;
		}
		// Decodes with the platform's default charset.
		return new BufferedReader(new InputStreamReader(input));
	}
	
	public final void closeReader(Reader reader) {
		try {
			reader.close();
		} catch (IOException e) {
			getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
		}
	}
	
	public final void close() {
		fileDirectoryPath = null;
	}
}
