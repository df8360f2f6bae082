/*
 * Static helpers that copy text between files, streams, readers and writers, read and write
 * serialized objects, manage a storage folder that can be split into numbered subfolders and
 * zipped when finished, resolve file paths, and pick a charset from a byte order mark. The copy
 * and read methods borrow one shared char array through reserveLargeBuffer and give it back
 * through releaseLargeBuffer. subFoldersNb is static state that initializeStorageFolder sets and
 * that buildFilePath with an extension and finalizeStorageFolder read, so the storage folder
 * should be initialized first.
 */
package com.brinorix.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileHelper {
	/**
	 * The preferred buffer size, 10,000,000 chars, before getLargeBufferSize caps it.
	 */
	private static final int PREFERRED_LARGE_BUFFER_SIZE = 10000 * 1000;

	/**
	 * Number of numbered subfolders that stored files are spread over. At 1 or less, files go
	 * straight into the storage folder.
	 */
	private static int subFoldersNb = 1;
	private static int largeBufferSize = 0;
	/**
	 * True while one caller holds globalCharBuffer, so two callers never fill the same array at
	 * once.
	 */
	private static boolean largeBufferReserved = false;
	private static char[] globalCharBuffer = null;

	private FileHelper() {
	}

	/**
	 * Returns null while the buffer is already held. Each successful call must be paired with
	 * releaseLargeBuffer, or every later call gets null.
	 */
	public static synchronized char[] reserveLargeBuffer() {
		if (largeBufferReserved)
			return null;
		// The array is allocated on first use and reused for every later reservation. Chars from
		// an earlier use are not cleared.
		if (globalCharBuffer == null)
			globalCharBuffer = new char[getLargeBufferSize()];
		largeBufferReserved = true;
		return globalCharBuffer;
	}

	/**
	 * Clears the flag without checking who holds the buffer.
	 */
	public static synchronized void releaseLargeBuffer() {
		largeBufferReserved = false;
	}

	/**
	 * Gives a new array of the same size, not shared with reserveLargeBuffer.
	 */
	public static synchronized char[] createLargeBuffer() {
		return new char[getLargeBufferSize()];
	}

	/**
	 * Computed once and cached, with 0 meaning not yet computed. The result is 10,000,000 chars,
	 * capped at a fifth of the heap not yet claimed, and never under 8192 chars. With max 1024 MB
	 * and total 256 MB, the cap is about 161 million, so 10,000,000 stays.
	 */
	private static synchronized int getLargeBufferSize() {
		if (largeBufferSize == 0) {
			largeBufferSize = PREFERRED_LARGE_BUFFER_SIZE;
			Runtime rt = Runtime.getRuntime();
			long freeMemory = (rt.maxMemory() - rt.totalMemory()) / 5;
			if (freeMemory > Integer.MAX_VALUE)
				freeMemory = Integer.MAX_VALUE;
			if (largeBufferSize > freeMemory)
				largeBufferSize = (int) Math.max(freeMemory, 8192);
		}
		return largeBufferSize;
	}

	public static boolean existFile(String filePath) {
		if (filePath == null)
			return false;
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * A move is a copy that appends to the destination, followed by deletion of the source.
	 */
	public static synchronized boolean moveFile(Logger logger, String sourceFilePath, String destFilePath) {
		return copyFile(logger, sourceFilePath, destFilePath, true);
	}

	public static synchronized boolean copyFile(Logger logger, String sourceFilePath, String destFilePath) {
		return copyFile(logger, sourceFilePath, destFilePath, false);
	}

	private static boolean copyFile(Logger logger, String sourceFilePath, String destFilePath, boolean mustDeleteSrc) {
		// Equal path strings count as done, so moving a file onto itself keeps it rather than
		// deleting it.
		if (StringHelper.isEqual(sourceFilePath, destFilePath))
			return true;
		boolean isOk;
		try {
			// The destination is opened in append mode, so existing content is kept. The source is
			// deleted only after the writer is closed, and only when it was copied whole.
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFilePath, true)));
			isOk = copyFile(logger, sourceFilePath, writer);
			writer.close();
			if (mustDeleteSrc && isOk)
				new File(sourceFilePath).delete();
		} catch (FileNotFoundException e) {
			logger.print("IO_COPY_FILE_ERROR", "SYSLOG", e.getMessage());
			return false;
		} catch (IOException e) {
			logger.print("IO_COPY_FILE_ERROR", "SYSLOG", e.getMessage());
			return false;
		}
		return isOk;
	}

	/**
	 * The writer is neither flushed nor closed, so the caller keeps ownership. packageFolder
	 * relies on this to write several zip entries through one writer.
	 */
	public static synchronized boolean copyFile(Logger logger, String sourceFilePath, Writer writer) {
		boolean isOk = true;
		BufferedReader bufrReader = null;
		try {
			bufrReader = new BufferedReader(new FileReader(sourceFilePath));
			isOk = copyFile(logger, bufrReader, writer);
		} catch (FileNotFoundException e) {
			logger.print("IO_COPY_FILE_ERROR", "SYSLOG", e.getMessage());
			return false;
		} finally {
			if (bufrReader != null) {
				try {
					bufrReader.close();
				} catch (IOException e) {
					isOk = false;
				}
			}
		}
		return isOk;
	}

	/**
	 * Closing the wrapping reader also closes the given stream, so the caller must not reuse it.
	 */
	public static synchronized boolean copyFile(Logger logger, InputStream reader, Writer writer) {
		boolean isOk = true;
		Reader bufrReader = new BufferedReader(new InputStreamReader(reader));
		isOk = copyFile(logger, bufrReader, writer);
		try {
			bufrReader.close();
		} catch (IOException e) {
			isOk = false;
		}
		return isOk;
	}

	/**
	 * The destination is opened for appending. The given reader is left open.
	 */
	public static synchronized boolean copyFile(Logger logger, Reader reader, String destFilePath) {
		boolean isOk = true;
		Writer writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFilePath, true)));
			isOk = copyFile(logger, reader, writer);
		} catch (FileNotFoundException e) {
			logger.print("IO_COPY_FILE_ERROR", "SYSLOG", e.getMessage());
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					isOk = false;
				}
			}
		}
		return isOk;
	}

	/**
	 * The core loop behind every copy overload. A null reader returns false before the buffer is
	 * reserved. Neither side is closed, and output may stay in the writer's buffer until the
	 * caller flushes it.
	 */
	public static synchronized boolean copyFile(Logger logger, Reader reader, Writer writer) {
		if (reader == null)
			return false;
		try {
			char[] buffer = reserveLargeBuffer();

			int nbCharsRead = reader.read(buffer);
			while (nbCharsRead != -1) {
				writer.write(buffer, 0, nbCharsRead);
				nbCharsRead = reader.read(buffer);
			}

		} catch (IOException e) {
			logger.print("IO_COPY_FILE_ERROR", "SYSLOG", e.getMessage());
			return false;
		} finally {
			// Releasing in finally returns the shared buffer even when a read or write fails.
			releaseLargeBuffer();
		}
		return true;
	}

	/**
	 * Appends the reader's whole content to the end of the given buffer, keeping what it already
	 * holds.
	 */
	public static synchronized boolean readFile(Logger logger, Reader reader, StringBuffer buffer) {
		try {
			char[] largeBuffer = reserveLargeBuffer();
			int nbCharsRead = reader.read(largeBuffer);
			while (nbCharsRead != -1) {
				buffer.append(largeBuffer, 0, nbCharsRead);
				nbCharsRead = reader.read(largeBuffer);
			}
		} catch (IOException e) {
			logger.print("IO_READ_FILE_ERROR", "SYSLOG", e.getMessage());
			return false;
		} finally {
			releaseLargeBuffer();
		}
		return true;
	}

	/**
	 * A fileNumber of -1 keeps the current subfolder count. Any other value replaces it for all
	 * later calls. With fileNumber 3 and "/data/store", the main folder and "/data/store/0" to
	 * "/data/store/2" are created, or emptied of entries that match the extension mask.
	 */
	public static boolean initializeStorageFolder(Logger logger, int fileNumber, String storageFolderPath,
			String extension) {
		if (fileNumber != -1)
			subFoldersNb = fileNumber;
		MaskFileFilter fileFilter = new MaskFileFilter();
		fileFilter.setFileMask(extension);
		File mainStorageFolder = new File(storageFolderPath);
		try {
			initializeFolder(logger, mainStorageFolder, fileFilter);
			if (subFoldersNb > 1) {
				for (int i = 0; i < subFoldersNb; i++) {
					File subStorageFolder = new File(buildSubFolderPath(storageFolderPath, i));
					initializeFolder(logger, subStorageFolder, fileFilter);
				}
			}
		} catch (SecurityException e) {
			logger.print("IO_FOLDER_INITIALIZATION_ERROR", "FILEPATH", storageFolderPath, "SYSLOG",
					e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Does nothing unless is_zip is set. The archive at the folder path plus ".zip" is
	 * overwritten. Files in the main folder are kept, but the numbered subfolders are deleted once
	 * they are packed.
	 */
	public static boolean finalizeStorageFolder(Logger logger, String storageFolderPath, boolean is_zip) {
		if (is_zip) {
			try {
				ZipOutputStream zipStream = new ZipOutputStream(
						new FileOutputStream(storageFolderPath + ".zip", false));
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zipStream));
				try {
					packageFolder(logger, zipStream, writer, storageFolderPath, storageFolderPath);
					// packageFolder skips directories, so each subfolder is packed in its own
					// call. Its entries keep the subfolder prefix, for example "0/a.txt".
					if (subFoldersNb > 1) {
						for (int i = 0; i < subFoldersNb; i++)
							packageFolder(logger, zipStream, writer, storageFolderPath,
									buildSubFolderPath(storageFolderPath, i));
					}
				} finally {
					// Closing the writer also closes the zip stream, which writes the archive's
					// central directory.
					writer.close();
				}
				if (subFoldersNb > 1) {
					for (int i = 0; i < subFoldersNb; i++)
						deleteFolder(buildSubFolderPath(storageFolderPath, i));
				}
			} catch (SecurityException e) {
				logger.print("IO_FOLDER_FINALIZATION_ERROR", "FILEPATH", storageFolderPath, "SYSLOG",
						e.getMessage());
				return false;
			} catch (FileNotFoundException e) {
				logger.print("IO_ZIP_PACKAGING_ERROR", "FILEPATH", storageFolderPath, "SYSLOG",
						e.getMessage());
				return false;
			} catch (IOException e) {
				logger.print("IO_ZIP_ENTRY_PACKAGING_ERROR", "FILEPATH", storageFolderPath, "SYSLOG",
						e.getMessage());
				return false;
			}
		}
		return true;
	}

	private static void packageFolder(Logger logger, ZipOutputStream zipStream, BufferedWriter writer,
			String rootFolderHeader, String storageFolderPath) throws IOException {
		File storageFolder = new File(storageFolderPath);
		File[] files = listFiles(logger, storageFolder);
		// Entry names drop the absolute root prefix plus one separator character. With root
		// "/data/store" (length 11), "/data/store/0/a.txt" becomes entry "0/a.txt".
		int startIndex = new File(rootFolderHeader).getAbsolutePath().length();
		startIndex++;
		for (File file : files) {
			// Existing .zip files are skipped, so an archive already in the folder is not packed
			// again.
			if (!file.isDirectory() && !file.getAbsolutePath().endsWith(".zip")) {
				String absPath = file.getAbsolutePath();
				// Pending chars of the previous file are flushed before the next entry opens, so
				// they land in the right entry.
				writer.flush();
				zipStream.putNextEntry(new ZipEntry(absPath.substring(startIndex)));
				copyFile(logger, absPath, writer);
			}
		}
	}

	/**
	 * Reserves a unique name by creating a temporary file, deletes it, then makes a folder with
	 * that name. It tries up to 100 times and returns null if every mkdir fails.
	 */
	public static File createTemporaryFolder(String prefix, String suffix, File directory) throws IOException {
		File tempFolder = null;
		for (int i = 0; i < 100; i++) {
			tempFolder = File.createTempFile(prefix, suffix, directory);
			tempFolder.delete();
			if (tempFolder.mkdir())
				break;
			tempFolder = null;
		}
		return tempFolder;
	}

	/**
	 * With no logger, an access error is not reported.
	 */
	public static void initializeFolder(String storageFolderPath, MaskFileFilter fileFilter) {
		if (StringHelper.isNull(storageFolderPath))
			return;
		File mainStorageFolder = new File(storageFolderPath);
		initializeFolder(null, mainStorageFolder, fileFilter);
	}

	public static boolean deleteFolder(String folderPath) {
		if (StringHelper.isNull(folderPath))
			return false;
		File folder = new File(folderPath);
		if (!folder.isDirectory())
			return false;
		return deleteFolder(null, folder);
	}

	/**
	 * Removes each entry the filter accepts. mkdir creates only the last path element, so the
	 * parent folder must already exist.
	 */
	private static void initializeFolder(Logger logger, File storageFolder, MaskFileFilter fileFilter) {
		// A regular file of that name is left as it is: the folder is then missing.
		if (storageFolder.isDirectory()) {
			File[] filesToDelete = listFiles(logger, storageFolder, fileFilter);
			for (File file : filesToDelete)
				file.delete();
		} else
			storageFolder.mkdir();
	}

	/**
	 * Depth first: files and subfolders are removed before the folder itself. The results of the
	 * individual deletes are not checked.
	 */
	private static boolean deleteFolder(Logger logger, File folderToDelete) {
		try {
			File[] filesToDelete = listFiles(logger, folderToDelete);
			for (File file : filesToDelete) {
				if (file.isFile())
					file.delete();
				else if (!deleteFolder(logger, file))
					return false;
			}
			folderToDelete.delete();
		} catch (SecurityException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the folder is not a directory or cannot be read.
	 */
	public static File[] listFiles(Logger logger, File folder) {
		File[] files = null;
		try {
			files = folder.listFiles();
		} catch (SecurityException e) {
			if (logger != null)
				logger.print("IO_FOLDER_ACCESS_ERROR", "SYSLOG", e.getMessage());
		}
		return files;
	}

	public static File[] listFiles(Logger logger, File folder, FileFilter fileFilter) {
		File[] files = null;
		try {
			files = folder.listFiles(fileFilter);
		} catch (SecurityException e) {
			if (logger != null)
				logger.print("IO_FOLDER_ACCESS_ERROR", "SYSLOG", e.getMessage());
		}
		return files;
	}

	public static String getUserPath() {
		return System.getProperty("user.home");
	}

	public static String findFilePath(String fileName, String... rootFolderPaths) {
		return findFilePath(true, fileName, rootFolderPaths);
	}

	/**
	 * A relative name is tried under each non-null root in order, and the first existing match
	 * wins. For example, with roots "a" and "b" and only "b/conf.xml" present, the absolute path
	 * of "b/conf.xml" is returned. Otherwise the name is resolved against the working directory.
	 * In absolute mode the result is null when no file exists there.
	 */
	public static String findFilePath(boolean is_absolute, String fileName, String... rootFolderPaths) {
		if (isAbsolutePath(fileName))
			return is_absolute ? findAbsolutePath(fileName) : fileName;
		for (String rootFolderPath : rootFolderPaths) {
			if (rootFolderPath == null)
				continue;
			String absFilePath = findAbsolutePath(buildFilePath(rootFolderPath, fileName));
			if (absFilePath != null)
				return absFilePath;
		}
		return is_absolute ? findAbsolutePath(fileName) : fileName;
	}

	public static boolean isAbsolutePath(String filePath) {
		if (filePath == null)
			return false;
		File file = new File(filePath);
		return file.isAbsolute();
	}

	private static String findAbsolutePath(String filePath) {
		if (filePath == null)
			return null;
		File file = new File(filePath);
		if (file.exists())
			return file.getAbsolutePath();
		return null;
	}

	/**
	 * A trailing '/' or '\\' avoids a doubled separator: "dir/" and "dir" both give "dir/x" for
	 * "x". When StringHelper.isNull holds for the folder, the name is returned unchanged.
	 */
	public static String buildFilePath(String folderPath, String fileName) {
		if (StringHelper.isNull(folderPath))
			return fileName;
		return isCompleteFolderPath(folderPath) ? (folderPath + fileName)
				: (folderPath + "/" + fileName);
	}

	private static boolean isCompleteFolderPath(String folderPath) {
		char lastChar = folderPath.charAt(folderPath.length() - 1);
		return lastChar == '/' || lastChar == '\\';
	}

	/**
	 * The subfolder is chosen by hashBytes modulo the count, so the same name always maps to the
	 * same subfolder created by initializeStorageFolder. With a hash of 14 and 3 subfolders, "n"
	 * goes to "/data/store/2/n.ext".
	 */
	public static String buildFilePath(String folderPath, String fileName, String extension) {
		fileName = normalizeFileName(fileName);
		if (subFoldersNb > 1)
			return buildSubFolderPath(folderPath, StringHelper.hashBytes(fileName) % subFoldersNb) + "/" + fileName
					+ "." + extension;
		else
			return folderPath + "/" + fileName + "." + extension;
	}

	public static String normalizeFileName(String fileName) {
		// Replaces each of / \ ? * : " < > | with an underscore, so "a/b:c" becomes "a_b_c".
		return fileName.replaceAll("\\/|\\\\|\\?|\\*|\\:|\\\"|\\<|\\>|\\|", "_");
	}

	private static String buildSubFolderPath(String storageFolderPath, int index) {
		return buildFilePath(storageFolderPath, Integer.toString(index));
	}

	/**
	 * Overwrites the file with the Java-serialized object. Returns the path on success, or null
	 * after logging a failure.
	 */
	public static String writeFile(Logger logger, String filePath, Object fileObject) {
		try {
			ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(filePath, false));
			try {
				stream.writeObject(fileObject);
			} finally {
				stream.close();
			}
		} catch (FileNotFoundException e) {
			logger.print("IO_WRITE_FILE_ERROR", "SYSLOG", e.getMessage());
			return null;
		} catch (IOException e) {
			logger.print("IO_WRITE_FILE_ERROR", "SYSLOG", e.getMessage());
			return null;
		}
		return filePath;
	}

	/**
	 * Returns null after any failure is logged, and also when the stored object was itself null.
	 */
	public static Object readFile(Logger logger, String filePath) {
		Object fileObject = null;
		try {
			ObjectInputStream stream = new ObjectInputStream(new FileInputStream(filePath));
			try {
				fileObject = stream.readObject();
			} finally {
				stream.close();
			}
		} catch (FileNotFoundException e) {
			logger.print("IO_READ_FILE_ERROR", "SYSLOG", e.getMessage());
		} catch (IOException e) {
			logger.print("IO_READ_FILE_ERROR", "SYSLOG", e.getMessage());
		} catch (ClassNotFoundException e) {
			logger.print("IO_READ_FILE_ERROR", "SYSLOG", e.getMessage());
		}
		return fileObject;
	}

	/**
	 * A file in the directory takes precedence and is logged as overriding the resource. Otherwise
	 * fileName alone is looked up on the classpath of clazz. Returns null when neither is found.
	 */
	public static InputStream openInputStream(Logger logger, Class<?> clazz, String directoryPath,
			String fileName) {
		InputStream reader = null;
		try {
			String filePath = FileHelper.buildFilePath(directoryPath, fileName);
			reader = new FileInputStream(filePath);
			if (logger != null)
				logger.print("IO_RESOURCE_OVERLOAD", "FILEPATH", filePath);
		} catch (IOException e) {
			try {
				// The leading '/' looks the resource up from the classpath root. The catch covers
				// a null class.
				reader = clazz.getResourceAsStream("/" + fileName);
			} catch (NullPointerException e1) {
				// do nothing
			}
		}
		return reader;
	}

	/**
	 * FF FE is reset so the UTF-16 decoder reads the mark itself and picks little-endian order. FE
	 * FF is consumed before UTF-16BE is used. After EF BB the third byte is also read before UTF-8
	 * is used. Anything else is reset and read in the platform default charset. Returns null on an
	 * IOException.
	 */
	public static Reader createUnicodeReader(Logger logger, InputStream inputStream) {
		InputStreamReader reader = null;
		try {
			BufferedInputStream in = new BufferedInputStream(inputStream);
			byte[] buffer = new byte[2];
			// detect the byte order mark to choose the charset
			in.mark(4);
			in.read(buffer);
			if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE) {
				in.reset();
				reader = new InputStreamReader(in, Charset.forName("UTF-16"));
			} else if (buffer[0] == (byte) 0xFE && buffer[1] == (byte) 0xFF)
				reader = new InputStreamReader(in, Charset.forName("UTF-16BE"));
			else if (buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB) {
				byte[] buffer2 = new byte[1];
				in.read(buffer2);
				reader = new InputStreamReader(in, Charset.forName("UTF-8"));
			} else {
				in.reset();
				reader = new InputStreamReader(in);
			}
		} catch (IOException e) {
			if (logger != null)
				logger.print("IO_ERROR", "SYSLOG", e.getMessage());
		}
		return reader;
	}

	public static URI buildURI(String filePath) {
		URI uri = null;
		try {
			// Characters not allowed in a URI, such as spaces, are quoted.
			uri = new URI("file", null, "///" + filePath.replace('\\', '/'), null);
		} catch (URISyntaxException e) {
			// do nothing
		}
		return uri;
	}

}
