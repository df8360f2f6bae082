/*
 * Scans the text of every file under src/main/java for print and menu calls whose first string
 * argument is a message id. Each id must have a text in each logger built for the programs that
 * use that file. The loggers load their message files in the order the programs load them. The
 * test also checks each window's caption id and that loading printed nothing.
 */
package com.brinorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinorix.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every message id that the main sources print has a text in the message files that its program
 * loads.
 */
class MessagesTest {
	/**
	 * Group 2 is the id after an optional "true, " or "false, false, " prefix, and group 1 is the
	 * id in a ternary's first branch, so print(x ? "A_B" : "C_D" gives both A_B and C_D; an id
	 * starts with a capital letter and has at least two characters.
	 */
	private static final Pattern CALL = Pattern.compile(
			"\\b(?:print|format|addLog|addMenu|addMenuCommand|addCommand|addMenuChoice|addToolCommand)\\((?:true,\\s*|false,\\s*false,\\s*|\\w+ \\? \"(\\w+)\" : )?\"([A-Z][A-Z0-9_]+)\"");

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	/** Loads the files in the order the programs load them. */
	private Logger load(String... applications) {
		Logger logger = new Logger(new PrintStream(log, true));
		logger.loadMessages(Logger.class, "CAST.logmessages", false);
		for (String application : applications)
			logger.loadMessages(Logger.class, application + ".logmessages", false);
		return logger;
	}

	@Test
	void everyPrintedIdHasAText() throws IOException {
		Logger extractor = load("DatabaseExtractor");
		Logger importer = load("Importer");
		Logger[] windows = { load("DatabaseExtractor", "GUIApplication", "GUIDatabaseExtractor", "Importer"),
				load("DatabaseExtractor", "GUIApplication", "GUIDBExtractor"), load("Importer", "GUIApplication", "GUIImporter") };
		List<String> missing = new ArrayList<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				Matcher matcher = CALL.matcher(Files.readString(file));
				String name = file.getFileName().toString();
				while (matcher.find())
					for (int group = 1; group <= 2; group++) {
						String id = matcher.group(group);
						if (id == null)
							continue;
						// DatabaseExtractor.java is checked in the extractor and both extractor
						// windows, an Importer.java on a path containing cli in the importer and
						// the windows that import, GUIApplication.java in all three windows, and
						// any other file in both programs.
						List<Logger> loggers = name.equals("DatabaseExtractor.java") ? List.of(extractor, windows[0], windows[1])
								: name.equals("Importer.java") && file.toString().contains("cli") ? List.of(importer, windows[0], windows[2])
								: name.equals("GUIApplication.java") ? List.of(windows) : List.of(extractor, importer);
						for (Logger logger : loggers)
							if (logger.format(false, id).isEmpty())
								missing.add(name + ": " + id);
					}
			}
		}
		// Each caption id repeats the program name, for example
		// DatabaseExtractor-DatabaseExtractor-CAPTION for window 0.
		String[] captions = { "DatabaseExtractor", "DatabaseExtractor", "Importer" };
		for (int window = 0; window < windows.length; window++)
			if (windows[window].format(false, captions[window] + "-" + captions[window] + "-CAPTION").isEmpty())
				missing.add("CAPTION of window " + window);
		// Sorted sets drop duplicates, so a failure lists each file and missing id once.
		assertEquals(new TreeSet<String>(), new TreeSet<>(missing));
		assertEquals("", log.toString());
	}
}
