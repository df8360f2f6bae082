/*
 * Turns one type's rows into interpreter calls: set the options and the IReader, open the data
 * set, then run openType, readRows and closeType per type, and finally closeDataSet.
 */
package com.brinorix.extractor.importer;

import com.brinorix.extractor.configuration.Type;

import java.io.Reader;

public interface IRowReader {
	void setGenerateOptions(boolean generateSources, boolean generateUAXSources, boolean generateUAXDirectory, boolean useRelativePaths, boolean isVerbose);
	void setReader(IReader reader);
	boolean openDataSet(String filePath);
	Reader openType(Type type);
	int readRows(Reader reader, IRowInterpreter interpreter);
	void closeType(Reader reader);
	void closeDataSet();
}
