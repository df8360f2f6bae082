/*
 * Parses rows from a length-prefixed text format. Each row is an instance id followed by one value
 * per field, every value is preceded by a size field, and the row ends with a line feed. Values
 * are read into a shared large buffer, placed into slots by field order, then emitted to the
 * interpreter in property order. An IOException ends reading with -1.
 */
package com.brinorix.extractor.importer;

import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.io.IOException;
import java.io.Reader;

public class TextRowReader extends BaseRowReader {
	private static int SIZE_MAX_LENGTH = 5;
	private static char LONG_SIZE_MARKER = '!';
	/**
	 * Shared by every read; readString copies each value out before the next read overwrites it.
	 */
	private char[] charBuffer;
	
	protected TextRowReader(Logger out) {
		super(out);
		charBuffer = FileHelper.createLargeBuffer();
	}
	
	@Override
	public final int readRows(Reader inputReader) {
		String instanceId;
		int valueNb;
		int valueIndex;
		int propertyIndex;
		int[] propertyIndexes;
		int[] fieldIndexes;
		String[] values;
		int rowNb;
		String value;
		
		rowNb = 0;
		try {
			propertyIndexes = getPropertyIndices();
			fieldIndexes = getFieldIndices();
			valueNb = propertyIndexes.length;
			values = new String[valueNb];
			while ((instanceId = readString(inputReader)) != null) {
				// The values come in the order the exporter wrote the fields.
				for (valueIndex = 0; valueIndex < valueNb; valueIndex++) {
					values[fieldIndexes[valueIndex]] = readString(inputReader);
				}
				readLine(inputReader);
				rowNb += 1;
				
				startRow(getType(), instanceId);
				for (valueIndex = 0; valueIndex < valueNb; valueIndex++) {
					propertyIndex = propertyIndexes[valueIndex];
					value = values[propertyIndex];
					// A null value, read at end of input, adds no column.
					if(value == null) {
						continue;
					}
					addColumn(propertyIndex, value);
				}
				endRow();
			}
		} catch (IOException e) {
			getOut().print("ROW_READER_READ_ERROR", "SYSLOG", e.getMessage());
			rowNb = -1;
		}
		return rowNb;
	}
	
	private String readString(Reader inputReader) throws IOException {
		int length;
		
		length = readChars(inputReader);
		if (length == -1) {
			return null;
		}
		return String.valueOf(charBuffer, 0, length);
	}
	
	/**
	 * Returns the value length with the value in charBuffer, -1 at end of input, and 0 for an
	 * empty value or any size or value format error, which readString turns into an empty string.
	 */
	private int readChars(Reader inputReader) throws IOException {
		int length;
		int longSizeSeperator;
		
		length = inputReader.read(charBuffer, 0, SIZE_MAX_LENGTH);
		if (length == -1) {
			return -1;
		}
		if (length != SIZE_MAX_LENGTH) {
			getOut().print("ROW_READER_READ_SIZE_FORMAT_ERROR");
			return 0;
		}
		
		longSizeSeperator = 0;
		// Long form: the size starts with the marker and runs to a second marker, with the leading
		// marker replaced by '0'; e.g. "!123456!" leaves "0123456" before the marker at index 7.
		if (charBuffer[0] == LONG_SIZE_MARKER) {
			charBuffer[0] = '0';
			// Long size: read digits one by one until the closing marker
			longSizeSeperator = SIZE_MAX_LENGTH - 1;
			while (charBuffer[longSizeSeperator] != LONG_SIZE_MARKER) {
				longSizeSeperator++;
				if (longSizeSeperator >= charBuffer.length) {
					getOut().print("ROW_READER_READ_SIZE_FORMAT_ERROR");
					return 0;
				}
				if (inputReader.read(charBuffer, longSizeSeperator, 1) != 1) {
					return -1;
				}
			}
			length = StringHelper.getInt(charBuffer, longSizeSeperator);
		} else {
			// Short form: exactly five digits, e.g. "00012" for a 12-character value.
			length = StringHelper.getInt(charBuffer, SIZE_MAX_LENGTH);
		}
		if (length == 0) {
			return 0;
		}
		// A value must fit in charBuffer; anything longer is rejected.
		if (length < 0 || length > charBuffer.length) {
			getOut().print("ROW_READER_READ_SIZE_FORMAT_ERROR");
			return 0;
		}
		
		// A read may give fewer characters than asked, so it goes on until the value is whole.
		for (int readNb = 0, count; readNb < length; readNb += count) {
			if ((count = inputReader.read(charBuffer, readNb, length - readNb)) == -1) {
				getOut().print("ROW_READER_READ_VALUE_FORMAT_ERROR");
				return 0;
			}
		}
		return length;
	}
	
	private void readLine(Reader inputReader) throws IOException {
		if (inputReader.read(charBuffer, 0, 1) != 1) {
			getOut().print("ROW_READER_READ_LINE_FEED_ERROR");
		}
		if ((charBuffer[0] == '\r')) {
			if (inputReader.read(charBuffer, 0, 1) != 1) {
				getOut().print("ROW_READER_READ_LINE_FEED_ERROR");
			}
		}
		if (charBuffer[0] != '\n') {
			getOut().print("ROW_READER_READ_LINE_FEED_ERROR");
		}
	}
	
	protected final String getExtension() {
		return ".txt";
	}
}
