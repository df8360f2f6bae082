/*
 * Reads rows from an XML document by streaming it through a SAX parser, with this object as the
 * content handler. readRows configures the parser, resets the row count and parses. startDocument
 * loads the field names and property indices from the base reader. Each child of the root then
 * opens a row, its attributes or child elements supply field values, and its end tag hands the
 * values to addColumn and endRow. The handler state (inRow, the current field, values, rowName) is
 * shared by the callbacks and only holds while one document is parsed.
 */
package com.brinorix.extractor.importer;

import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlRowReader extends BaseRowReader implements ContentHandler
{
	protected XmlRowReader(Logger out) {
		super(out);
	}

	@Override
	public final int readRows(Reader reader) {
		SAXParserFactory factory = null;
		SAXParser parser = null;
		XMLReader xmlReader = null;
		InputSource source = null;
		int errors = 0;

		factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		// External general and parameter entities and external DTD loading are turned off, so the
		// parse reads only the given stream; a parser that rejects a feature name throws, which is
		// caught below.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch(ParserConfigurationException | SAXException e) {
			// Features not supported by this parser: keep its defaults.
		}

		// Reset before parsing because startElement adds one per row; any exception below turns
		// the result into -1, so a partial count is not returned.
		rowsNb = 0;
		try {
			parser = factory.newSAXParser();
			xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(this);
			source = new InputSource(reader);
			xmlReader.parse(source);
		}
		catch(SAXParseException e) {
			getOut().print("XML_PARSE_ERROR", "LINE", e.getLineNumber(), "COLUMN", e.getColumnNumber(), "SYSLOG", e.getMessage());
			errors++;
		}
		catch(ParserConfigurationException e) {
			getOut().print("XML_CONFIGURATION_ERROR", "SYSLOG", e.getMessage());
			errors++;
		}
		catch(SAXException e) {
			getOut().print("XML_ERROR", "SYSLOG", e.getMessage());
			errors++;
		}
		catch(IOException e) {
			getOut().print("IO_ERROR", "SYSLOG", e.getMessage());
			errors++;
		}

		// For <Model><Item id="a" name="x"/><Item id="b"/></Model> this returns 2; a parse error
		// anywhere returns -1 even though earlier rows were already passed to addColumn and
		// endRow.
		return errors == 0 ? rowsNb : -1;
	}

	/**
	 * Filled by startDocument from the base reader; columnsNb is the number of property indices
	 * and bounds every loop over the fields.
	 */
	private int[] propertyIndices = null;
	private String[] fieldNames = null;
	private int columnsNb = -1;
	private int rowsNb = -1;

	public final void startDocument() {
		propertyIndices = getPropertyIndices();
		fieldNames = getFieldNames();
		columnsNb = propertyIndices.length;
		inRow = false;

		currentPropertyIndex = -1;
		currentFieldValue = null;
	}

	private boolean inRow = false;
	private int currentPropertyIndex = -1;
	private String currentFieldValue = null;
	private String[] values = null;
	private String rowName = null;

	public final void startElement(String uri, String localName, String qName, Attributes attributes) {

		// The root element is named Model and is skipped, so its children become the rows; any
		// other element seen outside a row starts one.
		if ( "Model".equals(qName) )
			return;

		if ( inRow ) {
			// Inside a row, an element whose name matches a field name starts collecting text for
			// that field; an unknown name sets the index to -1, so its text is dropped.
			int currentIndex = -1;
			for ( int index = 0; index < columnsNb; index++ ) {
				if ( qName.equals(fieldNames[index]) ) {
					currentIndex = index;
					break ;
				}
			}

			currentPropertyIndex = currentIndex;
			if ( currentPropertyIndex != -1 )
				currentFieldValue = "";
		}
		else {
			rowsNb++;
			// The row's id attribute is passed to startRow as it stands, or as null when absent.
			startRow(qName, getString(attributes, "id"));
			inRow = true;
			rowName = qName;

			// The values are kept until the row ends, where they are added in property order, as
			// the text reader adds them; a field left out of the row is read as empty.
			values = new String[columnsNb];
			for ( int index = 0; index < columnsNb; index++ )
				values[index] = getString(attributes, fieldNames[index], "");
		}
	}

	public final void endElement(String uri, String localName, String qName) {

		// The root element ends no row.
		if ( "Model".equals(qName) )
			return;

		// Closing a recognised field element stores its text. The end tag of the row resets the
		// row state through endRow(); that of any other element inside the row is skipped.
		if ( currentPropertyIndex != -1 ) {
			// A field element replaces the value taken from the attribute of the same name, and a
			// repeated field element replaces the earlier one.
			values[currentPropertyIndex] = currentFieldValue;
			currentPropertyIndex = -1;
			currentFieldValue = null;
		}
		else if ( qName.equals(rowName) ) {
			for ( int index = 0; index < columnsNb; index++ )
				addColumn(propertyIndices[index], values[propertyIndices[index]]);
			endRow();
			currentPropertyIndex = -1;
			// Clearing inRow lets the next element after this end tag start a new row.
			inRow = false;
		}
	}

	public final void characters(char[] ch, int start, int length) {
		// Text outside a recognised field element is ignored; inside one, SAX may deliver the text
		// in several calls, so the pieces are concatenated.
		if ( currentFieldValue == null )
			return ;
		currentFieldValue += String.copyValueOf(ch, start, length);
	}

	public final void endDocument() {}
	public final void endPrefixMapping(String prefix) {}
	public final void ignorableWhitespace(char[] ch, int start, int length) {}
	public final void processingInstruction(String target, String data) {}
	public final void setDocumentLocator(Locator locator) {}
	public final void skippedEntity(String name) {}
	public final void startPrefixMapping(String prefix, String uri) {}

	private static String getString(Attributes attributes, String fieldName) {
		return getString(attributes, fieldName, null);
	}

	private static String getString(Attributes attributes, String fieldName, String nullValue) {
		// Attributes.getValue(String) looks the attribute up by its qualified name.
		return StringHelper.getString(attributes.getValue(fieldName), nullValue);
	}

	@Override
	protected final String getExtension() {
		return ".xml";
	}
}
