package com.brinorix.util;

public class XMLFormatter extends DataFormatter {


	private static final String DEFAULT_XML_VERSION = "1.0"; //$NON-NLS-1$
	private static final String DEFAULT_XML_ENCODING = "UTF-8"; //$NON-NLS-1$
	
	
	
	/** type of XML file  */
	private String                xmlType                   = null; 

	private StringBuffer		encodeStringBuffer = new StringBuffer();

		
	/**
	 * Creates a new instance of the class {@link XMLFormatter}.
	 * 
	 * @param logger the logger
	 */
	public XMLFormatter(Logger logger) {
		super(logger);
	}

	
	/**
	 * Starts the formatting of the XML. 
	 * <ul>
	 * <li>The XML declaration tag is like: {@code <?xml version="1.0" encoding="UTF-8"?>}</li>
	 * <li>The XML will be indented (tabulations at the beginning of the lines)</li>
	 * </ul>
	 */
	@Override
	public void startDocument() {
		startDocument(true, true, null, DEFAULT_XML_VERSION, DEFAULT_XML_ENCODING, null, null, null);
	}

	/**
	 * Starts the formatting of the XML. 
	 * <ul>
	 * <li>The XML declaration tag is like: {@code <?xml version="1.0" encoding="UTF-8"?>} if {@code isIndent} is {@code true}</li>
	 * <li>The XML will be indented if {@code isIndent} is {@code true}</li>
	 * </ul>
	 * 
	 * @param isIndent {@code true} if the XML content must be indented
	 * @param encoding the output file encoding
	 */
	public void startDocument(boolean isIndent, String encoding) {
		// isIndent also decides whether the declaration is written.
		startDocument(isIndent, isIndent, null, DEFAULT_XML_VERSION, encoding, null, null, null);
	}

	/**
	 * Starts the formatting of the XML. 
	 * <ul>
	 * <li>The XML declaration tag is like: {@code <?xml version="1.0" encoding="UTF-8"?>} if isDeclaration is {@code true}</li>
	 * <li>The XML will be indented if {@code isIndent} is {@code true}</li>
	 * </ul>
	 * 
	 * @param _isIndent {@code true} if the XML must be indented
	 * @param _isDeclaration {@code true} if the XML must have a declaration tag
	 * @param _xmlType if not null, the main XML element
	 * @param _xmlVersion the version of the XML
	 * @param _xmlEncoding the encoding used for the XML file
	 * @param _xmlId an identifier which will be inserted into the main element
	 * @param _xmlSession an identifier which will be inserted into the main element
	 * @param _xmlExecutable the executable version used to generated the XML file
	 */
	public void startDocument(boolean _isIndent, 
						boolean _isDeclaration, 
						String _xmlType, 
						String _xmlVersion, 
						String _xmlEncoding, 
						String _xmlId,	
						String _xmlSession,	
						String _xmlExecutable) {
		super.startDocument(_isIndent);
		
		// Kept so endDocument can close the main element; null means none is written or closed.
		xmlType = _xmlType;

		// The version, encoding, id, session and executable values are appended as given, without
		// encodeString, so they must not contain '"', '<' or '&'.
		if (_isDeclaration) {
			append("<?xml version=\"");//$NON-NLS-1$
			append(_xmlVersion);
			append("\" encoding=\"");//$NON-NLS-1$
			append(_xmlEncoding);
			append("\"?>\n");//$NON-NLS-1$
		}

		if (_xmlType != null) {
			append("<");//$NON-NLS-1$
			append(_xmlType);
			if (_xmlId != null) {
				append(" id=\"");//$NON-NLS-1$
				append(_xmlId);
				append("\"");//$NON-NLS-1$
			}
			if (_xmlSession != null) {
				append(" session=\"");//$NON-NLS-1$
				append(_xmlSession);
				append("\"");//$NON-NLS-1$
			}
			if (_xmlExecutable != null) {
				append(" version=\"");//$NON-NLS-1$
				append(_xmlExecutable);
				append("\"");//$NON-NLS-1$
			}
			append(">\n");//$NON-NLS-1$
			// Children of the main element start one indent level deeper.
			addIndent();
		}
	}


	/**
	 * Ends the formatting of the XML.
	 */
	@Override
	public void endDocument() {
		if (xmlType != null) {
			append("</");//$NON-NLS-1$
			append(xmlType);
			append(">");//$NON-NLS-1$
			newLine();
		}
		super.endDocument();
	}

	
	@Override
	protected String encodeString(String s) {
		if (s == null) {
			return null;
		}
		
		// The buffer is reused across calls, so one instance must not encode from several threads
		// at once. toString() returns a new String, so earlier results are unaffected.
		encodeStringBuffer.setLength(0);
		
		final int length = s.length();
		
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			
			switch (c) {
			case '<':
				encodeStringBuffer.append("&lt;");//$NON-NLS-1$
				break;
			case '>':
				encodeStringBuffer.append("&gt;");//$NON-NLS-1$
				break;
			case '"':
				encodeStringBuffer.append("&quot;");//$NON-NLS-1$
				break;
			case '&':
				encodeStringBuffer.append("&amp;");//$NON-NLS-1$
				break;
			// Line breaks become character references because a parser normalises literal line
			// breaks inside attribute values to spaces. For example, a<b & "c" becomes a&lt;b
			// &amp; &quot;c&quot;. Single quotes are kept, which suits the double-quoted
			// attributes written here.
			case '\n':
				encodeStringBuffer.append("&#10;");//$NON-NLS-1$
				break;
			case '\r':
				encodeStringBuffer.append("&#13;");//$NON-NLS-1$
				break;
			default:
				encodeStringBuffer.append(c);
				break;
			}
		}
		
		return encodeStringBuffer.toString();
	}

}
