/*
 * Uses each decoded value as a template for StringHelper.format, filling parameters that recorders
 * such as StringParameterRecorder and FileNameNormalizer set under names like $3. Parameters apply
 * to one decode only, because they are cleared afterwards.
 */
package com.brinorix.extractor.decoders;

import com.brinorix.extractor.configuration.IDecoder;
import com.brinorix.extractor.configuration.Type;
import com.brinorix.util.StringHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StringFormatter implements IDecoder, StringHelper.IStringFormatter {
	private StringHelper.StringWriter stringWriter;
	private Map<String, String> parameters;

	public StringFormatter() {
		stringWriter = new StringHelper.StringWriter();
		parameters = new HashMap<>();
	}

	@Override
	public StringFormatter clone() {
		return new StringFormatter();
	}

	@Override
	public void setType(Type type) {
		// Do not care about the column type.
	}

	@Override
	public String decode(Integer columnIndex, String value) {
		stringWriter.clear();

		try {
			StringHelper.format(stringWriter, value, this);
		} catch (IOException exception) {
			return null;
		} finally {
			// Cleared even when formatting fails, in which case decode returns null.
			parameters.clear();
		}

		return stringWriter.toString();
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	@Override
	public int addParameter(Appendable appendable, int position, String parameter) throws IOException {
		String value = parameters.get(parameter);
		// Unknown names yield -1 and nothing is appended; a known one, say $2 set to abc, appends
		// abc and returns 3.
		if (value == null) {
			return -1;
		}

		appendable.append(value);
		return value.length();
	}

	@Override
	public int addParameters(Appendable appendable, int position, String id,
			StringHelper.IParametersListener listener) throws IOException {
		return 0;
	}
}
