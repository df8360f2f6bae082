/*
 * Sets the object id of each PeopleSoftObjectReferenceRecorder on the platform from the raw value,
 * which turns off that recorder's auto-numbering.
 */
package com.brinorix.extractor.decoders;

import com.brinorix.extractor.configuration.IDecoder;

public class PeopleSoftObjectIndexRecorder extends AbstractRecorder<PeopleSoftObjectReferenceRecorder> {
	@Override
	public IDecoder clone() {
		return new PeopleSoftObjectIndexRecorder();
	}

	protected void record(PeopleSoftObjectReferenceRecorder decoder, Integer columnIndex, String value) {
		decoder.setObjectId(value);
	}
}
