package com.brinorix.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The StringCache Class.<br>
 * This class is used to store string containers (actually represented by a list of strings), by using the disk or memory.
 * 
 */
public class StringCache {

	/** The threshold memory size from which the strings stored in memory are saved by blocks */
	private static final int MEMORY_SIZE_THRESHOLD = 50000000;
	
	/**
	 * The string used to distinguish two lines when written in the storage file
	 */
	private static final String LINE_SEPARATOR = "#_#_#";//$NON-NLS-1$
	
	
	private Logger out;
	private String fileExtension;
	
	private Map<String, List<String>> strings;

	private String temporaryFolderPath;
	
	private long memorySize;
	private boolean	persisted;
	
	private StringBuffer stringBuffer;
	
	
	/**
	 * Creates a new instance of the class {@link StringCache}
	 * 
	 * @param out the Logger
	 * @param fileExtension the file extension when stored in temporary folder
	 */
	public StringCache(Logger out, String fileExtension) {
		this.out = out;
		this.fileExtension = fileExtension;

		this.strings = new HashMap<String, List<String>>();
		this.temporaryFolderPath = null;
		this.memorySize = 0;
		this.persisted = false;
		
		this.stringBuffer = new StringBuffer();
	}

	/**
	 * Sets the temporary folder path.<br>
	 * <b>Warning:</b> when modifying the temporary folder path, all temporary files are deleted.
	 * 
	 * @param temporaryFolderPath the temporary folder path
	 */
	public void setTemporaryFolderPath(String temporaryFolderPath) {
		this.temporaryFolderPath = temporaryFolderPath;
		clear();
	}

	/**
	 * Deletes stored strings (in memory and temporary files)
	 */
	public void clear() {
		strings.clear();
		memorySize = 0;
		FileHelper.initializeStorageFolder(out, -1, this.temporaryFolderPath, "*."+this.fileExtension);	 //$NON-NLS-1$
	}

	/**
	 * Returns the strings associated to the key
	 * 
	 * @param key the key used to store and retrieve the string container
	 * @return the strings associated to the key
	 */
	public Iterable<String> get(String key) {
		return getLines(key);
	}
	
	/**
	 * Adds a string to the string container
	 * 
	 * @param key the key used to store and retrieve the string container
	 * @param value the string to store in the cache
	 */
	public void add(String key, String value) {
		// A persisted container is reloaded first, so the new value is appended to it. Otherwise a
		// fresh list would overwrite its file at the next persist.
		List<String> lines = getLines(key);
		
		if (lines == null) {
			lines = new LinkedList<String>();
			strings.put(key, lines);
		}
		
		lines.add(value);
		
		// Size is counted in chars, not bytes; MEMORY_SIZE_THRESHOLD uses the same unit.
		memorySize += value.length();
		
		checkPersist(key, lines);
	}

	/**
	 * Returns the memory size needed to store strings in memory
	 * 
	 * @return the memory size (in characters).
	 */
	public long getMemorySize() {
		return memorySize;
	}

	/**
	 * Returns the strings associated to the key
	 * 
	 * @param _key the key used to store and retrieve the string container
	 * @return the strings associated to the key
	 */
	private List<String> getLines(String _key) {
		List<String> lines = strings.get(_key);
		
		// not found and already persisted, read last
		if (lines == null && persisted) {
			lines = readLines(_key);
			// store in memory
			if (lines != null) {
				strings.put(_key, lines);
				for (String line: lines) {
					// Reloaded lines count towards memorySize and may trigger a spill of all other
					// containers.
					memorySize += line.length();
				}
				// persist if necessary
				checkPersist(_key, lines);
			}
		}
		
		return lines;
	}

	/**
	 * Checks if the memory size is not beyond the threshold to persist the string container in temporary file.<br>
	 * This method is used after adding one or more string in the string container
	 * 
	 * @param _key the key used to store and retrieve the string container
	 * @param _current the current string container
	 */
	private void checkPersist(String _key, List<String> _current) {
		if (memorySize > MEMORY_SIZE_THRESHOLD) {
			persist(_key, _current);
		}
	}

	/**
	 * Stores the string container in temporary file. The current string container is kept in memory for immediate access.
	 * 
	 * @param _key the key used to store and retrieve the string container
	 * @param _current the current string container
	 */
	private void persist(String _key, List<String> _current) {
		// Every container is written, the current one included. Only the current one and those
		// that could not be written stay in memory, and memorySize is recomputed from them. If
		// they by themselves exceed the threshold, each following add writes everything again.
		persisted = true;
		Map<String, List<String>> unwritten = new HashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> entry: strings.entrySet()) {
			if (!writeLines(entry.getKey(), entry.getValue())) {
				unwritten.put(entry.getKey(), entry.getValue());
			}
		}
		
		strings.clear();
		strings.putAll(unwritten);
		strings.put(_key, _current);
		memorySize = 0;
		for (List<String> lines: strings.values()) {
			for (String line: lines) {
				memorySize += line.length();
			}
		}
	}

	/**
	 * Stores in temporary file the string container which is associated to the key
	 * 
	 * @param _key the key used to store and retrieve the string container
	 */
	void persist(String _key) {
		persist(_key, getLines(_key));
	}

	
	/**
	 * Returns the temporary file path used to store a string container
	 * 
	 * @param _key the key used to store and retrieve the string container
	 * @return the file path used fo strings associated to {@code key}
	 */
	private String getTemporaryFilePath(String _key) {
		return FileHelper.buildFilePath(temporaryFolderPath, _key, fileExtension);
	}


	/**
	 * Reads the string container stored in the temporary file
	 * 
	 * @param _key the key used to store and retrieve the string container
	 * @return the strings associated to the key
	 */
	private synchronized List<String> readLines(String _key) {
		String filePath = getTemporaryFilePath(_key);
		File file = new File(filePath);
		
		if (!file.exists()) {
			return null;
		}		

		stringBuffer.setLength(0);
		
		try {
			char buffer[] = FileHelper.reserveLargeBuffer();
			// Reading and writing both use the platform default charset, so files must be read
			// back under the same default.
			Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
			
			try {
				int read = in.read(buffer);
				while (read != -1) {
					stringBuffer.append(buffer, 0, read);
					read = in.read(buffer);
				}
			}
			finally {
				in.close();
			}
			// The file is deleted once read; the container then lives only in memory until the
			// next persist.
			file.delete();
		}
		catch (IOException e) {
			// On an I/O error the lines read so far are still returned. The STRING_CACHE_* IDs
			// must be declared in the logger's messages, or the error is reported as an unknown
			// format id.
			out.print("STRING_CACHE_READ_VALUE_ERROR", "SYSLOG", e.getMessage());//$NON-NLS-1$ //$NON-NLS-2$
		}
		finally {
			// Every reserveLargeBuffer call is matched by this release, even when reading fails.
			FileHelper.releaseLargeBuffer();
		}

		String content = stringBuffer.toString();

		List<String> lines = new LinkedList<String>();
		// A stored string containing LINE_SEPARATOR comes back as several strings. Trailing empty
		// strings are kept: ["a", ""] is written as "a#_#_#" and read back as ["a", ""].
		for (String line: content.split(LINE_SEPARATOR, -1)) {
			lines.add(line);
		}

		return lines;
	}
	

	
	/**
	 * Stores the string container into the temporary file
	 * 
	 * @param _key represents the key associated to the values
	 * @param _lines the strings
	 */
	private boolean writeLines(String _key, List<String> _lines) {
		String filePath = getTemporaryFilePath(_key);
		
		try {
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, false)));
			
			boolean firstValue = true;
			
			try {
				for (String line: _lines) {
					if (firstValue) {
						firstValue = false;
					}
					else {
						writer.write(LINE_SEPARATOR);
					}
					writer.write(line);
				}
			}
			finally {
				writer.close();
			}
		}
		catch (FileNotFoundException e) {
			out.print("STRING_CACHE_WRITE_VALUE_ERROR", "SYSLOG", e.getMessage());//$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		catch (IOException e) {
			out.print("STRING_CACHE_WRITE_VALUE_ERROR", "SYSLOG", e.getMessage());//$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;
	}
	
}
