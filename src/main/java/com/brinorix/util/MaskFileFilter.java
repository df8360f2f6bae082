package com.brinorix.util;

import java.io.File;
import java.io.FileFilter;

/**
 * A file name filter.
 * 
 * This file filter is used to filter a folder content. Only the files specified by a mask can be retrieved.
 * The characters "*" and "?" can be used to specify the file mask:
 * - "?" represents exactly one character.
 * - "*" represents zero or any number of characters.
 * Example: File mask "*.zip" will only find files having ".zip" as extension.
 */
public class MaskFileFilter implements FileFilter {

	private String fileMask;
	private boolean	caseSensitive  = false;
	private boolean filterDirectory = false;

	/**
	 * Creates a new instance of the class {@link MaskFileFilter}.
	 */
	public MaskFileFilter() {
		// "*" becomes ".*", which accepts every path.
		fileMask = makeFileMask("*"); //$NON-NLS-1$
	}

	
	/* (non-Javadoc)
	 * @see java.io.FileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept(File _file) {
		
		if (_file == null) {
			return false;
		}
		
		// In folder mode the mask and the case setting are ignored.
		if (filterDirectory) {
			return _file.isDirectory();
		}
		
		if (caseSensitive) {
			// The mask covers the file name alone: "report?.xml" matches "dir/report1.xml".
			return _file.getName().matches(fileMask);
		}
		else {
			return _file.getName().toLowerCase().matches(fileMask.toLowerCase());
		}
	}
	
	/**
	 * Sets the case sensitive mode
	 */
	public void setCaseSensitive(boolean _caseSensitive) {
		this.caseSensitive = _caseSensitive;
	}

	/**
	 * Sets the file mask.
	 * You can define several mask; you have just to separate them with ";".
	 * ? means unknown character (exactly one)
	 * * means string (minimum none, maximum unlimited)
	 * 
	 * Examples: 
	 * 		doc*.xml: find "doc1234.xml" or "document.xml" but not "data.xml"
	 * 		*report*: find "report.xml", "monthlyReport.xml", "ABCreport.xml"
	 * 		report?.xml: find "report1.xml" but not "report01.xml" nor "report.xml"
	 * @see makeFileMask
	 * 
	 * @param _fileMask the mask mode
	 */
	public void setFileMask(String _fileMask) {
		this.fileMask = makeFileMask(_fileMask);
	}

	
	/**
	 * Sets the filter on file or folder 
	 * 
	 * @param _filterDirectory if {@code true}, only folder are kept, else only files are kept
	 */
	public void setFilterDirectory(boolean _filterDirectory) {
		filterDirectory = _filterDirectory;
	}

	
	/**
	 * Only . ? * and ; are translated, so "*.zip;*.jar" gives ".*\.zip|.*\.jar". Other characters
	 * stand for themselves, those of regular-expression syntax escaped.
	 */
	private static String makeFileMask(String _mask) {
		StringBuffer s = new StringBuffer();

		for(int i = 0; i < _mask.length(); i++) {
			char c = _mask.charAt(i);
			
			switch (c) {
			case '.':
				s.append("\\."); //$NON-NLS-1$
				break;
			case '?':
				s.append("."); //$NON-NLS-1$
				break;
			case '*':
				s.append(".*"); //$NON-NLS-1$
				break;
			case ';':
				s.append("|"); //$NON-NLS-1$
				break;
			default:
				if ("\\^$+()[]{}|".indexOf(c) != -1)
					s.append('\\');
				s.append(c);
			}
		}
		
		return s.toString();
	}

}
