/*
 * Writes rows as XML instance elements to files through XMLFormatter. open points the formatter at
 * a file, optionally writing the document start and an "instances" root, and close ends the root
 * and the document. Rows and categories nest as elements, with columns as attributes. Files are
 * opened in append mode. When keepLastFileOpen is set, a writer stays open across a close that
 * does not end the file, so the next open on the same path reuses it; done closes whatever is
 * still open.
 */
package com.brinorix.extractor.importer;

import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;
import com.brinorix.util.XMLFormatter;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class UAXRowWriter implements IRowInterpreter {
	private Logger out;
	private boolean keepLastFileOpen;
	/**
	 * UTF-8 when asked, otherwise the platform default; its name is passed to the formatter's
	 * document start.
	 */
	private Charset charset;
	// Output
	private XMLFormatter xmlFormatter;
	private String outputFilePath;
	private Writer writer;
	
	public UAXRowWriter(Logger out, boolean useUTF8, boolean keepLastFileOpen) {
		this.out = out;
		this.keepLastFileOpen = keepLastFileOpen;
		xmlFormatter = new XMLFormatter(out);
		charset = useUTF8 ? Charset.forName("UTF-8") : Charset.defaultCharset();
		outputFilePath = null;
		writer = null;
	}
	
	public void done() {
		if (writer != null) {
			releaseWriter(true);
		}
	}
	
	public final boolean open(String outputFilePath, boolean startFile) {
		if (!getWriter(outputFilePath)) {
			return false;
		}
		xmlFormatter.setWriter(writer);
		xmlFormatter.startDocument(startFile, charset.name());
		if (startFile) {
			xmlFormatter.startElement("instances");
			xmlFormatter.endElement(false);
		}
		return true;
	}
	
	public final String close(boolean endFile) {
		if (endFile) {
			xmlFormatter.endElement(true);
		}
		xmlFormatter.endDocument();
		// Released only at the end of a file or when files are not kept open.
		releaseWriter(!keepLastFileOpen || endFile);
		return xmlFormatter.getDocument();
	}
	
	private boolean getWriter(String outputFilePath) {
		FileOutputStream output;
		
		// Same path as the open writer: reuse it without reopening.
		if (StringHelper.isEqual(this.outputFilePath, outputFilePath)) {
			return true;
		}
		// A writer kept open on another path is flushed and closed first.
		releaseWriter(true);
		output = null;
		try {
    		if (outputFilePath != null) {
    			// Appending lets several opens add to one file.
    			output = new FileOutputStream(outputFilePath, true);
    		}
		} catch (FileNotFoundException e) {
			out.print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
			return false;
		}
		// A null path leaves no writer.
		writer = (output != null) ? new BufferedWriter(new OutputStreamWriter(output, charset)) : null;
		this.outputFilePath = outputFilePath;
		return true;
	}
	
	private void releaseWriter(boolean release) {
		if (!release) {
			return;
		}
		outputFilePath = null;
		if (writer == null) {
			return;
		}
		
		try {
			// close runs in finally so the file is closed even if flushing fails; errors are only
			// logged.
			try {
					writer.flush();
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			out.print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
		}
		writer = null;
	}
	
	public final void startRow(String rowType, String rowId) {
		xmlFormatter.startElement("instance");
		xmlFormatter.addAttribute("id", rowId);
		xmlFormatter.addAttribute("instanceOf", rowType);
		xmlFormatter.endElement(false);
	}
	
	public final void startCategory(String category) {
		xmlFormatter.startElement(category);
	}
	
	public final void addColumn(String name, String prefix, String value) {
		xmlFormatter.addAttribute(name, prefix, value);
	}
	
	public final void addColumn(String name, String prefix, char[] buffer, int valueLength) {
		xmlFormatter.addSafeAttribute(name, prefix, buffer, valueLength);
	}
	
	public final void endCategory() {
		xmlFormatter.endElement(true);
	}
	
	public final void endRow() {
		xmlFormatter.endElement(true);
	}
	
	public void addContent(String content) {
		xmlFormatter.emitSafeData(content);
	}
}
