/*
 * Graphical launcher hosting a DatabaseExtractor and an Importer, with the extractor as the main
 * application. getOptionGroups pairs the options that correspond across the two applications, such
 * as verbosity, log file, log time, zip packaging and the extraction path. Each group holds the
 * extractor's option first, then the importer's.
 */
package com.brinorix.extractor.cli;

import com.brinorix.cli.CommandLineApplication;
import com.brinorix.cli.GUIApplication;

public class GUIDatabaseExtractor extends GUIApplication {
	
	private static final long serialVersionUID = -7589736086502842251L;
	
	/**
	 * Both applications are created once, in the constructor, so getApplications and
	 * getOptionGroups refer to the same instances.
	 */
	private DatabaseExtractor databaseExtractor;
	private Importer importer;
	
	GUIDatabaseExtractor() {
		databaseExtractor = new DatabaseExtractor();
		importer = new Importer();
	}
	
	@Override
	protected CommandLineApplication getMainApplication() {
		return databaseExtractor;
	}
	
	@Override
	protected CommandLineApplication[] getApplications() {
		return new CommandLineApplication[] {
				databaseExtractor, importer
			};
	}

	@Override
	protected OptionGroup[] getOptionGroups() {
		OptionGroup verboseGroup = new OptionGroup(
				databaseExtractor.getOption("v"),
				importer.getOption("v")
			);
		OptionGroup logTimeGroup = new OptionGroup(
				databaseExtractor.getOption("logtime"),
				importer.getOption("logtime")
			);
		OptionGroup checkConfigGroup = new OptionGroup(
				databaseExtractor.getOption("checkconfig"),
				importer.getOption("checkconfig")
			);
		OptionGroup logGroup = new OptionGroup(
				databaseExtractor.getOption("l"),
				importer.getOption("l")
			);
		// Pairs the extractor's output path with the importer's "source" option, the only pair
		// whose option names differ.
		OptionGroup targetGroup = new OptionGroup(
				databaseExtractor.getOption("target"),
				importer.getOption("source")
			);
		OptionGroup zipGroup = new OptionGroup(
				databaseExtractor.getOption("zip"),
				importer.getOption("zip")
			);
		
		return new OptionGroup[] {
				verboseGroup,
				logTimeGroup,
				checkConfigGroup,
				logGroup,
				targetGroup,
				zipGroup
			};
	}

	public static void main(String[] args) {
		new GUIDatabaseExtractor().run(args);
	}
}
