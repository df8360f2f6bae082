/*
 * Receives parsed rows as callbacks: open an output, then for each row startRow, columns and
 * categories, content and endRow, then close the output, and done once at the very end.
 */
package com.brinorix.extractor.importer;

public interface IRowInterpreter {
	public void done();
	public boolean open(String filePath, boolean startFile);
	public void startRow(String type, String id);
	public void startCategory(String category);
	public void addColumn(String name, String prefix, String value);
	public void addColumn(String name, String prefix, char[] buffer, int valueLength);
	public void endCategory();
	public void addContent(String value);
	public void endRow();
	public String close(boolean endFile);
}
