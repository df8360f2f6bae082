package com.brinorix.util;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class is a helper with String operations.
 *
 */
public class StringHelper {
	/**
	 * String buffer used by format functions.
	 */
	private static StringBuffer formatBuffer = new StringBuffer();

	/**
	 * Numeric values of the digit characters, -1 for other characters.
	 */
	private static int[] charValues = null;

	/**
	 * Appendable collecting the appended characters in a string builder.
	 */
	public static class StringWriter implements Appendable {

		// String builder used by format
		private StringBuilder stringBuilder;

		/**
		 * Constructor.
		 */
		public StringWriter() {
			stringBuilder = new StringBuilder();
		}

		// Reset this writer string to empty
		public void clear() {
			stringBuilder.setLength(0);
		}

		// Append a single character
		@Override
		public Appendable append(char c) {
			// Appending to the builder never throws IOException.
			stringBuilder.append(c);
			return this;
		}

		// Append a character sequence
		@Override
		public Appendable append(CharSequence csq) {
			stringBuilder.append(csq);
			return this;
		}

		// Append a part of a character sequence
		@Override
		public Appendable append(CharSequence csq, int startIndex, int endIndex) {
			stringBuilder.append(csq, startIndex, endIndex);
			return this;
		}

		// Convert to a string
		@Override
		public String toString() {
			return stringBuilder.toString();
		}
	}

	/**
	 * Interface with string parameters.
	 */
	public static interface IStringParameters {
		/**
		 * Get the first parameter associated with this name.
		 * <p>
		 * A parameter name can be associated with zero, one or several parameters. This
		 * function is used when only one parameter is to be <tt>format</tt> a string
		 * parameter, i.e. when no ";" is used.
		 * 
		 * @param id identifier tied to the parameters to get
		 * @return the first parameter associated with <tt>id</tt>
		 */
		public String getParameter(String id);

		/**
		 * Get an iterator on all parameters associated with this name.
		 * <p>
		 * This function is used when several parameters are to be <tt>format</tt>
		 * after a "^" sequence. 
		 * 
		 * @param id identifier tied to the parameters to get
		 * @return an iterator on all parameters associated with <tt>id</tt>
		 */
		public Iterable<String> getParameters(String id);
	}

	/**
	 * Listener for parameters added by a string lookup implementation.
	 */
	public static interface IParametersListener {
		/**
		 * Called from {@link IStringFormatter#addParameters} before adding a parameter
		 * to a list of parameters.
		 * 
		 * @return the number of characters appended before the parameter
		 * @throws IOException
		 */
		int addingParameter() throws IOException;
	}

	/**
	 * Formatter appending parameter values.
	 * <P>
	 * This interface is used with strings containing "%id%" syntax. The value of
	 * <i>id</i> is appended to the string being built.
	 * </P>
	 */
	public static interface IStringFormatter {
		/**
		 * Add a text parameter associated with <tt>id</tt> to
		 * <tt>appendable</tt>.
		 * <P>
		 * This function is called by {@link #format} for parameters that are not
		 * part of a list.
		 * </P>
		 * 
		 * @param appendable string being build
		 * @param position   index in the overall string of the first character of the
		 *                   parameter
		 * @param id         identifier associated with this parameter, which is the
		 *                   string between two % % characters
		 * @return the number of characters added in <tt>appendable</tt>. <tt>-1</tt> is
		 *         returned if the parameter can't be found.
		 * @throws IOException
		 */
		int addParameter(Appendable appendable, int position, String id) throws IOException;

		/**
		 * Add several parameters associated with <tt>id</tt> to
		 * <tt>appendable</tt>.
		 * <P>
		 * {@link com.brinorix.util.StringHelper.IParametersListener#addingParameter}
		 * is called before each parameter is added.
		 * </P>
		 * 
		 * @param appendable string being build
		 * @param position   index in the overall string of the first character of the
		 *                   parameter
		 * @param id         identifier associated with this parameter
		 * @param listener   listener called before adding each parameter
		 * @return the number of characters added in <tt>appendable</tt>. 0 may be
		 *         returned if the parameter can't be found.
		 * @throws IOException
		 */
		int addParameters(Appendable appendable, int position, String id, IParametersListener listener)
				throws IOException;
	}

	/**
	 * Prevents instantiation.
	 */
	private StringHelper() {
	}

	/**
	 * This function returns the rightmost characters of an integer.  The remaining empty left
	 * characters of the output string are filled with spaces.
	 *
	 * @param intNb  integer to be transformed into a string (if it has less characters 
	 *								  than there are free spaces, the remaining empty
	 *								  characters are filled with spaces)
	 * @param nbFree number of character spaces available to contain the integer
	 * @return string object containing the right part of the integer
	 */
	public static String right(int intNb, int nbFree) {
		// A sign is kept only if it fits: right(-1234, 3) gives "234".
		return right(String.valueOf(intNb), nbFree);
	}

	/**
	 * This function returns the rightmost characters of a long integer.  The remaining empty left
	 * characters of the output string are filled with spaces.
	 *
	 * @param longNb long integer to be transformed into a string (if it has less characters 
	 *								  than there are free spaces, the remaining empty
	 *								  characters are filled with spaces)
	 * @param nbFree number of character spaces available to contain the integer
	 * @return string object containing the right part of the integer
	 */
	public static String right(long longNb, int nbFree) {
		return right(String.valueOf(longNb), nbFree);
	}

	/**
	 * This function returns the rightmost characters of a string.  The remaining empty left
	 * characters of the output string are filled with spaces.
	 *
	 * @param str  string to be transformed into a string (if it has less characters 
	 *						 than there are free spaces, the remaining empty
	 *						 characters are filled with spaces)
	 * @param nbFree number of character spaces available to contain the string
	 * @return string object containing the right part of the string
	 */
	public static String right(String str, int nbFree) {
		int nbAdded;

		// formatBuffer is shared with left and reset on every call; the returned string is a copy
		// of its content.
		formatBuffer.setLength(0);

		int strLen = str.length();

		if (strLen > nbFree) {
			// Longer strings keep their last nbFree characters, so right("12345", 3) gives "345";
			// shorter ones are padded on the left, so right("7", 3) gives "  7".
			formatBuffer.append(str.toCharArray(), strLen - nbFree, nbFree);
		} else {
			nbAdded = nbFree - strLen;

			for (int sp = 0; sp < nbAdded; ++sp) {
				formatBuffer.append(' ');
			}

			formatBuffer.append(str);
		}

		return formatBuffer.toString();
	}

	/**
	 * This function returns the leftmost characters of an integer. The remaining empty right
	 * characters of the output string are filled with spaces.
	 *
	 * @param intNb  integer to be transformed into a string (if it has less characters 
	 *								  than there are free spaces, the remaining empty
	 *								  characters are filled with spaces)
	 * @param nbFree number of character spaces available to contain the integer
	 * @return string object containing the left part of the integer
	 */
	public static String left(int intNb, int nbFree) {
		return left(String.valueOf(intNb), nbFree);
	}

	/**
	 * This function returns the leftmost characters of a long integer. The remaining empty right
	 * characters of the output string are filled with spaces.
	 *
	 * @param longNb long integer to be transformed into a string (if it has less characters 
	 *								than there are free spaces, the remaining empty
	 *								characters are filled with spaces)
	 * @param nbFree number of character spaces available to contain the integer
	 * @return string object containing the left part of the integer
	 */
	public static String left(long longNb, int nbFree) {
		return left(String.valueOf(longNb), nbFree);
	}

	/**
	 * This function returns the leftmost characters of a string. The remaining empty right
	 * characters of the output string are filled with spaces.
	 *
	 * @param str  string to be transformed into a string (if it has less characters 
	 *							  than there are free spaces, the remaining empty
	 *							  characters are filled with spaces)
	 * @param nbFree number of character spaces available to contain the string
	 * @return string object containing the left part of the string
	 */
	public static String left(String str, int nbFree) {
		formatBuffer.setLength(0);

		int nbAdded;

		int strLen = str.length();

		if (strLen > nbFree) {
			// left("12345", 3) gives "123" and left("7", 3) gives "7  ".
			formatBuffer.append(str.toCharArray(), 0, nbFree);
			nbAdded = 0;
		} else {
			formatBuffer.append(str);
			nbAdded = nbFree - strLen;
		}

		for (int i = 0; i < nbAdded; ++i) {
			formatBuffer.append(' ');
		}

		return formatBuffer.toString();
	}

	/**
	 * This function counts the number of occurrences of a character in a string.
	 *
	 * @param str String containing characters to be counted
	 * @param c   character whose number of occurrences is to be returned
	 * @return number of characters found in the string
	 */
	public static int countCharacters(String str, char c) {
		int nbChar = 0;

		// Each search resumes one past the last match: countCharacters("a,b,,c", ',') gives 3.
		for (int pos = str.indexOf(c); pos >= 0; pos = str.indexOf(c, pos + 1)) {
			++nbChar;
		}

		return nbChar;
	}

	/**
	 * Convert a string to a byte. 0 is returned if the string can't be converted.
	 * 
	 * @param str input string
	 * @return corresponding byte
	 */
	public static byte getByte(String str) {
		return getByte(str, (byte) 0);
	}

	/**
	 * Convert a string to a byte. <tt>nullValue</tt> is returned if the string can't
	 * be converted.
	 * 
	 * @param str       input string
	 * @param nullValue value returned if the string can't be converted
	 * @return corresponding byte
	 */
	public static byte getByte(String str, byte nullValue) {
		try {
			// Byte.parseByte reports null and values outside -128 to 127 as NumberFormatException,
			// so both return nullValue.
			return Byte.parseByte(str);
		} catch (NumberFormatException e) {
		}

		return nullValue;
	}

	/**
	 * Convert a string to a boolean. The function converts only the string "true".
	 * The false is returned if the string can't be converted.
	 * 
	 * @param str input string
	 * @return corresponding boolean
	 */
	public static boolean getBoolean(String str) {
		return getBoolean(str, false);
	}

	/**
	 * Convert a string to a boolean. The function converts only the string "true".
	 * The <tt>nullvalue</tt> is returned if the string is null.
	 * 
	 * @param str       input string
	 * @param nullValue value returned if the string is null
	 * @return corresponding boolean
	 */
	public static boolean getBoolean(String str, boolean nullValue) {
		// Boolean.valueOf ignores case, so "TRUE" gives true, while any other text, including "",
		// gives false.
		return (str == null) ? nullValue : Boolean.valueOf(str).booleanValue();
	}

	/**
	 * Convert a string to a WeakBoolean. <tt>Unknown</tt> is returned if the string is
	 * null or empty.
	 * 
	 * @param str input string
	 * @return corresponding boolean
	 */
	public static WeakBoolean getWeakBoolean(String str) {
		return getWeakBoolean(str, WeakBoolean.Unknown);
	}

	/**
	 * Convert a string to a WeakBoolean. <tt>nullValue</tt> is returned if the string is
	 * null or empty.
	 * 
	 * @param str       input string
	 * @param nullValue value returned if the string is null or empty
	 * @return corresponding boolean
	 */
	public static WeakBoolean getWeakBoolean(String str, WeakBoolean nullValue) {
		// Only null and "" give nullValue; any text other than "true" in some case gives False.
		return isNull(str) ? nullValue : (Boolean.valueOf(str).booleanValue() ? WeakBoolean.True : WeakBoolean.False);
	}

	/**
	 * Convert a string to a short integer. 0 is returned if the string can't be converted.
	 * 
	 * @param str input string
	 * @return corresponding short
	 */
	public static short getShort(String str) {
		return getShort(str, (short) 0);
	}

	/**
	 * Convert a string to a short integer. <tt>nullValue</tt> is returned if the string can't
	 * be converted.
	 * 
	 * @param str       input string
	 * @param nullValue value returned if the string can't be converted
	 * @return corresponding short
	 */
	public static short getShort(String str, short nullValue) {
		try {
			// Short.parseShort reports null and values outside -32768 to 32767 as
			// NumberFormatException, so both return nullValue.
			return Short.parseShort(str);
		} catch (NumberFormatException e) {
		}

		return nullValue;
	}

	/**
	 * Convert an array of characters to an integer. 0 is returned if the array of characters can't be converted.
	 * 
	 * @param str   input characters
	 * @param nChar number of characters to read
	 * @return corresponding integer
	 */
	public static int getInt(char[] str, int nChar) {
		return getInt(str, nChar, 0);
	}

	/**
	 * Convert an array of characters to a integer. <tt>nullValue</tt> is returned if the array of characters can't
	 * be converted.
	 * 
	 * @param str       input characters
	 * @param nChar     number of characters to read
	 * @param nullValue value returned if the array of characters can't be converted
	 * @return corresponding integer
	 */
	public static int getInt(char[] str, int nChar, int nullValue) {
		// nChar is the number of characters read from the start of str and must not exceed its
		// length.
		if (nChar < 1) {
			return nullValue;
		}

		// The table is built on first use and covers character codes 0 to 254; larger codes are
		// treated as invalid at the lookup below.
		if (charValues == null) {
			charValues = new int[255];

			// The values of all characters are initialized to -1
			int nbCharValues = charValues.length;

			for (int i = 0; i < nbCharValues; ++i) {
				charValues[i] = -1;
			}

			// Set the values of the characters we are interested in
			{
				int i = 0;
				
				charValues['0'] = i++;
				charValues['1'] = i++;
				charValues['2'] = i++;
				charValues['3'] = i++;
				charValues['4'] = i++;
				charValues['5'] = i++;
				charValues['6'] = i++;
				charValues['7'] = i++;
				charValues['8'] = i++;
				charValues['9'] = i++;

				// Upper and lower case hexadecimal letters map to the same values 10 to 15, which
				// are accepted only once the base is 16.
				charValues['A'] = i;
				charValues['a'] = i++;
				charValues['B'] = i;
				charValues['b'] = i++;
				charValues['C'] = i;
				charValues['c'] = i++;
				charValues['D'] = i;
				charValues['d'] = i++;
				charValues['E'] = i;
				charValues['e'] = i++;
				charValues['F'] = i;
				charValues['f'] = i;
			}
		}

		// Initialize return values
		int intVal = 0;
		int sign = 1;
		int interval = 10;
		boolean pendingTail = true;

		// Iterate over the characters of the string
		for (int i = 0; i < nChar; ++i) {
			char c = str[i];

			// First check for leading characters
			if (pendingTail) {
				// Note: do-nothing switch case are ok because the end of the
				// leading characters is detected after the switch.
				switch (c) {
				// Leading spaces and zeros are skipped, so "  007" gives 7 and "000" gives 0.
				case ' ':
				case '0':
					continue;

				case '-':
					// Each leading '-' flips the sign, so "--5" gives 5.
					sign = -sign;
					continue;

				case 'x':
					// 'x' switches to base 16 only right after a '0': "0x1F" gives 31, while "x1F"
					// returns nullValue.
					if (i > 0 && str[i - 1] == '0') {
						interval = hexBase;
						continue;
					} else {
						// It's an invalid character
						return nullValue;
					}
				}

				// A non leading character has been found
				pendingTail = false;
			}

			// Characters beyond the table, and characters without a digit value such as a space
			// after the first digit, give -1 and make the conversion fail.
			int val = c < charValues.length ? charValues[c] : -1;

			// Check whether the character is valid
			if (val < 0) {
				return nullValue;
			}

			// Check whether the character is in the valid range
			if (val >= interval) {
				// In base 10 the letters 'a' to 'f' are rejected here, so "1a" returns nullValue.
				return nullValue;
			}

			// Values beyond the int range wrap around without any error.
			intVal = interval * intVal + val;
		}

		return sign * intVal;
	}

	/**
	 * Convert a string to an integer. 0 is returned if the string can't be converted.
	 * 
	 * @param str input string
	 * @return corresponding integer
	 */
	public static int getInt(String str) {
		return getInt(str, 0);
	}

	/**
	 * Convert a string to an integer. <tt>nullValue</tt> is returned if the string can't
	 * be converted.
	 * 
	 * @param str       input string
	 * @param nullValue value returned if the string can't be converted
	 * @return corresponding integer
	 */
	public static int getInt(String str, int nullValue) {
		if (str == null) {
			return nullValue;
		}

		try {
			// "0x" may appear anywhere: each '-' before it flips the sign and the rest is read in
			// base 16, so "-0x1A" gives -26. An upper case "0X" is not recognized and fails to
			// parse.
			int hexaPos = str.indexOf("0x");

			if (hexaPos == -1) {
				// Integer.parseInt accepts a sign but no spaces, so " 5" returns nullValue.
				return Integer.parseInt(str);
			} else {
				int sign = 1;

				for (int i = 0; i < hexaPos; ++i) {
					if (str.charAt(i) == '-') {
						sign = -sign;
					}
				}

				// Hexadecimal values above 7FFFFFFF do not fit in an int and fall back to
				// nullValue.
				return sign * Integer.parseInt(str.substring(hexaPos + 2), hexBase);
			}
		} catch (NumberFormatException e) {
		}

		return nullValue;
	}

	/**
	 * Convert a string to a long integer. 0 is returned if the string can't be converted.
	 * 
	 * @param str input string
	 * @return corresponding long integer
	 */
	public static long getLong(String str) {
		return getLong(str, 0L);
	}

	/**
	 * Convert a string to a long integer. <tt>nullValue</tt> is returned if the string can't
	 * be converted.
	 * 
	 * @param str       input string
	 * @param nullValue value returned if the string can't be converted
	 * @return corresponding long integer
	 */
	public static long getLong(String str, long nullValue) {
		try {
			// Long.parseLong also reports null as NumberFormatException.
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
		}

		return nullValue;
	}

	/**
	 * Convert a string to a single precision floating point value. 0 is returned if
	 * the string can't be converted.
	 * 
	 * @param str input string
	 * @return corresponding single precision floating point value
	 */
	public static float getFloat(String str) {
		return getFloat(str, 0.0f);
	}

	/**
	 * Convert a string to a single precision floating point value. <tt>nullValue</tt>
	 * is returned if the string can't be converted.
	 * 
	 * @param str       input string
	 * @param nullValue value returned if the string can't be converted
	 * @return corresponding single precision floating point value
	 */
	public static float getFloat(String str, float nullValue) {
		// Float.parseFloat throws NullPointerException rather than NumberFormatException on null,
		// so null is handled before the try.
		if (str == null) {
			return nullValue;
		}

		try {
			return Float.parseFloat(str);
		} catch (NumberFormatException e) {
		}

		return nullValue;
	}

	/**
	 * Convert a string to a double precision floating point value. 0 is returned if
	 * the string can't be converted.
	 * 
	 * @param str input string
	 * @return corresponding double precision floating point value
	 */
	public static double getDouble(String str) {
		return getDouble(str, 0.0);
	}

	/**
	 * Convert a string to a double precision floating point value. <tt>nullValue</tt>
	 * is returned if the string can't be converted.
	 * 
	 * @param str       input string
	 * @param nullValue value returned if the string can't be converted
	 * @return corresponding double precision floating point value
	 */
	public static double getDouble(String str, double nullValue) {
		// Double.parseDouble throws NullPointerException rather than NumberFormatException on
		// null, so null is handled before the try.
		if (str == null) {
			return nullValue;
		}

		try {
			return Double.parseDouble(str);
		} catch (NumberFormatException e) {
		}

		return nullValue;
	}

	/**
	 * These fallback instances are shared by every caller of the one-argument methods, so callers
	 * must not modify them.
	 */
	private static Timestamp nullTimestamp = new Timestamp(0);
	private static Date nullDate = new Date(0);

	/**
	 * Convert a string to a time stamp. The epoch is returned if
	 * the string can't be converted.
	 * 
	 * @param str input string
	 * @return corresponding time stamp
	 */
	public static Timestamp getTimestamp(String str) {
		return getTimestamp(str, nullTimestamp);
	}

	/**
	 * Convert a string to a time stamp. <tt>nullValue</tt>
	 * is returned if the string can't be converted.
	 * 
	 * @param str       input string
	 * @param nullValue value returned if the string can't be converted
	 * @return corresponding time stamp
	 */
	public static Timestamp getTimestamp(String str, Timestamp nullValue) {
		try {
			// Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...]; null and other
			// forms throw IllegalArgumentException.
			return Timestamp.valueOf(str);
		} catch (IllegalArgumentException e) {
		}

		return nullValue;
	}

	/**
	 * Convert a string to a date. The epoch is returned if
	 * the string can't be converted.
	 * 
	 * @param str input string
	 * @return corresponding date
	 */
	public static Date getDate(String str) {
		return getDate(str, nullDate);
	}

	/**
	 * Convert a string to a date. <tt>nullValue</tt>
	 * is returned if the string can't be converted.
	 * 
	 * @param str       input string
	 * @param nullValue value returned if the string can't be converted
	 * @return corresponding date
	 */
	public static Date getDate(String str, Date nullValue) {
		try {
			// Date.valueOf needs the form yyyy-[m]m-[d]d; null and other forms throw
			// IllegalArgumentException.
			return Date.valueOf(str);
		} catch (IllegalArgumentException e) {
		}

		return nullValue;
	}

	/**
	 * Check whether a string is null and use a valued string in this case.
	 * 
	 * @param str     string value
	 * @param nullStr string value to use if <tt> str</tt> is null
	 * @return <tt>str</tt> if <tt>str</tt> is not null, <tt> nullStr</tt> otherwise
	 */
	public static String getString(String str, String nullStr) {
		return str == null ? nullStr : str;
	}

	/**
	 * String builder reused by toHexString.
	 */
	private static StringBuilder hexStringBuilder = null; 

	private static String[] hexBytes = null;
	private static int hexBytesSize = 256;
	private static int hexBase = 16;

	/**
	 * Convert bytes to a string of upper case hexadecimal digits, two per byte.
	 * 
	 * @param bytes bytes to convert
	 * @return the hexadecimal string
	 */
	public static String toHexString(byte[] bytes) {
		// An empty array gives "".
		int nbBytes = bytes.length;

		// Build once the lookup table of hexadecimal strings for all byte values
		if (hexBytes == null) {
			hexStringBuilder = new StringBuilder();
			
			hexBytes = new String[hexBytesSize];

			String[] hexDigits = new String[hexBase];

			{
				int i = 0;
				
				hexDigits[i++] = "0";
				hexDigits[i++] = "1";
				hexDigits[i++] = "2";
				hexDigits[i++] = "3";
				hexDigits[i++] = "4";
				hexDigits[i++] = "5";
				hexDigits[i++] = "6";
				hexDigits[i++] = "7";
				hexDigits[i++] = "8";
				hexDigits[i++] = "9";
				hexDigits[i++] = "A";
				hexDigits[i++] = "B";
				hexDigits[i++] = "C";
				hexDigits[i++] = "D";
				hexDigits[i++] = "E";
				hexDigits[i]   = "F";
			}

			for (int i = 0; i < hexBytesSize; ++i) {
				// Entry i holds its two digits, high nibble first: 171 gives "AB" and 10 gives
				// "0A".
				hexBytes[i] = hexDigits[i / hexBase] + hexDigits[i % hexBase];
			}
		}

		// The builder is shared across calls and reset first; toString copies its content, so the
		// returned string does not change afterwards.
		hexStringBuilder.setLength(0);

		// Bytes are signed, so adding 256 before the modulo maps -1 to 255 ("FF") and -128 to 128
		// ("80"), while 10 stays 10 ("0A").
		for (int i = 0; i < nbBytes; ++i) {
			// Get correct byte
			byte b = bytes[i];

			// Get and append associated string
			hexStringBuilder.append(hexBytes[(b + hexBytesSize) % hexBytesSize]);
		}

		return hexStringBuilder.toString();
	}

	/**
	 * This function compares 2 strings to see if they are equal.
	 * The strings can be null.
	 *
	 * @param str1 First string to compare
	 * @param str2 Second string to compare
	 * @return true if the 1st string is case sensitive equal to the second or if 
	 * both strings are null, false otherwise
	 */
	public static boolean isEqual(String str1, String str2) {
		if (str1 == null) {
			return (str2 == null);
		} else {
			return str1.equals(str2);
		}
	}

	/**
	 * This function replaces all occurrences of a substring within
	 * a string by another substring.
	 *
	 * @param replacedInString The string which is to be the result of the replacement
	 * @param strToReplace The substring to be replaced
	 * @param strReplacement The substring to replace <code>strToReplace</code>
	 * @return A new string resulting of replacing all occurrences of
	 * <code>strToReplace</code> with <code>strReplacement</code>
	 */
	public static String replaceString(String replacedInString,
			String strToReplace,
			String strReplacement) {
		// A null or empty strToReplace leaves the string unchanged, since an empty pattern would
		// match at every position.
		if (replacedInString == null || StringHelper.isNullOrEmpty(strToReplace)) {
			return replacedInString;
		}

		int strToReplaceLen = strToReplace.length();
		// strReplacement must not be null; its length is used to skip past each inserted copy.
		int strReplacementLen = strReplacement.length();

		// Find the first occurrence of the first substring
		int pos = replacedInString.indexOf(strToReplace);

		// Check if any replacement is to be done
		if (pos == -1) {
			return replacedInString;
		} else {
			StringBuilder strBuilder = new StringBuilder(replacedInString);

			// Searching resumes after the inserted text, so a replacement that contains
			// strToReplace is not replaced again: "a" by "aa" in "xa" gives "xaa" and stops.
			while (pos < strBuilder.length()) {
				// Replace the substring in the string by another substring
				strBuilder = strBuilder.replace(pos,
						pos + strToReplaceLen,
						strReplacement);

				// Find the next occurrence after the inserted replacement
				pos = strBuilder.indexOf(strToReplace, pos + strReplacementLen);

				if (pos == -1) {
					break;
				}
			}

			return strBuilder.toString();
		}
	}

	/**
	 * This function replaces the nth occurrence of a substring within
	 * a string by another substring.
	 *
	 * @param replacedInString The string which is to be the result of the replacement
	 * @param strToReplace The substring to be replaced
	 * @param strReplacement The substring to replace <code>strToReplace</code> 
	 * @param criterion The zero-based order of the occurrence of <code>strToReplace</code> in the string
	 * @return A new string resulting of replacing this occurrence of
	 * <code>strToReplace</code> with <code>strReplacement</code>
	 */
	public static String replaceString(String replacedInString,
			String strToReplace,
			String strReplacement,
			int criterion) {

		if (replacedInString == null || StringHelper.isNullOrEmpty(strToReplace)) {
			return replacedInString;
		}

		// criterion counts from 0 and occurrences may overlap: in "aaa", occurrence 1 of "aa"
		// starts at index 1. Fewer occurrences or a negative criterion leave the string unchanged.
		int index = getIndexOccurence(replacedInString, strToReplace, criterion);

		if (index == -1) {
			return replacedInString;
		} else {
			int strToReplaceLen = strToReplace.length();

			StringBuilder strBuilder = new StringBuilder(replacedInString);
			strBuilder = strBuilder.replace(index, index + strToReplaceLen, strReplacement);

			return strBuilder.toString();
		}
	}

	private static int getIndexOccurence(String inputString,
			String strToFind,
			int criterion) {

		int numMatch = 0;
		int index = -1;
		String reworkedString = inputString;
		int indexShift = 0;

		if (inputString == null || strToFind == null || "".equals(strToFind) || criterion < 0) {
			return -1;
		}

		// At most criterion + 1 searches are made; index keeps the last match found, or -1.
		while (numMatch <= criterion) {
			index = reworkedString.indexOf(strToFind, indexShift);

			// Fewer occurrences than requested
			if (index == -1) {
				break;
			}

			// Advancing by one instead of by the pattern length counts overlapping occurrences.
			indexShift = index + 1;

			++numMatch;
		}

		return index;
	}

	/**
	 * This function replaces all occurrences of a function within
	 * a string by another substring, doubling the closing parenthesis of each call.
	 *
	 * @param replacedInString The string which is to be the result of the replacement
	 * @param strToReplace The substring to be replaced
	 * @param strReplacement The substring to replace <code>strToReplace</code>
	 * @return A new strings resulting of replacing all occurrences of
	 * <code>strToReplace</code> with <code>strReplacement</code>
	 */
	public static String replaceFunction(String replacedInString,
			String strToReplace,
			String strReplacement) {

		if (replacedInString == null || StringHelper.isNullOrEmpty(strToReplace)) {

			return replacedInString;
		} else {
			int strToReplaceLen = strToReplace.length();
			int strReplacementLen = strReplacement.length();

			// Find the first occurrence of the first substring
			int pos = replacedInString.indexOf(strToReplace);

			// Check if any replacement is to be done
			if (pos == -1) {
				return replacedInString;
			} else {
				StringBuilder cpyRepStr = new StringBuilder(replacedInString);

				while (pos < cpyRepStr.length()) {
					// Replace the substring in the string by another substring
					cpyRepStr = cpyRepStr.replace(pos,
							pos + strToReplaceLen,
							strReplacement);

					// The count starts at 1 because the call's opening parenthesis is expected
					// inside the replaced text, for example "F(" replaced by "G("; the scan then
					// starts just after it and stops at the ')' that brings the count back to 0.
					int parentheseNb = 1;
					int cursor = 0;

					// This scan has no end bound, so every replaced occurrence must be followed by
					// its balanced closing parenthesis before the end of the string.
					while (parentheseNb != 0) {
						char curChar = cpyRepStr.charAt(pos + strReplacementLen + cursor);
						if (curChar == ')') {
							--parentheseNb;
						}
						if (curChar == '(') {
							++parentheseNb;
						}
						++cursor;
					}

					// The last character scanned is the ')' that closes the call, and it becomes
					// "))": "F(a)" with "F(" replaced by "G(" gives "G(a))", and "F(H(x))" gives
					// "G(H(x)))".
					cpyRepStr = cpyRepStr.replace(pos + strReplacementLen + cursor - 1, pos + strReplacementLen + cursor, "))");

					// Find the next occurrence after the inserted replacement
					pos = cpyRepStr.indexOf(strToReplace, pos + strReplacementLen);

					if (pos == -1) {
						break;
					}
				}

				return cpyRepStr.toString();
			}
		}
	}

	/**
	 * This function replaces the , separator within
	 * a string by another substring between operator parenthesize.
	 *
	 * @param replacedInString The string which is to be the result of the replacement
	 * @param strToReplace The substring to be replaced
	 * @param strReplacement The substring to replace <code>strToReplace</code>
	 * @return A new strings resulting of replacing all occurrences of
	 * <code>strToReplace</code> with <code>strReplacement</code>
	 */
	public static String replaceOperatorSeparator(String replacedInString,
			String strToReplace,
			String strReplacement) {

		if (replacedInString == null) {
			return replacedInString;
		}

		int startOper = replacedInString.indexOf(strToReplace);

		if (startOper == -1) {
			return replacedInString;
		}

		String cpyRepStr = replacedInString;

		while (cpyRepStr.indexOf(strToReplace) >= 0) {
			startOper = cpyRepStr.indexOf(strToReplace);

			int nestedFuncNb = 0;
			boolean isStarted = false;
			int pos = 0;

			// The scan starts at the operator name and ends once the first '(' has opened and its
			// matching ')' has closed: "x+OP(a,b)" with "OP" and "+" becomes "x+(a+b)" after the
			// name is removed below.
			for (pos = startOper; (nestedFuncNb != 0 || !isStarted); ++pos) {
				if (cpyRepStr.charAt(pos) == '(') {
					++nestedFuncNb;
					isStarted = true;
				}

				if (cpyRepStr.charAt(pos) == ')') {
					{
						--nestedFuncNb;
					}
				}

				if (cpyRepStr.charAt(pos) == ',') {
					// Only commas at depth 1 separate the operator's own arguments; commas inside
					// nested calls, as in OP(f(a,b),c), are left as they are.
					if (nestedFuncNb == 1) {
						// Scanning goes on just after the first character of the inserted text, so
						// any further characters of strReplacement are scanned too, and a
						// parenthesis among them would change the depth.
						cpyRepStr = cpyRepStr.substring(0, pos) + strReplacement + cpyRepStr.substring(pos + 1);
					}
				}
			}

			// Removing the operator name ends this occurrence; the outer loop then searches the
			// rewritten string again.
			cpyRepStr = cpyRepStr.substring(0, startOper) + cpyRepStr.substring(startOper + strToReplace.length());
		}

		return cpyRepStr;
	}

	/**
	 * This function returns true when specified string is null or an empty string.
	 *
	 * @param str String to test
	 * @return True when string is an empty string or null.
	 */
	public static boolean isNull(String str) {
		return (str == null) || ("".equals(str));
	}

	/**
	 * This function returns true when specified string is null or an empty string.
	 *
	 * @param str String to test
	 * @return True when string is an empty string or null.
	 * @deprecated
	 */
	@Deprecated
	public static boolean isNullOrEmpty(String str) {
		return isNull(str);
	}

	/**
	 * This function compares 2 arrays of strings to check if they are equal.
	 * The arrays can be null. A null array is only equal to another null array.
	 * Elements of the arrays can be null strings.
	 * Two null strings are equal.
	 *
	 * @param str1 First array containing strings to compare
	 * @param str2 Second array containing strings to compare
	 * @return true if all element of the first array are case sensitive equal to the
	 * elements at the correspond index of the second array.
	 */
	public static boolean isEqual(String str1[], String str2[]) {
		// Check for null references
		if (str1 == null) {
			return (str2 == null);
		}

		// Make sure both arrays are of the same size
		int nbElements = str1.length;

		if (str2 == null || str2.length != nbElements) {
			return false;
		}

		// Compare all the strings found in arrays 1 and 2
		for (int i = 0; i < nbElements; ++i) {
			if (!isEqual(str1[i], str2[i])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Build an array containing substrings contained in a string.
	 * Each substring is separated by a <i>,</i> character.
	 * 
	 * @param str string containing <i>,</i> characters
	 * @return the array between <i>,</i> characters
	 */
	public static String[] getStringArray(String str) {
		return getStringArray(str, ",");
	}

	/**
	 * Build an array containing substrings contained in a string.
	 * Each substring is separated by a <tt>sep</tt> string.
	 * 
	 * @param str string containing <i>,</i> characters
	 * @param sep separator, which is a string
	 * @return the array between <tt>sep</tt> strings
	 */
	public static String[] getStringArray(String str, String sep) {
		List<String> strings = getStringList(str, sep);

		String[] strArray = new String[strings.size()];

		// The array has the exact size, so toArray fills it in place and keeps the list order.
		strings.toArray(strArray);

		return strArray;
	}

	/**
	 * Build an list containing substrings contained in a string.
	 * Each substring is separated by a <i>,</i> character.
	 * 
	 * @param str string containing <i>,</i> characters
	 * @return the list between <i>,</i> characters
	 */
	public static List<String> getStringList(String str) {
		return getStringList(str, ",");
	}

	/**
	 * Build a list containing substrings contained in a string.
	 * Each substring is separated by a <tt>sep</tt> string.
	 * 
	 * @param str string containing <i>,</i> characters
	 * @param sep separator, which is a string
	 * @return the list between <tt>sep</tt> strings
	 */
	public static List<String> getStringList(String str, String sep) {
		// Initialize parameters
		List<String> strings = new LinkedList<String>();

		// Parse the input string, if any
		if (!isNull(str)) {
			// StringTokenizer treats each character of sep as a delimiter and skips empty tokens:
			// "a,,b" gives [a, b], and sep ", " splits on commas and on spaces alike.
			StringTokenizer tokenizer = new StringTokenizer(str, sep);

			while (tokenizer.hasMoreTokens()) {
				strings.add(tokenizer.nextToken());
			}
		}

		return strings;
	}

	/**
	 * This method converts a list of objects to a sting, assuming their <tt>toString()</tt>
	 * methods are meaningful.
	 * 
	 * @param str       object to which text is to be appended
	 * @param objects   list of objects to display on one line
	 * @param prefix    string appended to the output string before objects elements
	 * @param itemSep   string separating each item in the list of objects
	 * @param suffix    string appended to the output string after objects elements
	 * @param subPrefix string appended to the output string before each object in
	 *                  list of objects
	 */
	public static <T> void objectsToString(StringBuilder str, Iterable<T> objects, String prefix, String itemSep,
			String suffix, String subPrefix) {
		if (prefix != null) {
			str.append(prefix);
		}

		boolean firstObj = true;

		// An empty iterable yields only the prefix and the suffix.
		for (T obj : objects) {
			if (firstObj) {
				firstObj = false;
			} else {
				// itemSep goes between items only: with prefix "[", itemSep ", " and suffix "]",
				// items 1 and 2 give "[1, 2]". A null itemSep or item is written as "null".
				str.append(itemSep);
			}
			if (subPrefix != null) {
				str.append(subPrefix);
			}

			str.append(obj);
		}

		if (suffix != null) {
			str.append(suffix);
		}
	}

	/**
	 * Return a hash value using all the characters of a string.
	 * 
	 * @param str string to hash
	 * @return the hash value
	 */
	public static int hashBytes(String str) {
		int sizeMinus4, size;
		int nbSteps = 4;

		// h starts from the length, so strings of different lengths start from different values.
		int h = size = sizeMinus4 = str.length();
		sizeMinus4 -= nbSteps;

		// Number used to construct one group of 4 byte
		int four = 0;

		int i = 0;
		// The main loop stops four characters before the end; each group packs the low 8 bits of
		// four characters into one int, the first character in the high byte.
		for (; i < sizeMinus4; ++i) {
			char ch = str.charAt(i);

			// Construct a group of 4 characters
			four = (four << 8) + (ch & 0xff);

			// Is this group complete?
			if ((i + 1) % nbSteps == 0) {
				// Merge this group with h using an exclusive or.
				h ^= four;

				// The rotated value is not kept: h is left unchanged
				Integer.rotateLeft(h, 1);

				// Reset 4 characters values
				four = 0;
			}
		}

		// If there are pending values to add
		if (i < size) {
			// The remaining characters are XORed in whole, 16 bits each. For strings of at most
			// four characters this is the only step: "ab" gives 2 ^ 97 ^ 98 = 1, the same as "ba".
			for (; i < size; ++i) {
				// The rotated value is not kept: h is left unchanged
				Integer.rotateLeft(h, 2 * nbSteps);
				h ^= str.charAt(i);
			}
		}

		return h;
	}

	/**
	 * Return a string in which all parameters between % marks in <tt>str</tt> have
	 * been replaced by the string parameters.
	 * <P>
	 * %PARAM% syntax is used to declare parameters to format. PARAM is a string.
	 * </P>
	 * <P>
	 * To display a % character in the result string, use %%. Another % mark will be
	 * interpreted as the beginning of a new parameter.
	 * </P>
	 * <P>
	 * This function will use the sparameters associated with PARAM to format the
	 * result string.
	 * </P>
	 * <P>
	 * If PARAM is not defined by <tt>parameters</tt>, then %PARAM% is added to the
	 * resulting string.
	 * </P>
	 * <P>
	 * A list separator can be declared between a ^ character and the % character
	 * starting PARAM. In that case, all parameters associated with PARAM are used
	 * instead of the name of the parameter.
	 * </P>
	 * <P>
	 * If several parameters are used for a PARAM preceded by a list separator, the
	 * elements in <tt>parameters</tt> are separated in the result string by this
	 * separator. Several PARAM can be listed, separated by ; characters, before the
	 * ending %.
	 * </P>
	 * 
	 * @param str        string to format
	 * @param parameters interface with parameters
	 * @return the formatted string, or <tt>str</tt> if no parameter is used or the
	 *         string is not well formed
	 */
	public static String format(String str, IStringParameters parameters) {
		// Check parameters
		if (str == null) {
			return null;
		}

		if (parameters == null) {
			return str;
		}

		// Without any '%' no parameter can be present, so the input is returned as is, even when
		// it contains '^'.
		if (str.indexOf('%') < 0) {
			return str;
		}

		// The output is built apart from the input because an unfinished spec at the end, as in
		// "Hi %NAME", makes the function return the input unchanged instead of this partial
		// result.
		StringBuilder result = new StringBuilder();

		// Are parameters used in this string?
		int useParameters = 0;

		String listSeparator = null;
		boolean firstParameter = true;

		// State: 0 -> plain text, 1 -> % found, 2 -> ^ found,
		// 3 -> reading list separator, 4 -> reading name of parameter
		int state = 0;

		// Current character
		char c;

		// Current string position
		int pos = 0;

		// Length of the input string
		int len = str.length();

		// Start position for the current parameter identifier analyzed
		int startPos = 0;

		// Start scanning the string
		while (pos < len) {
			// Get one character in the string
			c = str.charAt(pos);

			// Process this character according to state value
			switch (state) {
			// Scan all characters until finding a % character
			case 0:
				// A '%' or '^' in the last position cannot start a spec and is copied literally,
				// so "50%" stays "50%".
				if (c == '%' && pos < len - 1) {
					// Parameters are used
					useParameters = 1;

					// Go to state 1 to analyze the parameter identifier...unless last character

					state = 1;
				} else if (c == '^' && pos < len - 1) {
					startPos = pos + 1;

					state = 2;

					// Parameters are used
					useParameters = 1;
				} else {
					result.append(c);
				}

				break;

			// % character found. This begins an a parameter spec. Analyze the content until
			// the second % is found.
			case 1:
				// A second % or the last character is output as is.
				if (c != '%' && pos != len - 1) {
					startPos = pos;

					// Go to state 4
					state = 4;
				} else {
					// For "100%%" the second '%' lands here and a single '%' is written, giving
					// "100%".
					state = 0;
					result.append(c);
				}

				break;

			/*
			 * ^ character found. A second ^ or the last character is output
			 * as is; a % ends the list separator and starts the parameter name.
			 */
			case 2:
				if (c != '^' && pos != len - 1) {
					// A '%' right after '^' gives an empty separator, so "^%IDS%" joins the values
					// with nothing between them.
					if (c == '%' && pos < len - 1) {
						// Save the separator between substrings
						listSeparator = str.substring(startPos, pos);

						firstParameter = true;

						// Build name of parameter
						startPos = pos + 1;

						// Go to state 4
						state = 4;
					} else {
						// Start of the list separator
						startPos = pos;

						// Go to state 3
						state = 3;
					}
				} else {
					state = 0;

					result.append(c);
				}

				break;

			// Continue until a % character is found, then save the beginning of the
			// parameter
			case 3:
				if (c == '%' && pos < len - 1) {
					// Everything between '^' and '%' is the separator: "^, %IDS%" with values a
					// and b gives "a, b".
					listSeparator = str.substring(startPos, pos);

					firstParameter = true;

					// Get the name of the parameter.
					startPos = pos + 1;

					// Go to state 4
					state = 4;
				}

				break;

			// Continue until a % or ; character is found
			case 4:
				if (c == '%') {
					// id is the text after the last ';' or after the opening '%'; in "^+%A;B%"
					// only B is looked up here, because A was handled at its ';'.
					String id = str.substring(startPos, pos);

					if (listSeparator == null) {
						// Parameter identifier found
						String param = parameters.getParameter(id);

						if (param != null) {
							result.append(param);
						} else // Parameter not found
						{
							result.append('%');
							result.append(id);
							result.append('%');
						}
					} else {
						// List of parameter identifiers found
						Iterable<String> params = parameters.getParameters(id);

						if (params != null) {
							for (String param : params) {
								// A null value in a list is written in its %id% form, gets no
								// separator and does not count as the first value.
								if (param == null) {
									result.append('%');
									result.append(id);
									result.append('%');
								} else {
									// Is this the first parameter in the list?
									if (firstParameter) {
										firstParameter = false;
									} else {
										result.append(listSeparator);
									}

									result.append(param);
								}
							}
						}
					}

					state = 0;

					// Clearing the separator means the next spec is a list only when it has its
					// own '^'.
					listSeparator = null;
					firstParameter = true;
				} else if (c == ';') {
					// Get all values of the parameter
					Iterable<String> params = parameters.getParameters(str.substring(startPos, pos));

					// firstParameter is reset only when a list starts or ends, so every name of
					// one spec shares a single separator sequence: "^+%A;B%" with A=[1] and B=[2]
					// gives "1+2".
					if (params != null) {
						// Iterate over the parameters
						for (String param : params) {
							// Ignore null values
							if (param == null) {
								continue;
							}

							// Separate parameters with list separators
							if (firstParameter) {
								firstParameter = false;
							} else {
								result.append(listSeparator);
							}

							// Append the value
							result.append(param);
						}
					}

					// Build name of parameter
					startPos = pos + 1;
				}
				break;
			}

			++pos;
		}

		// Return input string if errors were found
		return (state != 0 || useParameters == 0) ? str : result.toString();
	}

	/**
	 * This function adds to the string being build the string <tt>str</tt>, in which all parameters between % marks in <tt>str</tt> have
	 * been replaced by the string parameters.
	 * <P>
	 * %PARAM% syntax is used to declare parameters to format. PARAM is a string.
	 * </P>
	 * <P>
	 * To display a % character in the result string, use %%. Another % mark will be
	 * interpreted as the beginning of a new parameter.
	 * </P>
	 * <P>
	 * This function will use the sparameters associated with PARAM to format the
	 * result string.
	 * </P>
	 * <P>
	 * If PARAM is not defined by <tt>formatter</tt>, then %PARAM% is added to the
	 * resulting string.
	 * </P>
	 * <P>
	 * A list separator can be declared between a ^ character and the % character
	 * starting PARAM. In that case, all parameters associated with PARAM are used
	 * instead of the name of the parameter.
	 * </P>
	 * <P>
	 * If several parameters are used for a PARAM preceded by a list separator, the
	 * elements are separated in the result string by this separator. Several PARAM
	 * can be listed, separated by ; characters, before the ending %.
	 * </P>
	 * 
	 * @param appendable	output string builder 
	 * @param str        	string to format, formatted string will be added to <tt>appendable</tt>
	 * @param formatter 	interface appending the parameters
	 */
	public static void format(Appendable appendable, String str, IStringFormatter formatter) throws IOException {
		// Check parameters
		if (str == null) {
			return;
		}

		if (appendable == null) {
			return;
		}

		if (str.indexOf('%') < 0) {
			appendable.append(str);
			return;
		}

		// One listener serves the whole call; it writes the separator before every value of a list
		// except the first, and reports how many characters it wrote.
		ParametersListener listener = new ParametersListener(appendable);

		String listSeparator = null;

		// State: 0 -> plain text, 1 -> % found, 2 -> ^ found,
		// 3 -> reading list separator, 4 -> reading name of parameter
		int state = 0;

		// Current character
		char c;

		// Current string position
		int pos = 0;

		// Length of the input string
		int len = str.length();

		// Start position for the current parameter identifier analyzed
		int startPos = 0;

		// Number of appended characters
		int nAppendedChars = 0;

		// Start position of the current parameter spec, at its % or ^ character
		int specPos = 0;

		// Start scanning the string
		while (pos < len) {
			// Get one character in the string
			c = str.charAt(pos);

			// Process this character according to state value
			switch (state) {
			// Scan all characters until finding a % character
			case 0:
				if (c == '%' && pos < len - 1) {
					// Go to state 1 to analyze the parameter identifier...unless last character

					state = 1;
					specPos = pos;
				} else if (c == '^' && pos < len - 1) {
					startPos = pos + 1;
					specPos = pos;

					state = 2;
				} else {
					// Append the character to the page
					appendable.append(c);

					// nAppendedChars counts only the characters written by this call, not what
					// appendable already held; it is passed to the formatter as the position of
					// each parameter.
					++nAppendedChars;
				}

				break;

			// % character found. This begins an a parameter spec. Analyze the content until
			// the second % is found.
			case 1:
				// A second % or the last character is output as is.
				if (c != '%' && pos != len - 1) {
					startPos = pos;

					// Go to state 4
					state = 4;
				} else {
					state = 0;

					appendable.append(c);

					++nAppendedChars;
				}

				break;

			/*
			 * ^ character found. A second ^ or the last character is output
			 * as is; a % ends the list separator and starts the parameter name.
			 */
			case 2:
				if (c != '^' && pos != len - 1) {
					if (c == '%' && pos < len - 1) {
						// Save the separator between substrings
						listSeparator = str.substring(startPos, pos);

						// Setting the separator also resets the listener, so the first value of
						// this list gets no separator before it.
						listener.setListSeparator(listSeparator);

						// Build name of parameter
						startPos = pos + 1;

						// Go to state 4
						state = 4;
					} else {
						// Start of the list separator
						startPos = pos;

						// Go to state 3
						state = 3;
					}
				} else {
					state = 0;

					appendable.append(c);

					++nAppendedChars;
				}

				break;

			// Continue until a % character is found, then save the beginning of the
			// parameter
			case 3:
				if (c == '%' && pos < len - 1) {
					listSeparator = str.substring(startPos, pos);

					listener.setListSeparator(listSeparator);

					// Get the name of the parameter.
					startPos = pos + 1;

					// Go to state 4
					state = 4;
				}

				break;

			// Continue until a % or ; character is found
			case 4:
				if (c == '%') {
					String id = str.substring(startPos, pos);

					if (listSeparator == null) {
						// Parameter identifier found
						int nAppendedCharsForId = formatter.addParameter(appendable, nAppendedChars, id);

						// -1 from the formatter means the parameter is unknown, so its %id% form
						// is written instead.
						if (nAppendedCharsForId == -1) {
							appendable.append('%');
							appendable.append(id);
							appendable.append('%');
							nAppendedChars += id.length() + 2;
						} else {
							nAppendedChars += nAppendedCharsForId;
						}
					} else {
						// List of parameter identifiers found
						nAppendedChars += formatter.addParameters(appendable, nAppendedChars, id, listener);
					}

					state = 0;

					listSeparator = null;
				} else if (c == ';') {
					// Get all values of the parameter
					nAppendedChars += formatter.addParameters(appendable, nAppendedChars, str.substring(startPos, pos),
							listener);

					// Build name of parameter
					startPos = pos + 1;
				}
				break;
			}

			++pos;
		}

		// An unfinished parameter spec is appended as it is written; the text before it is
		// already in appendable.
		if (state != 0) {
			appendable.append(str, specPos, len);
		}
	}

	/**
	 * Listener appending the list separator between the parameters added by
	 * {@link IStringFormatter#addParameters}.
	 *
	 */
	private static class ParametersListener implements IParametersListener {
		private Appendable appendable;
		private String listSeparator;
		private boolean firstParameter;

		/**
		 * Constructor. Only the string builder used to build the string is needed.
		 * 
		 * @param appendable
		 *            string builder used to build the string
		 */
		ParametersListener(Appendable appendable) {
			this.appendable = appendable;
			listSeparator = null;
			// firstParameter starts true so that the first value appended gets no separator.
			firstParameter = true;
		}

		/**
		 * Change the list separator.
		 * 
		 * @param listSeparator
		 *            new list separator
		 */
		public void setListSeparator(String listSeparator) {
			this.listSeparator = listSeparator;

			firstParameter = true;
		}

		/**
		 * This function is called before adding a new parameter.
		 * 
		 * @return number of appended chharacters.
		 * @throws IOException 
		 */
		@Override
		public int addingParameter() throws IOException {
			// Is this the first parameter in the list?
			if (firstParameter) {
				firstParameter = false;

				return 0;
			} else {
				appendable.append(listSeparator);

				// The separator length goes into the caller's total of appended characters, for
				// example 2 for ", ".
				return listSeparator.length();
			}
		}
	}

	/**
	 * Implementation of <tt>IStringFormatter</tt> on the base of a <tt>IStringParameters</tt> instance.
	 */
	private static class StringFormatter implements IStringParameters, IStringFormatter {
		private IStringParameters stringParameters;

		/**
		 * Constructor.
		 * 
		 * @param stringParameters input string parameters
		 */
		StringFormatter (IStringParameters stringParameters) {
			this.stringParameters = stringParameters; 
		}

		/**
		 *Get the first parameter associated with this name.
		 * <p>
		 * A parameter name can be associated with zero, one or several parameters. This
		 * function is used when only one parameter is to be <tt>format</tt> a string
		 * parameter, i.e. when no ";" is used.
		 * 
		 * @param id identifier tied to the parameters to get
		 * @return the first parameter associated with <tt>id</tt>
		 */
		public String getParameter(String id) {
			return stringParameters.getParameter(id);
		}

		/**
		 * Get an iterator on all parameters associated with this name.
		 * <p>
		 * This function is used when several parameters are to be <tt>format</tt>
		 * after a "^" sequence. 
		 * 
		 * @param id identifier tied to the parameters to get
		 */
		public Iterable<String> getParameters(String id) {
			return stringParameters.getParameters(id);
		}

		/**
		 * Convenience method for 
		 * {@link #getParameter} and appending the parameter found to <tt>appendable</tt>. 
		 */
		@Override
		public int addParameter(Appendable appendable, int nAppendedChars, String id) throws IOException {
			String param = stringParameters.getParameter(id);

			if (param == null) {
				// -1 tells format that the parameter is unknown; 0 would mean a value that was
				// found but is empty.
				return -1;
			}
			
			appendable.append(param);

			return param.length();
		}

		/**
		 * Convenience method for {@link #getParameters} and appending the parameters found to <tt>appendable</tt>. 
		 */
		@Override
		public int addParameters(Appendable appendable, int nAppendedChars, String id, IParametersListener listener) throws IOException {
			Iterable<String> params = stringParameters.getParameters(id);

			if (params == null) {
				// An unknown list name adds nothing and reports 0 characters.
				return 0;
			}

			int nAppendedCharsTotal = 0;
			
			// Iterate over the parameters; a null value is ignored, as format(String, ...) does
			for (String param : params) {
				if (param == null)
					continue;
				nAppendedCharsTotal += listener.addingParameter();
				
				// Append the value
				appendable.append(param);
				
				nAppendedCharsTotal += param.length();
			}
			
			return nAppendedCharsTotal;
		}
	}

	/**
	 * This function is a version of {@link #format} built on the appendable based formatting.
	 * 
	 * @param str The input text
	 * @param parameters The parameters to use
	 * @return The formatted string, or null if appending failed
	 */
	public static String formatByAppending(String str, IStringParameters parameters) {
		StringFormatter formatter = new StringFormatter(parameters);
		
		StringWriter stringWriter = new StringWriter();
		
		stringWriter.clear();
		
		try {
			// A null str leaves the writer empty, so this returns "" where format(String,
			// IStringParameters) returns null.
			format(stringWriter, str, formatter);
		} catch (IOException e) {
			return null;
		}

		return stringWriter.toString();
	}

	private static Runtime runtime = null;

	/**
	 * Get the amount of used memory in the JVM.
	 * 
	 * @return the amount of used memory.
	 */
	public synchronized static long getUsedMemory() {
		return getUsedMemory(true);
	}
	
	/**
	 * Get the amount of used memory in the JVM.
	 * 
	 * @param collectGarbage if true, collect garbage before getting memory statistics
	 * 
	 * @return the amount of used memory.
	 */
	public synchronized static long getUsedMemory(boolean collectGarbage) {
		// The Runtime is fetched once; these methods are synchronized on the class, so the lazy
		// assignment is not raced.
		if (runtime == null) {
			runtime = Runtime.getRuntime();
		}

		if (collectGarbage) {
			// gc only requests a collection; the figures read next may still include garbage.
			runtime.gc();
		}
		
		long freeMem = runtime.freeMemory();
		long totalMem = runtime.totalMemory();
		
		// Used heap is committed minus free: 512 MB committed with 200 MB free gives 312 MB.
		return totalMem - freeMem;
	}

	/**
	 * Get memory information to be printed to the log.
	 * 
	 * @param logger	logger receiving the memory information
	 * @param collectGarbage	If true, the memory GC is called if less than 5% of maximum memory is detected to be available
	 * @param level	string put at the beginning of each line to indicated the nesting level
	 * @param title	title for this log
	 * 
	 * @return true if memory is low, after garbage collection when it was called
	 */
	public synchronized static boolean logMemory(Logger logger, boolean collectGarbage, String level, String title) {
		boolean isLowMemory = false;

		if (runtime == null) {
			runtime = Runtime.getRuntime();
		}

		long maxMem = runtime.maxMemory();
		long freeMem = runtime.freeMemory();
		long totalMem = runtime.totalMemory();
		long usedMem;

		if (!StringHelper.isNull(title)) {
			logger.print("MEMORY_LOG_TITLE", "INDENT", level, "TITLE", title);
		}

		// Set when memory is low and, after a collection, recomputed from the new figures.
		if (lowMemory(freeMem, totalMem, maxMem)) {
			isLowMemory = true;
			
			logger.print("MEMORY_LOG_LOW_FREE_MEMORY", "INDENT", level, "FREE_MEMORY", freeMem);

			if (collectGarbage) {
				runtime.gc();
				
				// Recovered memory is free memory after the collection minus free memory before
				// it.
				logger.print("MEMORY_LOG_RECOVERED_MEMORY", "INDENT", level, "RECOVERED_MEMORY", runtime.freeMemory() - freeMem);

				freeMem = runtime.freeMemory();
				totalMem = runtime.totalMemory();

				isLowMemory = lowMemory(freeMem, totalMem, maxMem);
			}
		}

		usedMem = totalMem - freeMem;
		
		// Available memory adds the heap not yet committed to the free part: max 1024 MB,
		// committed 512 MB and free 200 MB give 712 MB.
		long availMem = maxMem - totalMem + freeMem;

		logger.print("MEMORY_LOG_USED_MEMORY", "INDENT", level, "USED_MEMORY", usedMem);
		logger.print("MEMORY_LOG_FREE_MEMORY", "INDENT", level, "FREE_MEMORY", freeMem);
		logger.print("MEMORY_LOG_COMMITTED_MEMORY", "INDENT", level, "COMMITTED_MEMORY", totalMem);
		logger.print("MEMORY_LOG_AVAILABLE_MEMORY", "INDENT", level, "AVAILABLE_MEMORY", availMem);
		logger.print("MEMORY_LOG_MAXIMUM_MEMORY", "INDENT", level, "MAXIMUM_MEMORY", maxMem);
		
		return isLowMemory;
	}
	
	/**
	 * Low memory detection test.
	 * 
	 * @param freeMem	Amount of memory free
	 * @param totalMem	Amount of memory currently committed
	 * @param maxMem	Maximum amount available to the VM
	 * 
	 * @return true if less than 5% of the maximum memory in the VM is left
	 */
	private static boolean lowMemory(long freeMem, long totalMem, long maxMem) {
		// Low means used memory, totalMem - freeMem, exceeds 95% of maxMem: with max 1000,
		// committed 980 and free 20, 20 + 950 < 980, so memory is low.
		return (freeMem + 19*maxMem/20) < totalMem;
	}
}
