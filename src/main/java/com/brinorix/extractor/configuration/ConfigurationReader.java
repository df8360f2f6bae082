/*
 * Turns an XML configuration into calls on an IConfigurationInterpreter by handling the SAX events
 * of one parse. startElement passes on the elements whose data sits in attributes, characters
 * gathers text into a shared buffer, and endElement trims that text and passes on the elements
 * whose data is text, or closes a vendor or platform. A type is spread over its start tag and its
 * query, noLoopQuery and source children, so those parts wait in fields until the type's end tag
 * calls addType. loadConfiguration is synchronized because the interpreter and these fields serve
 * one parse at a time.
 */
package com.brinorix.extractor.configuration;

import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML configuration with SAX and hands each element on to an IConfigurationInterpreter,
 * in document order: init() first, done() last. An absent attribute or text is handed on as null.
 */
public class ConfigurationReader extends DefaultHandler {
	private Logger out;
	private IConfigurationInterpreter interpreter;

	/**
	 * Holds the text since the last start or end tag; both clear it, so an element's value is only
	 * the text after its last child.
	 */
	private StringBuilder text;
	/**
	 * Set at each validationQuery start tag, null when the attribute is absent, and read at its
	 * end tag together with the query text.
	 */
	private String validationQueryParameter;
	/**
	 * Kept from a type's start tag to its end tag, where addType reads it.
	 */
	private Attributes typeAttributes;
	private String typeQuery;
	private String typeNoLoopQuery;
	private String typeSource;

	public ConfigurationReader(Logger out) {
		this.out = out;
		this.text = new StringBuilder();
	}

	/**
	 * Parses the configuration read from the reader into the interpreter.
	 * 
	 * @return true if the configuration was parsed, false after a printed parse error
	 */
	public synchronized boolean loadConfiguration(IConfigurationInterpreter interpreter, Reader reader, boolean isVerbose) {
		this.interpreter = interpreter;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		try {
			// External general and parameter entities and the external DTD are not loaded, so the
			// parse reads only the given reader; a parser that rejects one of these features ends
			// in XML_CONFIGURATION_ERROR or XML_ERROR and a false result.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();
			xr.setContentHandler(this);
			// Runs the handler methods below on this thread before it returns; the reader is not
			// closed here.
			xr.parse(new InputSource(reader));
			return true;
		} catch (SAXParseException e) {
			out.print("XML_PARSE_ERROR", "LINE", Integer.valueOf(e.getLineNumber()), "COLUMN", Integer.valueOf(e.getColumnNumber()), "SYSLOG", e.getMessage());
		} catch (ParserConfigurationException e) {
			out.print("XML_CONFIGURATION_ERROR", "SYSLOG", e.getMessage());
		} catch (SAXException e) {
			out.print("XML_ERROR", "SYSLOG", e.getMessage());
		} catch (IOException e) {
			out.print("IO_ERROR", "SYSLOG", e.getMessage());
		}
		// Reached after a printed error; the interpreter may already have had init and some
		// element calls, but not done.
		return false;
	}

	@Override
	public void startDocument() {
		interpreter.init();
	}

	@Override
	public void endDocument() {
		// Called only when the document is parsed to its end, so a failed parse never reaches
		// done.
		interpreter.done();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Drops any text gathered before this tag, such as whitespace between elements.
		text.setLength(0);
		if ("configuration".equals(qName)) {
			interpreter.setVersion(attributes.getValue("version"));
		} else if ("decoder".equals(qName)) {
			interpreter.addDecoder(attributes.getValue("name"), attributes.getValue("class"));
		} else if ("vendor".equals(qName)) {
			interpreter.startVendor(attributes.getValue("name"), attributes.getValue("driver"), attributes.getValue("fields"),
					attributes.getValue("platforms"), StringHelper.getWeakBoolean(attributes.getValue("mandatory")));
		} else if ("platform".equals(qName)) {
			interpreter.startPlatform(attributes.getValue("name"), attributes.getValue("description"), attributes.getValue("driver"),
					attributes.getValue("compatible"), StringHelper.getWeakBoolean(attributes.getValue("mandatory")));
		} else if ("parameter".equals(qName)) {
			interpreter.addParameter(attributes.getValue("name"), attributes.getValue("value"), attributes.getValue("description"));
		} else if ("validationQuery".equals(qName)) {
			validationQueryParameter = attributes.getValue("parameter");
		} else if ("type".equals(qName)) {
			// The attributes object is reused by the parser, so a copy is kept until the end of the type.
			typeAttributes = new AttributesImpl(attributes);
			// Reset so that a type without a query, noLoopQuery or source child passes null rather
			// than the previous type's value.
			typeQuery = null;
			typeNoLoopQuery = null;
			typeSource = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may deliver one text in several pieces, so each piece is appended.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Text that is empty after trimming, as in an element holding only whitespace, becomes
		// null.
		String value = text.toString().trim();
		if (value.isEmpty()) {
			value = null;
		}
		// Cleared so that the text after this end tag starts a new value.
		text.setLength(0);
		if ("vendor".equals(qName)) {
			interpreter.endVendor();
		} else if ("platform".equals(qName)) {
			interpreter.endPlatform();
		} else if ("identificationQuery".equals(qName)) {
			interpreter.addIdentificationQuery(value);
		} else if ("validationQuery".equals(qName)) {
			interpreter.addValidationQuery(value, validationQueryParameter);
		} else if ("initializationStatement".equals(qName)) {
			interpreter.addInitializationStatement(value);
		} else if ("postStepQuery".equals(qName)) {
			interpreter.addPostStepQuery(value);
		} else if ("query".equals(qName)) {
			typeQuery = value;
		} else if ("noLoopQuery".equals(qName)) {
			typeNoLoopQuery = value;
		} else if ("source".equals(qName)) {
			typeSource = value;
		} else if ("type".equals(qName)) {
			// Only at this point are all parts of the type known, so the type is added at its end
			// tag.
			addType();
		}
	}

	private void addType() throws SAXException {
		Attributes attributes = typeAttributes;
		String injectionMode = attributes.getValue("injectionMode");
		InjectionMode mode;
		try {
			// The attribute must match a constant name exactly: "Property" gives
			// InjectionMode.Property, while "property" throws IllegalArgumentException, turned
			// into a SAXException that ends the parse and makes loadConfiguration return false. An
			// absent attribute passes null.
			mode = (injectionMode == null) ? null : InjectionMode.valueOf(injectionMode);
		} catch (IllegalArgumentException e) {
			throw new SAXException(e.getMessage());
		}
		interpreter.addType(attributes.getValue("name"), attributes.getValue("description"), mode,
				StringHelper.getBoolean(attributes.getValue("exportable")), attributes.getValue("fields"),
				attributes.getValue("identifiers"), attributes.getValue("cumulatives"), attributes.getValue("injectionField"),
				attributes.getValue("injectionParentField"), attributes.getValue("sourceField"), attributes.getValue("group"),
				attributes.getValue("nameCategory"), attributes.getValue("nameProperty"), attributes.getValue("loop"),
				typeQuery, typeNoLoopQuery, typeSource, StringHelper.getBoolean(attributes.getValue("sourceCodeExpandable")),
				StringHelper.getWeakBoolean(attributes.getValue("mandatory")));
	}
}
