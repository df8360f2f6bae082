/*
 * Normalizes a value with FileHelper.normalizeFileName, stores the normalized text as parameter $
 * plus the column index in every StringFormatter of the platform, and returns it. A null value
 * passes through with nothing recorded.
 */
package com.brinorix.extractor.decoders;

import com.brinorix.extractor.configuration.IDecoder;
import com.brinorix.util.FileHelper;

public class FileNameNormalizer extends AbstractRecorder<StringFormatter> {
	public FileNameNormalizer() {
		// Do nothing.
	}

	@Override
	public IDecoder clone() {
		return new FileNameNormalizer();
	}

	@Override
	public String decode(Integer columnIndex, String value) {
		if (value == null) {
			return null;
		}

		return super.decode(columnIndex, FileHelper.normalizeFileName(value));
	}

	@Override
	protected void record(StringFormatter decoder, Integer columnIndex, String value) {
		decoder.setParameter("$" + columnIndex, value);
	}
}
