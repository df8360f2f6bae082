/*
 * Graphical launcher whose main application is a fresh Importer, created each time it is
 * requested.
 */
package com.brinorix.extractor.cli;

import com.brinorix.cli.CommandLineApplication;
import com.brinorix.cli.GUIApplication;

public class GUIImporter extends GUIApplication {

	private static final long serialVersionUID = 637828048815407522L;
	
	@Override
	protected CommandLineApplication getMainApplication() {
		return new Importer();
	}
	
	public static void main(String[] args) {
		new GUIImporter().run(args);
	}
}
