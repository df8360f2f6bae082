/*
 * Stores each value, unchanged, as parameter $ plus the column index in every StringFormatter of
 * the platform, for use in that formatter's next decode.
 */
package com.brinorix.extractor.decoders;

import com.brinorix.extractor.configuration.IDecoder;

public class StringParameterRecorder extends AbstractRecorder<StringFormatter> {
	@Override
	public IDecoder clone() {
		return new StringParameterRecorder();
	}

	@Override
	protected void record(StringFormatter decoder, Integer columnIndex, String value) {
		decoder.setParameter("$" + columnIndex, value);
	}
}
