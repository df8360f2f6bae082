package com.brinorix.extractor.configuration;

/**
 * A field decoder, named in the configuration and run on each extracted value of the fields that
 * name it.
 */
public interface IDecoder {
	/**
	 * @return a new decoder of the same class, bound to no type yet
	 */
	public IDecoder clone();

	/**
	 * Binds the decoder to the type whose field it decodes.
	 * 
	 * @param type the type of the decoded field
	 */
	public void setType(Type type);

	/**
	 * @param columnIndex the index of the decoded column
	 * @param value the extracted value
	 * @return the decoded value
	 */
	public String decode(Integer columnIndex, String value);
}
