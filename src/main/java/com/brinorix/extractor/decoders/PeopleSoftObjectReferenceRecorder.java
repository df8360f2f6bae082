/*
 * Registers each decoded value as an object reference, under a numeric object id, with every
 * PeopleSoftCodeDecoder of the platform. Ids count up from 1, one per decode, until setObjectId
 * fixes one. clearObjectReferences clears the shared references and restarts the count.
 */
package com.brinorix.extractor.decoders;

import com.brinorix.extractor.configuration.IDecoder;
import com.brinorix.extractor.configuration.Type;

import java.util.LinkedList;
import java.util.List;

public class PeopleSoftObjectReferenceRecorder implements IDecoder {
	private List<PeopleSoftCodeDecoder> decoders;
	private boolean autoIncrement;
	private int objectId;

	public PeopleSoftObjectReferenceRecorder() {
		decoders = new LinkedList<>();
		autoIncrement = true;
		objectId = 0;
	}

	@Override
	public IDecoder clone() {
		return new PeopleSoftObjectReferenceRecorder();
	}

	@Override
	public void setType(Type type) {
		for (PeopleSoftCodeDecoder decoder : type.getPlatform().getDecoders(PeopleSoftCodeDecoder.class)) {
			decoders.add(decoder);
		}
	}

	public void clearObjectReferences() {
		PeopleSoftCodeDecoder.clearObjectReferences();
		autoIncrement = true;
		objectId = 0;
	}

	public void setObjectId(String value) {
		// Auto-numbering stops even when the text is not a number; the previous id is then kept,
		// so a value of x after id 4 leaves 4.
		autoIncrement = false;
		try {
			objectId = Integer.valueOf(value);
		} catch (NumberFormatException exception) {
			// Do nothing.
		}
	}

	@Override
	public String decode(Integer columnIndex, String value) {
		if (autoIncrement) {
			objectId++;
		}

		for (PeopleSoftCodeDecoder decoder : decoders) {
			decoder.registerObjectReference(objectId, value);
		}

		return value;
	}
}
