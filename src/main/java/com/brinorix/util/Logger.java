package com.brinorix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Logger class.
 * Internationalized messages can be declared in an XML file
 * The method [print(String, Object...)] is used to display a [formatted] message in the current language (if this message is declared in the XML file) or in the system language (English)
 * 
 *
 */
public class Logger extends DefaultHandler {

	
	/**
	 * this interface represents essential methods for appending log to file/console/...
	 */
	public static interface IAppender {

		/**
		 * Append some text
		 * @param _text the text to append
		 */
		public void appendLog(String _text);
	}

	
	private static final String MESSAGES = "messages";//$NON-NLS-1$
	private static final String LANGUAGE = "language";//$NON-NLS-1$
	private static final String NAME = "name";//$NON-NLS-1$
	private static final String INCLUDEMESSAGES = "includeMessages";//$NON-NLS-1$
	private static final String FILEPATH = "filePath";//$NON-NLS-1$
	private static final String MESSAGE = "message";//$NON-NLS-1$
	private static final String ID = "id";//$NON-NLS-1$
	private static final String FORMAT = "format";//$NON-NLS-1$
	
	
	

	private PrintStream				out;
	private IAppender				appender;

	private Map<String, Map<String, String>>		languages;

	private boolean			isVerbose;
	private boolean			timestampMode;

	private Map<String, String>	systemLanguage;
	private Map<String, String>	defaultLanguage;
	private Map<String, String>	currentLanguage;
	
	private List<String> messagesFilePathes;

	
	/**
	 * Creates a new instance of the class {@link Logger} from an existing instance.<br>
	 * In this case, all declared messages in the source Logger are inserted in the current logger.
	 * 
	 * @param _logger the source logger
	 */
	public Logger(Logger _logger) {
		// Only the PrintStream is taken over, not the appender. Copying a logger built with an
		// appender therefore gives one with neither output.
		this(_logger.out, null);
		addMessages(_logger);
	}
	
	
	/**
	 * Creates a new instance of the class {@link Logger}.
	 */
	public Logger() {
		this(System.out);
	}
	
	/**
	 * Creates a new instance of the class {@link Logger} with specified standard output PrintStream.<br>
	 * 
	 * @param _out the PrintStream used for displaying messages (standard output)
	 */
	public Logger(PrintStream _out) {
		this(_out, null);
	}
	
	/**
	 * Creates a new instance of the class {@link Logger} with specified appender.<br>
	 * 
	 * @param _appender the appender used for storing messages
	 */
	public Logger(IAppender _appender) {
		this(null, _appender);
	}
	
	private Logger(PrintStream _out, IAppender _appender) {

		out = _out;
		appender = _appender;
		languages = new HashMap<String, Map<String, String>>();
		
		isVerbose = true;
		timestampMode = false;

		// The "$" map is the fallback that format() consults when an ID is missing from the active
		// language. It is also kept in languages, so a language element named "$" adds to it.
		systemLanguage = addLanguage("$");//$NON-NLS-1$
		// Current and default language stay null until a language element is parsed. So the
		// addMessage calls below store into the system language, and the built-in error messages
		// exist before any messages file is loaded.
		defaultLanguage = null;
		currentLanguage = null;

		messagesFilePathes = new LinkedList<String>();

		// initialize some messages for reporting errors
		addMessage("XML_ERROR", "XML error => %SYSLOG%"); //$NON-NLS-1$ //$NON-NLS-2$
		addMessage("XML_FILE_ERROR", "XML File error => %SYSLOG%"); //$NON-NLS-1$ //$NON-NLS-2$
		addMessage("XML_PARSE_ERROR", "XML Parse error at line: %LINE% column: %COLUMN% => %SYSLOG%"); //$NON-NLS-1$ //$NON-NLS-2$
		addMessage("XML_CONFIGURATION_ERROR", "XML Configuration error => %SYSLOG%"); //$NON-NLS-1$ //$NON-NLS-2$
		addMessage("XML_CONFIGURATION_FILE_ERROR", "XML Configuration File not found: %FILEPATH%"); //$NON-NLS-1$ //$NON-NLS-2$
		addMessage("IO_ERROR", "I/O error => %SYSLOG%"); //$NON-NLS-1$ //$NON-NLS-2$
		addMessage("LOG_FORMAT_UNKNOWN", "Unknown format id:  %FORMAT_ID%"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Sets the "timestamp mode".<br>
	 * If {@code _timestampMode} is set to {@code true} all messages are timestamped.
	 * 
	 * @param _timestampMode true if all coming messages must be timestamped, else false.
	 */
	public void setTimestampMode(boolean _timestampMode) {
		timestampMode = _timestampMode;
	}

	/**
	 * Displays the <code>System.out</code> line.<br>
	 * please use the <code>print</code> method or Just <code>println()</code>
	 * 
	 * @param _s the text
	 * 
	 * @see {@link Logger#print(String, Object...)} and {@link Logger#println()}
	 * @deprecated
	 */
	@Deprecated
	public void println(String _s) {
		outln(_s);
	}
	
	/**
	 * Displays the <code>System.out</code> line.
	 */
	public void println() {
		outln();
	}

	/**
	 * Displays the <code>System.out</code> stream.
	 * 
	 * @param _text the text
	 */
	private void out(String _text) {
		if (out != null) {
			out.print(_text);
		}
		if (appender != null) {
			appender.appendLog(_text);
		}
	}

	/**
	 * Displays the <code>System.out</code> line.
	 * 
	 * @param _line the text
	 */
	private void outln(String _line) {
		if (out != null) {
			out.println(_line);
		}
		if (appender != null) {
			appender.appendLog(_line);
			appender.appendLog("\n"); //$NON-NLS-1$
		}
	}

	/**
	 * Displays a new empty <code>System.out</code> line.
	 */
	private void outln() {
		if (out != null) {
			out.println();
		}
		if (appender != null) {
			appender.appendLog("\n"); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the current time.
	 * The format is set to: YYYY-MM-DD hh:mm:ss.SSS followed by " - ".
	 * 
	 * @return the current time to write at the beginning of a message
	 */
	private static String getTimestamp() {
		Calendar calendar = Calendar.getInstance();
		
		// Calendar.MONTH counts from 0 for January, hence the +1. Every field is zero-padded to a
		// fixed width.
		return String.format("%1$04d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d.%7$03d - ", //$NON-NLS-1$
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH)+1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND),
				calendar.get(Calendar.MILLISECOND));
	}

	/**
	 * Displays a formatted message.
	 * This method is synchronized.
	 * 
	 * @param _messageID the message Id
	 * @param _parameters the message parameters
	 */
	public synchronized void print(String _messageID, Object... _parameters) {
		outln(format(_messageID, _parameters));
	}

	/**
	 * Returns a formatted message in the current language.
	 * This method is synchronized.
	 * 
	 * @param _messageID the message Id
	 * @param _parameters the message parameters
	 * 
	 * @return the formatted message
	 */
	public synchronized String format(String _messageID, Object... _parameters) {
		return format(true, _messageID, _parameters);
	}
	
	/**
	 * Returns a formatted message in the current language.
	 * 
	 * @param _reportError <code>true</code> if an unknown message Id has to be reported as an error
	 * @param _messageID the message Id
	 * @param _parameters the message parameters
	 * 
	 * @return the formatted message
	 */
	public String format(boolean _reportError, String _messageID, Object... _parameters) {
		return format(_reportError, timestampMode, _messageID, _parameters);
	}
	
	/**
	 * Returns a formatted message in the current language.
	 * 
	 * @param _reportError <code>true</code> if an unknown message Id has to be reported as an error
	 * @param _timestamp <code>true</code> if the message must be timestamped
	 * @param _messageID the message Id
	 * @param _parameters the message parameters
	 * 
	 * @return the formatted message
	 */
	public String format(boolean _reportError, boolean _timestamp, String _messageID, Object... _parameters) {
		// get the text
		String text = getCurrentLanguage().get(_messageID);

		// is not found, get in the system language
		if (text == null) {
			text = systemLanguage.get(_messageID);
		}
		
		// For an unknown ID an empty string is returned, so print() then writes an empty line.
		if (text == null) {
			if (_reportError) {
				// LOG_FORMAT_UNKNOWN must stay registered in the system language. If it could not
				// be resolved either, this call would report it as unknown again and recurse
				// without end.
				printError(format("LOG_FORMAT_UNKNOWN", "FORMAT_ID", _messageID), _parameters); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return ""; //$NON-NLS-1$
		}

		String parameterName = null;
		int index = 0;

		LoggerParameters parameters = new LoggerParameters();
		
		// Parameters are name/value pairs. ("FILE", path, "SYSLOG", "not found") gives FILE=path
		// and SYSLOG="not found". A trailing name with no value is dropped, and null names or
		// values become "null".
		for (Object parameter: _parameters) {
			// we have a parameter key
			if ((index % 2) == 0) {
				parameterName = getString(parameter);
			}
			else {
				parameters.add(parameterName, getString(parameter));
			}
			index++;
		}

		// Only a resolved message gets the prefix; an unknown ID returns "" without a timestamp.
		if (_timestamp) {
			return getTimestamp() + StringHelper.format(text, parameters);
		}
		else {
			return StringHelper.format(text, parameters);
		}
	}

	/**
	 * Displays an error text followed by the parameters as %key%="value" pairs
	 * 
	 * @param _messageID the error text
	 * @param _parameters the message parameters
	 */
	private void printError(String _messageID, Object... _parameters) {
		// For parameters ("A", 1, "B") this writes the text, then ' => %A%="1", %B%=""', then a
		// line break. With no parameters it writes only the text and the line break.
		out(_messageID);

		int index = 0;
			
		for (Object parameter: _parameters) {
			// we have a parameter key
			if ((index % 2) == 0) {
				if (index == 0) {
					out(" => "); //$NON-NLS-1$
				}
				else {
					// end of the last parameter
					out("\", "); //$NON-NLS-1$
				}

				out("%"); //$NON-NLS-1$
			}

			// write the parameter key or value
			out(getString(parameter));
			
			if ((index % 2) == 0) {
				out("%=\""); //$NON-NLS-1$
			}
			index++;
		}
		// Closes the quote opened after the last name, even when that name had no value.
		if (index > 0) {
			out("\""); //$NON-NLS-1$
		}
		outln();
	}

	
	/**
	 * Returns the string representation of the Object with a null check
	 * 
	 * @param _object the object
	 * @return "null" if _object is null, else the String representation of _object
	 */
	private static String getString(Object _object) {
		return (_object == null ? "null" : _object.toString()); //$NON-NLS-1$
	}

	
	

	
	/**
	 * Loads the messages by reading the messages specified in the file {@code filePath} then specified in all included messages files
	 * This method is synchronized.
	 * 
	 * @param clazz the reference class
	 * @param _filePath the file path of the messages file
	 * @param _isVerbose if true, writes a message in the output stream when adds a message in the logger
	 * @return <code>true</code> if the messages are loaded successfully, else <code>false</code>
	 */
	synchronized public boolean loadMessages(Class<?> clazz, String _filePath, boolean _isVerbose) {
		
		// isVerbose stays set after this call and also governs later parses.
		this.isVerbose = _isVerbose;
		
		// empty the list
		messagesFilePathes.clear();
		
		// read main messages file
		messagesFilePathes.add(_filePath);
		
		boolean result = true;
		
		// includeMessages elements found while parsing are appended to messagesFilePathes, so this
		// loop reads files breadth-first until no includes remain. A path is read once, however
		// often it is included. A failing file makes the result false but does not stop the others.
		Set<String> readFilePathes = new HashSet<String>();
		while (messagesFilePathes.size() > 0) {
			// read message files
			String filePath = messagesFilePathes.remove(0);
			if (readFilePathes.add(filePath) && !loadMessages(clazz, filePath)) {
				result = false;
			}
		}
		return result;
	}

	
	/**
	 * Loads the messages by reading the messages specified in the file {@code filePath}.
	 * This method has to be called internally since the parameter isVerbose must be initialized
	 * 
	 * @param clazz the reference class
	 * @param _filePath the file path of the messages file
	 * @return <code>true</code> if the messages are loaded successfully, else <code>false</code>
	 */
	private boolean loadMessages(Class<?> clazz, String _filePath) {

		InputStream inputStream = FileHelper.openInputStream(this, clazz, "", _filePath); //$NON-NLS-1$
		// A null stream means the file could not be opened; it is reported and counted as a
		// failure.
		if (inputStream == null) {
			print("XML_FILE_ERROR", "FILE", _filePath, "SYSLOG", "file not found!"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}

		// No charset is given, so the file is decoded with the platform default charset.
		Reader reader = new BufferedReader(new InputStreamReader(inputStream));
		boolean result = loadMessages(reader);
		// loadMessages(Reader) catches its own parse and I/O exceptions, so the reader is always
		// closed here.
		try {
			reader.close();
		}
		catch (IOException e) {
			print("IO_ERROR", "SYSLOG", e.getMessage());//$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return result;
	}

	
	/**
	 * Loads the messages by reading the messages specified in the file {@code reader} then all included messages files
	 * This method is synchronized.
	 * 
	 * @param _reader the reader of the messages file
	 * @param _isVerbose if true, writes a message in the output stream when adds a message in the logger
	 * @param _clazz the reference class (can be null)
	 * @return <code>true</code> if the messages are loaded successfully, else <code>false</code>
	 */
	synchronized public boolean loadMessages(Class<?> _clazz, Reader _reader, boolean _isVerbose) {
		
		this.isVerbose = _isVerbose;

		// empty the list
		messagesFilePathes.clear();
		
		// read main messages file
		boolean result = loadMessages(_reader);
		
		// The given reader is parsed first, then the files it included.
		while (messagesFilePathes.size() > 0) {
			// read message files
			if (!loadMessages(_clazz, messagesFilePathes.remove(0))) {
				result = false;
			}
		}
		return result;
	}	

	
	/**
	 * Loads the messages by reading the messages specified in the file {@code reader}.<br>
	 * Included messages files are only collected in the list of files to read.
	 * 
	 * @param _reader the reader of the messages file
	 * @return <code>true</code> if the messages are loaded successfully, else <code>false</code>
	 */
	private boolean loadMessages(Reader _reader) {
		
		// load messages file
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		int countError = 0;
		// setFeature throws if the parser does not support a feature. That lands in the catches
		// below, so the file is not parsed at all and counts as an error.
		try {
			// external entities and DTDs are not loaded
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			SAXParser parser = factory.newSAXParser();
			
			XMLReader xr = parser.getXMLReader();
			// This logger is the content handler: during parse, startElement and endElement fill
			// languages and queue included files.
			xr.setContentHandler(this);
			xr.parse(new InputSource(_reader));
		}
		catch (SAXParseException e) {
			// SAXParseException is a SAXException, so its catch must stay ahead of the general
			// one.
			print("XML_PARSE_ERROR", "LINE", Integer.valueOf(e.getLineNumber()), "COLUMN", Integer.valueOf(e.getColumnNumber()), "SYSLOG", e.getMessage());//$NON-NLS-1$ //$NON-NLS-2$
			countError++;
		}
		catch (ParserConfigurationException e) {
			print("XML_CONFIGURATION_ERROR", "SYSLOG", e.getMessage());//$NON-NLS-1$ //$NON-NLS-2$
			countError++;
		}
		catch (SAXException e) {
			print("XML_ERROR", "SYSLOG", e.getMessage());//$NON-NLS-1$ //$NON-NLS-2$
			countError++;
		}
		catch (IOException e) {
			print("IO_ERROR", "SYSLOG", e.getMessage());//$NON-NLS-1$ //$NON-NLS-2$
			countError++;
		}

		// Any reported error makes the load fail. Messages read before a parse error stay
		// registered.
		return countError == 0;
	}

	/**
	 * Reads the languages, messages and included messages files
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Element names are compared case-insensitively on qName; other elements are ignored.
		if (MESSAGES.equalsIgnoreCase(qName)) {
			
		}
		else if (LANGUAGE.equalsIgnoreCase(qName)) {
			String name = getString(attributes, NAME);
			if (isVerbose) outln(" Adding language: " + name); //$NON-NLS-1$
			// A language name seen again reuses its map, so its messages merge across files. The
			// first language ever parsed becomes the default for all later lookups.
			currentLanguage = addLanguage(name);
			if (defaultLanguage == null) {
				defaultLanguage = currentLanguage;
			}
		}
		else if (MESSAGE.equalsIgnoreCase(qName)) {
			String messageID = getString(attributes, ID);
			String message = getString(attributes, FORMAT);

			if (isVerbose) outln("  Adding message: " + messageID + " => " + message); //$NON-NLS-1$ //$NON-NLS-2$
			// Goes into the current language. Outside a language element it goes into the default
			// one, or into the system language if no language was parsed yet.
			addMessage(messageID, message);
		}
		else if (INCLUDEMESSAGES.equalsIgnoreCase(qName)) {
			String filePath = getString(attributes, FILEPATH);
			// Only queued here; the file is read after the current one has finished, by the loop
			// in the public loadMessages.
			messagesFilePathes.add(filePath);
		}
	}

	/**
	 * Resets the current language at the end of a language element
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (MESSAGES.equalsIgnoreCase(qName)) {
			
		}
		else if (LANGUAGE.equalsIgnoreCase(qName)) {
			// Messages after this element go to the default language again. Outside parsing,
			// format() resolves against the default language.
			currentLanguage = null;
		}
		else if (MESSAGE.equalsIgnoreCase(qName)) {
			
		}
		else if (INCLUDEMESSAGES.equalsIgnoreCase(qName)) {
			
		}
	}

	/**
	 * Get-or-create by name. Returning the same map instance for a name is what lets addMessages
	 * recognise the system language by identity.
	 */
	private Map<String, String> addLanguage(String name) {
		Map<String, String> language = languages.get(name);
		
		if (language == null) {
			language = new HashMap<String, String>();
			languages.put(name, language);
		}

		return language;
	}
	
	
	private void addMessage(String messageID, String message) {
		getCurrentLanguage().put(messageID, message);
	}
	
	private void addMessages(Logger _logger) {
		addMessages(_logger.languages.entrySet());
		// The copy resolves messages as the copied logger does, in the languages of the same names.
		for (Map.Entry<String, Map<String, String>> entry: _logger.languages.entrySet()) {
			if (entry.getValue() == _logger.currentLanguage) currentLanguage = addLanguage(entry.getKey());
			if (entry.getValue() == _logger.defaultLanguage) defaultLanguage = addLanguage(entry.getKey());
		}
	}
	
	private void addMessages(Set<Map.Entry<String, Map<String, String>>> _entrySet) {
		for (Map.Entry<String, Map<String, String>> entry: _entrySet) {
			// Each language's messages go into the language of the same name; the current and
			// default languages are set by the caller.
			addLanguage(entry.getKey()).putAll(entry.getValue());
		}
	}
	
	/**
	 * Adds a message in a language
	 * 
	 * @param _language the language name
	 * @param _messageID the message ID
	 * @param _message the message
	 */
	public void addMessage(String _language, String _messageID, String _message) {
		// Neither the current nor the default language changes. The name "$" writes into the
		// system language.
		addLanguage(_language).put(_messageID, _message);
	}

	
	/**
	 * Returns the messages of the current language, else of the default language, else of the system language
	 * 
	 * @return the current messages
	 */
	private Map<String, String> getCurrentLanguage() {
		// Precedence is current, then default, then system language.
		Map<String, String> result = currentLanguage;
		
		if (result == null) {
			result = defaultLanguage;
		}
		if (result == null) {
			result = systemLanguage;
		}

		return result;
	}

	
	/**
	 * Returns the value of an attribute
	 * 
	 * @param attributes list of attributes
	 * @param _attributeName searched attribute
	 * @return the attribute value
	 */
	private static String getString(Attributes attributes, String _attributeName) {
		return getString(attributes, _attributeName, null);
	}
	private static String getString(Attributes attributes, String _attributeName, String _defaultValue) {
		return StringHelper.getString(attributes.getValue(_attributeName), _defaultValue);
	}

	/**
	 * Adapter that gives StringHelper.format the name/value pairs of one format() call. A name
	 * added twice keeps its last value.
	 */
	private static class LoggerParameters implements StringHelper.IStringParameters {

		Map<String, String> parameters;

		LoggerParameters() {
			parameters = new HashMap<String, String>();
		}

		void add(String _parameterName, String _parameterValue) {
			parameters.put(_parameterName, _parameterValue);
		}
		
		/* (non-Javadoc)
		 * @see com.brinorix.util.StringHelper.IStringParameters#getParameter(java.lang.String)
		 */
		@Override
		public String getParameter(String _parameterName) {
			return parameters.get(_parameterName);
		}

		/* (non-Javadoc)
		 * @see com.brinorix.util.StringHelper.IStringParameters#getParameters(java.lang.String)
		 */
		@Override
		public Iterable<String> getParameters(String _parameterName) {
			return null;
		}
	}
}
