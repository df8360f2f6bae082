/*
 * Graphical launcher whose main application is a fresh DatabaseExtractor, created each time it is
 * requested.
 */
package com.brinorix.extractor.cli;

import com.brinorix.cli.CommandLineApplication;
import com.brinorix.cli.GUIApplication;

public class GUIDBExtractor extends GUIApplication {

	private static final long serialVersionUID = 143818060068887022L;

	@Override
	protected CommandLineApplication getMainApplication() {
		return new DatabaseExtractor();
	}

	public static void main(String[] args) {
		new GUIDBExtractor().run(args);
	}
}
