/*
 * Opens each of the three windows through its main on the Swing event thread and checks its title,
 * tabs, menu and log area, then drives the windows as a user would. set writes option values and
 * tells the window about them, and run clicks Run and waits for the run to end. The output files
 * are then compared with those of the command-line programs. Other tests cover saving and loading
 * options, refusing an options file, and parameters that come from a configuration. Every frame is
 * disposed after each test.
 */
package com.brinorix.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinorix.cli.CommandLineApplication.IOption;
import com.brinorix.extractor.cli.DatabaseExtractor;
import com.brinorix.extractor.cli.GUIDBExtractor;
import com.brinorix.extractor.cli.GUIDatabaseExtractor;
import com.brinorix.extractor.cli.GUIImporter;
import com.brinorix.extractor.cli.Importer;
import com.brinorix.extractor.cli.ProgramsTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three windows, started by their mains on a display (Xvfb on a machine without one).
 */
class WindowsTest {
	@TempDir
	Path folder;

	@AfterEach
	void close() {
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	/** Starts a window by its main and returns it. */
	static GUIApplication open(Consumer<String[]> main) throws Exception {
		// Waits until main has built its window, so getFrames below already holds it.
		SwingUtilities.invokeAndWait(() -> main.accept(new String[0]));
		Frame[] frames = Frame.getFrames();
		// Relies on the newest frame being last in getFrames; the cast fails if that frame is not
		// a GUIApplication.
		return (GUIApplication) frames[frames.length - 1];
	}

	static IOption option(GUIApplication window, int application, String name) {
		return window.getRegisteredApplications()[application].getOption(name);
	}

	/** Sets option values (application index, name, value) and shows them, as typed in their fields. */
	static void set(GUIApplication window, Object... values) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Values come in triples of application index, option name and value, so set(w, 0,
			// "zip", "false") sets zip of application 0; a count that is not a multiple of three
			// throws.
			for (int i = 0; i < values.length; i += 3) {
				IOption option = option(window, (Integer) values[i], (String) values[i + 1]);
				option.setValue((String) values[i + 2]);
				// Reloads the option fields from the values, then tells the window of the change,
				// as if the value had been typed.
				window.getOptionsTopicsPanel().readOptions();
				window.optionChanged(option);
			}
		});
	}

	/** Clicks Run, waits for the end of the run and returns the log. */
	static String run(GUIApplication window) throws Exception {
		SwingUtilities.invokeAndWait(() -> window.getRunButton().doClick());
		// Polls every 100 ms while a runner exists, at most 600 times or about 60 seconds; the
		// check on the button label follows either way.
		for (int wait = 0; (wait < 600) && (window.getApplicationRunner() != null); wait++)
			Thread.sleep(100);
		// An empty task on the event queue lets the updates queued at the end of the run finish
		// before the label and the log are read.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Run", window.getRunButton().getText());
		String log = find(window, JTextArea.class).get(0).getText();
		// This text in the log means that a printed message id had no text.
		assertFalse(log.contains("Unknown format id"), log);
		return log;
	}

	/**
	 * Walks the tree depth first, each component before its children, so get(0) is the first match
	 * in that order.
	 */
	static <T> List<T> find(Component component, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(component))
			found.add(type.cast(component));
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				found.addAll(find(child, type));
		return found;
	}

	/**
	 * Maps each file name to its contents, sorted by name, so two folders compare equal only with
	 * the same names and contents; every entry is read as a file.
	 */
	static Map<String, String> files(Path folder) throws Exception {
		Map<String, String> files = new TreeMap<>();
		try (Stream<Path> paths = Files.list(folder)) {
			for (Path path : (Iterable<Path>) paths::iterator)
				files.put(path.getFileName().toString(), Files.readString(path));
		}
		return files;
	}

	@Test
	void eachWindowOpensWithItsTitleMenusAndTabs() throws Exception {
		// Each row holds a main, the expected title and the expected tab titles.
		Object[][] windows = { { (Consumer<String[]>) GUIDatabaseExtractor::main, "Database Extractor and Importer", "[Source, Options, Target]" },
				{ (Consumer<String[]>) GUIDBExtractor::main, "Database Extractor", "[Source, Options]" },
				{ (Consumer<String[]>) GUIImporter::main, "Database Importer", "[Target, Options]" } };
		for (Object[] expected : windows) {
			@SuppressWarnings("unchecked")
			GUIApplication window = open((Consumer<String[]>) expected[0]);
			assertEquals(expected[1], window.getTitle());
			List<String> tabs = new ArrayList<>();
			JTabbedPane tabbedPane = find(window, JTabbedPane.class).get(0);
			for (int tab = 0; tab < tabbedPane.getTabCount(); tab++)
				tabs.add(tabbedPane.getTitleAt(tab));
			assertEquals(expected[2], tabs.toString());
			assertEquals("File", window.getJMenuBar().getMenu(0).getText());
			assertTrue(find(window, JTextArea.class).get(0).isShowing());
			// A height above 50 pixels shows that the log area was laid out with room to show
			// text.
			assertTrue(find(window, JTextArea.class).get(0).getHeight() > 50);
			window.dispose();
		}
	}

	@Test
	void runWritesWhatTheCommandLineWrites() throws Exception {
		// The command-line programs first give the reference output: an extraction into cli and an
		// import of it into cliUax.
		String url = ProgramsTest.createDatabase(folder);
		String[] source = { "-vendor", "H2", "-driver", "org.h2.Driver", "-url", url, "-user", "sa", "-zip-" };
		DatabaseExtractor.main(ProgramsTest.join(source, "-target", folder.resolve("cli").toString()));
		Importer.main(new String[] { "-source", folder.resolve("cli").toString(), "-zip-", "-target", folder.resolve("cliUax").toString() });

		GUIApplication window = open(GUIDBExtractor::main);
		set(window, 0, "vendor", "H2", 0, "url", url, 0, "user", "sa", 0, "zip", "false", 0, "target", folder.resolve("gui").toString());
		assertTrue(run(window).contains("Execution completed"));
		assertEquals(files(folder.resolve("cli")), files(folder.resolve("gui")));

		window = open(GUIImporter::main);
		set(window, 0, "source", folder.resolve("cli").toString(), 0, "zip", "false", 0, "target", folder.resolve("guiUax").toString());
		assertTrue(run(window).contains("Execution completed"));
		assertEquals(files(folder.resolve("cliUax")), files(folder.resolve("guiUax")));

		// In the combined window application 1 is the import, whose target must get the same files
		// as the command-line import.
		window = open(GUIDatabaseExtractor::main);
		set(window, 0, "vendor", "H2", 0, "url", url, 0, "user", "sa", 0, "zip", "false", 0, "target", folder.resolve("both").toString(), 1,
				"target", folder.resolve("bothUax").toString());
		String log = run(window);
		assertTrue(log.contains("Import done: 5 rows"), log);
		assertEquals(files(folder.resolve("cliUax")), files(folder.resolve("bothUax")));
	}

	@Test
	void saveThenLoadGivesBackTheOptionsAndTheApplicationSwitches() throws Exception {
		GUIApplication window = open(GUIDatabaseExtractor::main);
		String file = folder.resolve("options.properties").toString();
		set(window, 0, "url", "jdbc:h2:saved", 1, "dispatch", "true");
		// Application 1 is switched off before saving and on again before loading, so the load
		// must switch it off again.
		window.getCommandsToolBar().setApplicationEnabled(window.getRegisteredApplications()[1], false);
		SwingUtilities.invokeAndWait(() -> assertTrue(window.saveOptions(file)));
		set(window, 0, "url", "jdbc:h2:other", 1, "dispatch", "false");
		window.getCommandsToolBar().setApplicationEnabled(window.getRegisteredApplications()[1], true);
		SwingUtilities.invokeAndWait(() -> assertTrue(window.loadOptions(file)));
		assertEquals("jdbc:h2:saved", option(window, 0, "url").getValue());
		assertEquals("true", option(window, 1, "dispatch").getValue());
		assertFalse(window.getCommandsToolBar().isApplicationEnabled(window.getRegisteredApplications()[1]));

		// The empty application.name is given another value, so the load must refuse the file and
		// log why.
		Files.writeString(Path.of(file), Files.readString(Path.of(file)).replace("application.name=", "application.name=Other"));
		SwingUtilities.invokeAndWait(() -> assertFalse(window.loadOptions(file)));
		assertTrue(find(window, JTextArea.class).get(0).getText().endsWith("is for another application or version and is refused\n"));
	}

	@Test
	void aMissingConfigurationRunsToTheProgramsOwnError() throws Exception {
		GUIApplication window = open(GUIDBExtractor::main);
		set(window, 0, "config", "missing.config");
		String log = run(window);
		assertTrue(log.contains("XML Configuration File not found: missing.config") && log.contains("Execution failed"), log);
	}

	@Test
	void anotherConfigurationShowsAndPassesItsParameterDefaults() throws Exception {
		Path config = folder.resolve("job.config");
		// Gives the record parameter a default of JOB in a copy of the default configuration;
		// choosing that copy must put record=JOB into the parameters option and the command line.
		Files.writeString(config, Files.readString(Path.of("src/main/resources/CASTDatabase.config")).replace(
				"<parameter name=\"record\" value=\"\"", "<parameter name=\"record\" value=\"JOB\""));
		GUIApplication window = open(GUIDBExtractor::main);
		set(window, 0, "config", config.toString());
		assertEquals("record=JOB", option(window, 0, "parameters").getValue());
		assertTrue(window.getCommandLine(window.getRegisteredMainApplication()).contains(" -parameters record=JOB"));
	}
}
