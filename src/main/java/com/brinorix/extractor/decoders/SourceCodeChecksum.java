/*
 * Replaces a value with its Adler-32 checksum, written as a decimal string and taken over the
 * bytes of the platform default charset. Resetting before each update keeps every result
 * independent of earlier calls.
 */
package com.brinorix.extractor.decoders;

import com.brinorix.extractor.configuration.IDecoder;
import com.brinorix.extractor.configuration.Type;

import java.util.zip.Adler32;

public class SourceCodeChecksum implements IDecoder {
	private Adler32 adler32;

	public SourceCodeChecksum() {
		adler32 = new Adler32();
	}

	@Override
	public IDecoder clone() {
		return new SourceCodeChecksum();
	}

	@Override
	public void setType(Type type) {
		// Do not care about the column type.
	}

	@Override
	public String decode(Integer columnIndex, String value) {
		if (value == null) {
			return null;
		}

		adler32.reset();
		adler32.update(value.getBytes());

		return Long.toString(adler32.getValue());
	}
}
