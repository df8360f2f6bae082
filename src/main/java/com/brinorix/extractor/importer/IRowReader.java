package com.brinorix.extractor.importer;

import com.brinorix.extractor.configuration.Type;

import java.io.Reader;

/**
 * Reads typed rows from an export into an interpreter. openDataSet and closeDataSet bracket all
 * types.
 */
public interface IRowReader {
	void setGenerateOptions(boolean generateGUIDs, boolean generateVirtual, boolean generateSecurity, boolean generateMetrics, boolean generateCastType);
	void setReader(IReader reader);
	boolean openDataSet(String filePath);
	Reader openType(Type type);
	int readRows(Reader reader, IRowInterpreter interpreter);
	void closeType(Reader reader);
	void closeDataSet();
}
