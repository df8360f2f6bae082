/*
 * Writes indented markup text (tags, attributes and values) to an internal buffer, or to a Writer
 * set beforehand. A small state machine orders the calls: startDocument moves from ready to
 * document, startElement opens a tag and enters element state where attributes may be added, and
 * endElement either closes that tag or, back in document state, pops and closes the innermost open
 * element. startDocument, endDocument and startElement log a call made in the wrong state and then
 * carry it out anyway. Open element names sit on a stack, and the depth picks a precomputed
 * indent.
 */
package com.brinorix.util;

import java.io.IOException;
import java.io.Writer;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Stack;

public class DataFormatter
{
	/**
	 * Between documents; setWriter and, for full documents, getDocument expect this state.
	 */
	protected static final short STATE_READY = 3;
	private static final short STATE_DOCUMENT = 1;
	private static final short STATE_ELEMENT = 2;

	/**
	 * Indent strings are precomputed for depths 0 to 49.
	 */
	private static final int MAX_DEPTH = 50;
	private static final int START_DEPTH = 0;

	protected Logger out;

	public DataFormatter(Logger out) {
		this.out = out;

		formatText = true;
		writer = null;
		indents = new String[MAX_DEPTH];
		indents[START_DEPTH] = "";
		documentStringBuffer = new StringBuffer();
		currentElements = new Stack<String>();

		currentState = STATE_READY;

		setIndentSize(1);
	}

	public void startDocument() {
		startDocument(true);
	}

	/**
	 * With fullDocument false, startElement and getDocument skip their state checks, so fragments
	 * can be written without a full start and end cycle.
	 */
	public void startDocument(boolean fullDocument) {
		if ( currentState != STATE_READY )
			out.print("HTML_FORMATTER_START_DOCUMENT_INVALID_STATE_ERROR");

		this.fullDocument = fullDocument;

		currentState = STATE_DOCUMENT;
		currentDepth = START_DEPTH;
		currentIndent = indents[currentDepth];
		currentElement = "";

		documentStringBuffer.setLength(0);
		currentElements.clear();
	}

	public void endDocument() {
		if ( currentState != STATE_DOCUMENT )
			out.print("HTML_FORMATTER_END_DOCUMENT_INVALID_STATE_ERROR");
		currentState = STATE_READY;
	}

	public String getDocument() {
		if ( currentState != STATE_READY && fullDocument )
			out.print("HTML_FORMATTER_GET_DOCUMENT_INVALID_STATE_ERROR");

		// With a writer set, the text went to the writer and the buffer has nothing to return, so
		// the result is null.
		return writer == null ? documentStringBuffer.toString() : null;
	}

	public void addElement(String element) {
		startElement(element);
		endElement(true);
	}

	public void startElement(String element) {
		if ( currentState != STATE_DOCUMENT && fullDocument)
			out.print("HTML_FORMATTER_START_ELEMENT_INVALID_STATE_ERROR");

		currentState = STATE_ELEMENT;
		currentElement = element;

		append(currentIndent);
		append("<");
		append(element);
	}

	public void endElement(boolean singleElement) {
		endElement(singleElement, true, true, true);
	}

	/**
	 * Example with indent size 1: startElement("a"), addAttribute("x", 1) and endElement(false)
	 * write <a x="1">, a newline, and indent; then startElement("b") and endElement(true) write a
	 * space, <b/> and a newline; a further endElement(false) pops a and writes </a>.
	 */
	public void endElement(boolean singleElement, boolean addIndent, boolean addNewLine, boolean usePair) {
		if ( currentState == STATE_ELEMENT ) {
			currentState = STATE_DOCUMENT;

			if ( singleElement ) {
				append("/>");
				if ( addNewLine )
					newLine();
			}
			else {
				append(">");
				if ( addNewLine )
					newLine();

				currentElements.push(currentElement);
				addIndent();
			}
		}
		else
		if ( currentState == STATE_DOCUMENT && ! currentElements.isEmpty() ) {
			currentElement = currentElements.pop();

			decIndent();
			if ( addIndent )
				append(currentIndent);

			if ( usePair ) {
				append("</");
				append(currentElement);
				append(">");
			}
			else
				append(" />");

			if ( addNewLine )
				newLine();
		}
	}

	public void addAttribute(String name, boolean value) {
		addSafeAttribute(name, value ? "true" : "false");
	}

	public void addAttribute(String name, int value) {
		addSafeAttribute(name, Integer.toString(value));
	}

	public void addAttribute(String name, String value) {
		addSafeAttribute(name, encodeString(value));
	}

	public void addAttribute(String name, String prefix, String value) {
		addSafeAttribute(name, prefix, encodeString(value));
	}

	public void addSafeAttribute(String name, String value) {
		addSafeAttribute(name, null, value);
	}

	public void addSafeAttribute(String name, String prefix, String value) {
		// Attributes are written only while a start tag is open; otherwise, or when the name or
		// value is null, nothing is written. The value is written as given, so text needing
		// encoding goes through addAttribute.
		if ( name == null || value == null || currentState != STATE_ELEMENT )
			return ;

		append(" ");
		append(name);
		append("=\"");
		if ( prefix != null )
			append(prefix);
		append(value);
		append("\"");
	}

	public void addSafeAttribute(String name, String prefix, char[] buffer, int size) {
		if ( name == null || buffer == null || currentState != STATE_ELEMENT )
			return ;

		append(" ");
		append(name);
		append("=\"");
		if ( prefix != null )
			append(prefix);
		append(buffer, size);
		append("\"");
	}

	public void emitData(byte data) {
		// Each typed value is written on its own indented line, and only between tags in document
		// state; when buffering, StringBuffer.append gives the same text as the toString calls
		// used for the writer.
		if ( currentState != STATE_DOCUMENT )
			return ;

		append(currentIndent);
		if ( writer == null )
			documentStringBuffer.append(data);
		else
			append(Byte.toString(data));
		newLine();
	}

	public void emitData(boolean data) {
		if ( currentState != STATE_DOCUMENT )
			return ;

		append(currentIndent);
		if ( writer == null )
			documentStringBuffer.append(data);
		else
			append(Boolean.toString(data));
		newLine();
	}

	public void emitData(short data) {
		if ( currentState != STATE_DOCUMENT )
			return ;

		append(currentIndent);
		if ( writer == null )
			documentStringBuffer.append(data);
		else
			append(Short.toString(data));
		newLine();
	}

	public void emitData(int data) {
		if ( currentState != STATE_DOCUMENT )
			return ;

		append(currentIndent);
		if ( writer == null )
			documentStringBuffer.append(data);
		else
			append(Integer.toString(data));
		newLine();
	}

	public void emitData(long data) {
		if ( currentState != STATE_DOCUMENT )
			return ;

		append(currentIndent);
		if ( writer == null )
			documentStringBuffer.append(data);
		else
			append(Long.toString(data));
		newLine();
	}

	public void emitData(float data) {
		if ( currentState != STATE_DOCUMENT )
			return ;

		append(currentIndent);
		if ( writer == null )
			documentStringBuffer.append(data);
		else
			append(Float.toString(data));
		newLine();
	}

	public void emitData(double data) {
		if ( currentState != STATE_DOCUMENT )
			return ;

		append(currentIndent);
		if ( writer == null )
			documentStringBuffer.append(data);
		else
			append(Double.toString(data));
		newLine();
	}

	public void emitData(Timestamp data) {
		if ( currentState != STATE_DOCUMENT )
			return ;

		append(currentIndent);
		if ( writer == null )
			documentStringBuffer.append(data);
		else
			append(String.valueOf(data));
		newLine();
	}

	public void emitData(Date data) {
		if ( currentState != STATE_DOCUMENT )
			return ;

		append(currentIndent);
		if ( writer == null )
			documentStringBuffer.append(data);
		else
			append(String.valueOf(data));
		newLine();
	}

	public void emitData(String data) {
		// Unlike the typed overloads, string data is written with no state check, indent or
		// newline.
		emitData(encodeString(data), false, false);
	}

	public void emitSafeData(String data) {
		append(data);
	}

	public void emitData(String data, boolean addIndent, boolean addLineFeed) {

		if ( addIndent )
			append(currentIndent);
		append(data);
		if ( addLineFeed )
			newLine();
	}

	protected String encodeString(String data) {
		/*
		 * Returned unchanged here; subclasses may encode it.
		 */
		return data;
	}

	public void setFormatText(boolean formatText) {
		this.formatText = formatText;
	}

	public void setIndentSize(int indentSize) {
		String baseIndent = "";

		// Example: size 2 gives indents "", "  ", "    " and so on; each level is rebuilt from
		// level 0, which stays empty.
		while ( indentSize > 0 ) {
			baseIndent += " ";
			indentSize--;
		}

		for ( int index = START_DEPTH + 1; index < MAX_DEPTH; index++ )
			indents[index] = indents[index - 1] + baseIndent;
	}

	public void setWriter(Writer writer) {

		if ( currentState != STATE_READY )
			out.print("HTML_FORMATTER_SET_WRITER_INVALID_STATE_ERROR");

		this.writer = writer;
	}

	protected void addIndent() {
		if ( formatText ) {
			// The depth keeps counting past the last indent so pushes and pops stay balanced;
			// beyond level 49 the indent stays at the deepest one until the depth falls back. With
			// formatText off, depth and indent stay where they are and no newlines are written.
			if (++currentDepth >= START_DEPTH && currentDepth < MAX_DEPTH)
				currentIndent = indents[currentDepth];
		}
	}

	protected void decIndent() {
		if ( formatText ) {
			if (--currentDepth >= START_DEPTH && currentDepth < MAX_DEPTH)
				currentIndent = indents[currentDepth];
		}
	}

	protected void newLine() {
		if ( formatText )
			append("\n");
	}

	protected void append(String text) {
		if ( writer == null )
			documentStringBuffer.append(text);
		else
			try { writer.write(text); } catch (IOException e) { out.print("HTML_FORMATTER_APPEND_ERROR", "SYSLOG", e.getMessage()); }
	}

	protected void append(char[] buffer, int size) {
		if ( writer == null )
			documentStringBuffer.append(buffer, 0, Math.max(0, Math.min(size, buffer.length)));
		else
			try { writer.write(buffer, 0, size); } catch (IOException e) { out.print("HTML_FORMATTER_APPEND_ERROR", "SYSLOG", e.getMessage()); }
	}

	public boolean isEmpty() {
		// Only the buffer is checked, so text sent to a writer does not count.
		return documentStringBuffer.length() == 0;
	}

	private short currentState;
	private int currentDepth;
	private String currentIndent;
	private String[] indents;
	private String currentElement;
	private StringBuffer documentStringBuffer;
	private Stack<String> currentElements;

	private boolean fullDocument;
	private boolean formatText;

	private Writer writer;
}
