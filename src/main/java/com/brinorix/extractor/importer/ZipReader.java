/*
 * Gives a character Reader over one named entry of a zip archive, one entry at a time. open
 * records the archive path for later calls. Each openReader closes the previous entry, reopens the
 * archive at that path plus a fixed suffix, and scans entries in order until the name matches.
 * closeReader and close release the shared stream pair, so a caller opens, reads and closes each
 * entry before moving to the next.
 */
package com.brinorix.extractor.importer;

import com.brinorix.util.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipReader extends BaseReader
{
	protected ZipReader(Logger out) {
		super(out);
	}

	public final boolean open(String zipInputFilePath) {
		this.zipInputFilePath = zipInputFilePath;
		if ( ! super.open(zipInputFilePath) )
			return false;

		return true;
	}

	public final Reader openReader(String entryName) {
		FileInputStream fileInputStream = null;

		// Only one entry reader exists at a time, so a Reader returned by an earlier call is
		// closed here.
		closeZipReader();

		try {
			fileInputStream = new FileInputStream(zipInputFilePath + ".castextraction");
		}
		catch(FileNotFoundException e) {
			getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
			return null;
		}

		zipInputStream = new ZipInputStream(fileInputStream);
		// The InputStreamReader decodes the entry with the platform default charset.
		zipReader = new BufferedReader(new InputStreamReader(zipInputStream));

		ZipEntry zipEntry = null;
		try {
			zipEntry = zipInputStream.getNextEntry();
			// Entries are read forward only: for entries a, b, c and the name c, two entries are
			// skipped. A name that is not found returns null.
			while ( zipEntry != null && ! zipEntry.getName().equals(entryName) )
				zipEntry = zipInputStream.getNextEntry();
			if ( zipEntry == null )
				return null;
		}
		catch(IOException e) {
			getOut().print("ZIPREADER_IO_ERROR", "SYSLOG", e.getMessage());
			return null;
		}

		return zipReader;
	}

	public final void closeReader(Reader reader) {
		// A reader that is not the current entry's reader is rejected and left as it is, so a
		// stale Reader cannot close a later entry.
		if ( reader != zipReader ) {
			getOut().print("ZIPREADER_READER_MISMATCH_ERROR");
			return ;
		}
		closeZipReader();
	}

	public final void close() {
		closeZipReader();
		zipInputFilePath = null;
	}

	private void closeZipReader() {
		if ( zipReader == null )
			return ;

		try {
			zipReader.close();
		}
		catch(IOException e) {
			getOut().print("ZIPREADER_CLOSE_ERROR", "SYSLOG", e.getMessage());
		}
		zipInputStream = null;
		zipReader = null;
	}

	/**
	 * Path of the file from which we are constructing the Reader.
	 */
	private String zipInputFilePath = null;

	/**
	 * The reader to the current zip entry.
	 */
	private Reader zipReader = null;

	/***
	 * The zip input stream to read the entry. It backs the opened Reader.
	 */
	private ZipInputStream zipInputStream = null;
}
