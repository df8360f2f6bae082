package com.brinorix.extractor.configuration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Knows the option names of the extractor's command line, which a vendor field may not take.
 */
public class OptionHelper {
	private static final Set<String> BUILT_IN_OPTIONS = new HashSet<>(Arrays.asList("h", "vendor", "driver", "url",
			"user", "password", "parameters", "v", "target", "config", "platform", "l", "logtime", "zip", "format",
			"idcachefolder", "multithreaded", "checktype", "checkconfig", "abortonfatal"));

	public static boolean isBuiltInOption(String name) {
		return BUILT_IN_OPTIONS.contains(name);
	}
}
