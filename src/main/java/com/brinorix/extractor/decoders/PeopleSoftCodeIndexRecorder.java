/*
 * Hands the raw value as the code id to each PeopleSoftCodeDecoder of the platform and returns the
 * value unchanged.
 */
package com.brinorix.extractor.decoders;

import com.brinorix.extractor.configuration.IDecoder;

public class PeopleSoftCodeIndexRecorder extends AbstractRecorder<PeopleSoftCodeDecoder> {
	@Override
	public IDecoder clone() {
		return new PeopleSoftCodeIndexRecorder();
	}

	protected void record(PeopleSoftCodeDecoder decoder, Integer columnIndex, String value) {
		decoder.setCodeId(value);
	}
}
