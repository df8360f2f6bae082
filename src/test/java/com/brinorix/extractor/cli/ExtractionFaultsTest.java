/*
 * Runs extractions that meet faults: a failing query, a fatal error under -abortonfatal, a target
 * that cannot be opened, a failing initialization statement and a group with a decoded field, plus
 * a large multithreaded export and an XML export. config inserts extra XML into a copy of the
 * default configuration, and extract runs DatabaseExtractor in this JVM. runInChild starts a
 * separate JVM for runs that end the JVM and returns its exit status and output.
 */
package com.brinorix.extractor.cli;

import static com.brinorix.extractor.cli.ProgramsTest.createDatabase;
import static com.brinorix.extractor.cli.ProgramsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Faults on the extraction path, through DatabaseExtractor on the stand-in database.
 */
class ExtractionFaultsTest {
	@TempDir
	Path folder;

	/** Writes the default configuration with the given types added to its platform. */
	Path config(String types) throws Exception {
		Path file = folder.resolve("test.config");
		// The extra XML goes just before the records type, matched with its exact eight-space
		// indent; if that text is not found, replace leaves the configuration unchanged.
		Files.writeString(file, Files.readString(Path.of("src/main/resources/CASTDatabase.config"))
				.replace("        <type name=\"records\"", types + "<type name=\"records\""));
		return file;
	}

	String extract(String... options) throws Exception {
		// Adds -zip- after the given options, so the export is a plain folder that the tests can
		// read.
		return ProgramsTest.extract(createDatabase(folder), folder.resolve("export").toString(), ProgramsTest.join(options, "-zip-"));
	}

	/** Starts a main in a child JVM, as the programs end the JVM on failure; gives its status and output. */
	static String[] runInChild(Class<?> main, String... args) throws Exception {
		// Uses the java program and class path of this JVM, so the child runs the same classes.
		String[] command = { Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				main.getName() };
		// Merges standard error into the output, so error messages are captured too.
		Process process = new ProcessBuilder(ProgramsTest.join(command, args)).redirectErrorStream(true).start();
		// Reads all output before waitFor, so a child that fills the pipe cannot block while the
		// test waits.
		String output = new String(process.getInputStream().readAllBytes());
		return new String[] { Integer.toString(process.waitFor()), output };
	}

	@Test
	void errorsAreCountedOncePerFailingQuery() throws Exception {
		// A query on a table that does not exist is one error, counted once both in the log and in
		// the manifest.
		String log = extract("-config", config("<type name=\"broken\" description=\"Broken\" fields=\"id.name\" identifiers=\"id.name\" group=\"record\">"
				+ "<query>SELECT NAME FROM MISSING</query></type>").toString());
		assertTrue(log.contains("The extraction met 1 errors, 0 of them fatal"), log);
		assertTrue(Files.readString(folder.resolve("export/manifest.mf")).contains("totalExtractionErrorsNb=1\n"));
	}

	@Test
	void abortOnFatalStartsNoLaterLayerInBothModes() throws Exception {
		// mandatory="true" makes the failing type's error fatal, so under -abortonfatal the run
		// must stop in both thread modes before programs are written.
		Path config = config("<type name=\"broken\" mandatory=\"true\" description=\"Broken\" fields=\"id.name\" identifiers=\"id.name\" group=\"record\">"
				+ "<query>SELECT NAME FROM MISSING</query></type>");
		String url = createDatabase(folder);
		for (String mode : new String[] { "-multithreaded-", "-multithreaded" }) {
			Path target = folder.resolve(mode);
			String[] result = runInChild(DatabaseExtractor.class, "-vendor", "H2", "-driver", "org.h2.Driver", "-url", url, "-user", "sa", "-logtime-",
					"-zip-", "-config", config.toString(), "-abortonfatal", mode, "-target", target.toString());
			assertTrue(result[1].contains("The extraction met 1 errors, 1 of them fatal") && result[1].contains("Error: -1"), result[1]);
			assertTrue(Files.readString(target.resolve("manifest.mf")).contains("totalFatalExtractionErrorsNb=1\n"));
			// programs.txt may be absent or empty, but not filled.
			assertFalse(Files.exists(target.resolve("programs.txt")) && Files.size(target.resolve("programs.txt")) > 0, mode);
		}
	}

	@Test
	void multithreadedExportWithAnIdCacheFolderExportsEveryGroup() throws Exception {
		StringBuilder types = new StringBuilder();
		// Forty types, each in its own group, cross join with SYSTEM_RANGE(1, 200); t39.txt must
		// hold 400 lines, and 40 × 400 = 16000 of the 16007 rows expected in all.
		for (int group = 0; group < 40; group++)
			types.append("<type name=\"t" + group + "\" description=\"T" + group + "\" fields=\"id.name,link.record(record),link.program(program)\" identifiers=\"id.name\" group=\"g"
					+ group + "\"><query>SELECT RECNAME || X, RECNAME, OBJECTVALUE1 || '|' || OBJECTVALUE2 || '|' || OBJECTVALUE3"
					+ " FROM PSRECDEFN, PSPCMPROG, SYSTEM_RANGE(1, 200) R(X)</query></type>");
		Path config = config(types.toString());
		// The timeout makes a run that hangs fail this test instead of holding up the whole suite.
		String log = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> extract("-config", config.toString(), "-multithreaded",
				"-idcachefolder", folder.resolve("cache").toString()));
		assertTrue(log.contains("Extraction done: 16007 rows"), log);
		assertEquals(400, Files.readAllLines(folder.resolve("export/t39.txt")).size());
	}

	@Test
	void anXmlExportGivesBackDetachedValuesAsTheyWere() throws Exception {
		extract("-format", "xml");
		String log = run(false, "-source", folder.resolve("export").toString(), "-zip-", "-target", folder.resolve("delivery").toString(), "-logtime-");
		assertTrue(log.contains("Import done: 5 rows"), log);
		// No exported value may come back as an empty name, and the source text must keep its
		// quotes, spaces and line breaks.
		assertFalse(Files.readString(folder.resolve("delivery/DatabaseExtraction.uaxdirectory")).contains("name=\"\""));
		assertEquals("&msg = \"Dept \" | DEPT_TBL.DEPTID;\nWinMessage(&msg);\n",
				Files.readString(folder.resolve("delivery/DEPT_TBL.DEPTID.FieldChange.src")));
	}

	@Test
	void aTargetThatCannotBeOpenedStopsTheExportWithAnError() throws Exception {
		for (String zip : new String[] { "-zip-", "-zip" }) {
			String[] result = runInChild(DatabaseExtractor.class, "-vendor", "H2", "-driver", "org.h2.Driver", "-url",
					createDatabase(folder.resolve(zip)), "-user", "sa", "-logtime-", zip, "-target", folder.resolve("a/b/out").toString());
			// 255 is the POSIX exit status of -1, the status the output reports as Error: -1.
			assertEquals("255", result[0], result[1]);
			// The zip mode fails on the file and the folder mode on preparing the folder; in both,
			// the connection is closed and no exception trace is printed.
			assertTrue(result[1].contains(zip.equals("-zip") ? "File error: " : "Cannot prepare the folder "), result[1]);
			assertTrue(result[1].contains("Disconnected") && result[1].contains("Error: -1"), result[1]);
			assertFalse(result[1].contains("Exception"), result[1]);
		}
	}

	@Test
	void aFailingInitializationStatementFailsTheExport() throws Exception {
		// The unknown setting makes the statement fail, which ends the export with status 255.
		String[] result = runInChild(DatabaseExtractor.class, "-vendor", "H2", "-driver", "org.h2.Driver", "-url", createDatabase(folder), "-user",
				"sa", "-logtime-", "-zip-", "-config", config("<initializationStatement>SET NO_SUCH_SETTING 1</initializationStatement>").toString(),
				"-target", folder.resolve("out").toString());
		assertEquals("255", result[0], result[1]);
		assertTrue(result[1].contains("NO_SUCH_SETTING") && result[1].contains("Error: -1"), result[1]);
	}

	@Test
	void aGroupThatThrowsStillEndsAMultithreadedExport() throws Exception {
		// A field with a decoder gets 'zz' in each of ten rows; the multithreaded run must still
		// end within 30 seconds and report 7 rows in all.
		Path config = config("<type name=\"bad\" description=\"Bad\" fields=\"id.name,+PeopleSoftCodeDecoder:code.text\" identifiers=\"id.name\" group=\"bad\">"
				+ "<query>SELECT 'A' || X, 'zz' FROM SYSTEM_RANGE(1, 10)</query></type>");
		String log = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> extract("-config", config.toString(), "-multithreaded"));
		assertTrue(log.contains("Extraction done: 7 rows"), log);
	}

	@Test
	void aMultithreadedZipExportImportsWhole() throws Exception {
		String export = folder.resolve("export").toString();
		// Without -zip- the export is zipped, and importing it must still give 5 rows.
		ProgramsTest.extract(createDatabase(folder), export, "-multithreaded");
		String log = run(false, "-source", export, "-target", folder.resolve("delivery").toString(), "-logtime-");
		assertTrue(log.contains("Import done: 5 rows"), log);
	}
}
