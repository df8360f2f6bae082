/*
 * Reads the value as an integer with StringHelper.getInt and gives it as the code block count to
 * each PeopleSoftCodeDecoder of the platform, returning the value unchanged.
 */
package com.brinorix.extractor.decoders;

import com.brinorix.extractor.configuration.IDecoder;
import com.brinorix.util.StringHelper;

public class PeopleSoftCodeBlocksRecorder extends AbstractRecorder<PeopleSoftCodeDecoder> {
	@Override
	public IDecoder clone() {
		return new PeopleSoftCodeBlocksRecorder();
	}

	protected void record(PeopleSoftCodeDecoder decoder, Integer columnIndex, String value) {
		decoder.setCodeBlocksNb(StringHelper.getInt(value));
	}
}
