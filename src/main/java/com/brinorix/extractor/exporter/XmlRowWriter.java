/*
 * Writes each type's rows as an XML document through an XMLFormatter tied to that type's writer,
 * so several types can be written at once, each with its own writer. startType opens the document
 * and a "Model" element, which stays open until endType. Each row is an element named after the
 * table: plain columns become its attributes, and detached columns become child elements holding
 * the value as text. Calls for one writer must run in the order startType, then startRow,
 * writeColumn and endRow for each row, then endType.
 */
package com.brinorix.extractor.exporter;

import com.brinorix.extractor.configuration.Type;
import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;
import com.brinorix.util.XMLFormatter;

import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Extraction row writer in XML format.
 */
public class XmlRowWriter extends BaseRowWriter {

	/**
	 * Holds one formatter per writer that startType returned. Every row call looks its formatter
	 * up by that writer, so a writer from anywhere else has no entry.
	 */
	private Map<Writer, XMLFormatter> xmlFormatters;
	/**
	 * Set to true by startRow, while the row's start tag can still take attributes. The first
	 * detached column sets it back to false, so the tag is ended only once.
	 */
	private Map<Writer, Boolean> inAttributes;

	/**
	 * Creation of a XmlRowWriter.
	 * @param out Output logger.
	 */
	protected XmlRowWriter(Logger out) {
		super(out);
		xmlFormatters = Collections.synchronizedMap(new HashMap<Writer, XMLFormatter>());
		inAttributes = Collections.synchronizedMap(new HashMap<Writer, Boolean>());
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseRowWriter#startDataSet(java.lang.String)
	 */
	@Override
	public final boolean startDataSet(String name) {
		if (!super.startDataSet(name)) {
			return false;
		}
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseRowWriter#startType(com.brinorix.extractor.configuration.Type)
	 */
	@Override
	public final Writer startType(Type type) {
		Writer writer = super.startType(type);
		// A null writer from the base class is passed on and no formatter is registered for it.
		if (writer == null) {
			return null;
		}
				
		XMLFormatter xmlFormatter = new XMLFormatter(getOut());
		xmlFormatters.put(writer, xmlFormatter);
		xmlFormatter.setWriter(writer);
		xmlFormatter.startDocument();
		xmlFormatter.startElement("Model");
		xmlFormatter.endElement(false);
		inAttributes.put(writer, false);
		
		return writer;
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#startRow(java.io.Writer, java.lang.String, int)
	 */
	public final void startRow(Writer writer, String tableName, int id) {
		XMLFormatter xmlFormatter = xmlFormatters.get(writer);
		
		xmlFormatter.startElement(tableName);
		// An id of -1 means the row has no id, so no "id" attribute is written.
		if (id != -1) {
			xmlFormatter.addAttribute("id", id);
		}
		
		inAttributes.put(writer, true);
	}
	
	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#writeColumn(java.io.Writer, java.lang.String, java.lang.String, boolean)
	 */
	public final void writeColumn(Writer writer, String fieldName, String currentResultFieldValue, boolean detached) {
		XMLFormatter xmlFormatter = xmlFormatters.get(writer);

		if (detached) {
			if (!StringHelper.isNull(currentResultFieldValue)) {
				// Example: in row T with id 3, column a="1" is written as an attribute. The
				// detached column b="x" then ends T's start tag and writes a <b> child holding x.
				if (inAttributes.get(writer)) {
					xmlFormatter.endElement(false);
					inAttributes.put(writer, false);
				}
				// The element's text is the value alone: no line break or indentation around it.
				xmlFormatter.startElement(fieldName);
				xmlFormatter.endElement(false, false, false, true);
				xmlFormatter.emitData(currentResultFieldValue);
				xmlFormatter.endElement(false, false, true, true);
			}
		}
		else {
			xmlFormatter.addAttribute(fieldName, currentResultFieldValue);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.IRowWriter#endRow(java.io.Writer)
	 */
	public final void endRow(Writer writer) {
		inAttributes.put(writer, false);
		xmlFormatters.get(writer).endElement(true);
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseRowWriter#endType(java.io.Writer)
	 */
	@Override
	public final void endType(Writer writer) {
		XMLFormatter xmlFormatter = xmlFormatters.get(writer);
		xmlFormatter.endElement(true);
		xmlFormatter.endDocument();
		
		// The document is ended before the base class ends the type.
		super.endType(writer);
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseRowWriter#getExtension()
	 */
	@Override
	protected final String getExtension() {
		return ".xml";
	}

	/* (non-Javadoc)
	 * @see com.brinorix.extractor.exporter.BaseRowWriter#getFormatType()
	 */
	@Override
	protected final String getFormatType() {
		return "xml";
	}
}
