/*
 * Base for decoders that pass a column value on to other decoders of one class on the same
 * platform, leaving the value itself unchanged. The target class is the subclass's type argument.
 * setType gathers the platform's decoders of that class, and decode calls record once for each of
 * them.
 */
package com.brinorix.extractor.decoders;

import com.brinorix.extractor.configuration.IDecoder;
import com.brinorix.extractor.configuration.Type;
import com.brinorix.util.ClassHelper;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractRecorder<T extends IDecoder> implements IDecoder {
	private Class<T> decoderClass;
	private List<T> decoders;

	@SuppressWarnings("unchecked")
	protected AbstractRecorder() {
		this.decoderClass = (Class<T>) ClassHelper.getTypeArguments(AbstractRecorder.class, getClass()).get(0);
		this.decoders = new LinkedList<>();
	}

	@Override
	public final void setType(Type type) {
		for (T decoder : type.getPlatform().getDecoders(decoderClass)) {
			decoders.add(decoder);
		}
	}

	@Override
	public String decode(Integer columnIndex, String value) {
		for (T decoder : decoders) {
			record(decoder, columnIndex, value);
		}
		return value;
	}

	protected abstract void record(T decoder, Integer columnIndex, String value);

	@Override
	public abstract IDecoder clone();
}
