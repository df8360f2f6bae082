package com.brinorix.extractor.exporter;

import com.brinorix.util.Logger;

import java.io.IOException;
import java.io.Writer;

/**
 * Extraction row writer in text format, each value being prefixed by its fixed size length.
 */
public class TextRowWriter extends BaseRowWriter{

	/**
	 * Each value is written as its length padded to 5 digits, then the value, e.g. "abc" gives
	 * "00003abc". Lengths of 6 or more digits go between markers, e.g. 100000 characters give
	 * "!100000!".
	 */
	private static int SIZE_MAX_LENGTH = 5;
	private static String LONG_SIZE_MARKER = "!";
	
	private String[] zeros;
	
	/**
	 * Creation of a TextRowWriter.
	 * @param out Output logger.
	 */
	protected TextRowWriter(Logger out) {
		super(out);
		// zeros[n] holds n zeros, for n from 0 to 5.
		zeros = new String[SIZE_MAX_LENGTH + 1];
		zeros[0] = "";
		for(int length = 1; length <= SIZE_MAX_LENGTH; length++) {
			zeros[length] = zeros[length - 1] + "0";
		}
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#startRow(java.io.Writer, java.lang.String, int)
	 */
	public final void startRow(Writer writer, String tableName, int id) {
		// With id -1 no id field is written, so the row starts with its first column.
		if (id != -1) {
			write(writer, String.valueOf(id));
		}
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#writeColumn(java.io.Writer, java.lang.String, java.lang.String, boolean)
	 */
	public final void writeColumn(Writer writer, String fieldName, String columnValue, boolean detached) {
		write(writer, columnValue);
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#endRow(java.io.Writer)
	 */
	public final void endRow(Writer writer) {
		try {
			// Values may contain newlines themselves, so a reader has to follow the length
			// prefixes rather than split on line ends.
			writer.write("\n");
		}
		catch(IOException e) {
			getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
		}		
	}

	/**
	 * Write a value
	 * @param writer Writer extraction writer for the type.
	 * @param value Value to write.
	 */
	private final void write(Writer writer, String value) {
		try {
			if (value != null) {
				String length = String.valueOf(value.length());
				int lengthZerosNb = SIZE_MAX_LENGTH - length.length();
				if (lengthZerosNb < 0) {
					writer.write(LONG_SIZE_MARKER);
				}
				else {
					writer.write(zeros[lengthZerosNb]);
				}
				writer.write(length);
				if (lengthZerosNb < 0) {
					writer.write(LONG_SIZE_MARKER);
				}
				writer.write(value);
			}
			else {
				// A null value is written as "00000", the same output as an empty string.
				writer.write(zeros[SIZE_MAX_LENGTH]);
			}
		}
		catch(IOException e) {
			getOut().print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
		}		
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseRowWriter#getExtension()
	 */
	@Override
	protected final String getExtension() {
		return ".txt";
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseRowWriter#getFormatType()
	 */
	@Override
	protected final String getFormatType() {
		return "text";
	}
}
