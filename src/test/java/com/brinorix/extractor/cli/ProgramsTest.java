/*
 * Runs the two command-line mains end to end against an H2 file database built in a JUnit
 * temporary folder. createDatabase loads the SQL script, and extract puts the extractor's fixed
 * arguments in front of each test's options through join before handing them to run, which
 * captures standard output. The tests then assert on that captured log and on the files written.
 * The import test needs the extraction to run first, because the importer reads the folder the
 * extractor has just written.
 */
package com.brinorix.extractor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DatabaseExtractor and Importer started as their mains start them, on a database built from the
 * stand-in script.
 */
public class ProgramsTest {
	/**
	 * JUnit gives each test a fresh folder, so each test builds its own database file and outputs
	 * and shares nothing with the others.
	 */
	@TempDir
	Path folder;

	/** Creates the stand-in database in the folder and returns its URL. */
	public static String createDatabase(Path folder, String... statements) throws SQLException {
		// A file URL with no extension; for example, folder /tmp/x gives jdbc:h2:/tmp/x/ps, and H2
		// adds its own file suffix to that path.
		String url = "jdbc:h2:" + folder.resolve("ps").toAbsolutePath();
		try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
			// The script path is relative, so H2 resolves it against the working directory and the
			// tests must run from the project root.
			connection.createStatement().execute("RUNSCRIPT FROM 'stubs/peoplesoft.sql'");
			// Extra statements run after the script, so they can add to or change the tables it
			// created.
			for (String statement : statements)
				connection.createStatement().execute(statement);
		}
		return url;
	}

	/** Runs a main and returns what it printed. */
	static String run(boolean extractor, String... args) {
		// The real stream is kept so it can be put back whatever the main does.
		PrintStream systemOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so everything printed has reached the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			if (extractor)
				DatabaseExtractor.main(args);
			else
				Importer.main(args);
		} finally {
			// Restored in finally, so a failing main does not leave later output going into this
			// buffer.
			System.setOut(systemOut);
		}
		return out.toString();
	}

	/** Runs DatabaseExtractor on the database into the target, with more options. */
	static String extract(String url, String target, String... options) {
		// Options are appended after these, so with -zip- the extractor receives 12 arguments.
		String[] args = { "-vendor", "H2", "-driver", "org.h2.Driver", "-url", url, "-user", "sa", "-target", target, "-logtime-" };
		return run(true, join(args, options));
	}

	/** The arguments followed by more. */
	public static String[] join(String[] arguments, String... more) {
		// copyOf pads the extra places with nulls, and arraycopy then fills them; 11 arguments
		// plus 2 more give 13.
		String[] all = java.util.Arrays.copyOf(arguments, arguments.length + more.length);
		System.arraycopy(more, 0, all, arguments.length, more.length);
		return all;
	}

	@Test
	void extractionThenImportWritesTheDecompiledPrograms() throws Exception {
		String export = folder.resolve("export").toString();
		String delivery = folder.resolve("delivery").toString();
		String log = extract(createDatabase(folder), export);
		assertTrue(log.contains("Extraction done: 7 rows"), log);
		// Without -zip-, the export is written as one file named after the target plus an
		// extension, not as a folder.
		assertTrue(Files.exists(folder.resolve("export.castextraction")), log);

		// The importer's -source is the same path the extractor was given as -target.
		log = run(false, "-source", export, "-target", delivery, "-logtime-");
		assertTrue(log.contains("Import done: 5 rows"), log);
		// Each program lands in a file named record.field.event.src, and the text shows the field
		// reference written out as DEPT_TBL.DEPTID.
		assertEquals("&msg = \"Dept \" | DEPT_TBL.DEPTID;\nWinMessage(&msg);\n",
				Files.readString(folder.resolve("delivery/DEPT_TBL.DEPTID.FieldChange.src")));
		assertTrue(Files.readString(folder.resolve("delivery/JOB.EMPLID.FieldChange.src")).startsWith("If JOB.EMPLID = \"K0G001\" Then\n   &n = 12345;\nElse\n"));
		String directory = Files.readString(folder.resolve("delivery/DatabaseExtraction.uaxdirectory"));
		// The directory lists each written .uax file with its object name and type, and a
		// program's name joins its parts with |.
		assertTrue(directory.contains("<UAXFile path=\"record.2.uax\" name=\"JOB\" type=\"records\"/>"), directory);
		assertTrue(directory.contains("name=\"JOB|EMPLID|FieldChange\" type=\"programs\""), directory);
		assertTrue(Files.readString(folder.resolve("delivery/record.1.uax")).contains("<info description=\"Departement\"/>"));
		assertTrue(Files.readString(folder.resolve("delivery/program.1.uax")).contains("<bookmark source=\"DEPT_TBL.DEPTID.FieldChange.src\"/>"));
	}

	@Test
	void anUnzippedExportHoldsManifestConfigurationAndTypeFiles() throws Exception {
		extract(createDatabase(folder), folder.resolve("export").toString(), "-zip-");
		// The manifest's row total matches the 7 rows reported in the extraction log.
		assertTrue(Files.readString(folder.resolve("export/manifest.mf")).contains("platform=PeopleSoft\nplatform.description=PeopleSoft on H2\nformat=text\nconfigurationFilePath=CASTDatabase.config\ntotalExportedRowsNb=7\n"));
		assertTrue(Files.readString(folder.resolve("export/CASTDatabase.config")).contains("<vendor name=\"H2\""));
		// Records appear in row order, DEPT_TBL before JOB.
		assertEquals("00001100008DEPT_TBL00011Departement\n00001200003JOB00019Donnees de l'emploi\n", Files.readString(folder.resolve("export/records.txt")));
		assertTrue(Files.exists(folder.resolve("export/programs.txt")) && Files.exists(folder.resolve("export/references.txt")));
	}

	@Test
	void theLoopParameterRunsTheQueryOncePerValueOfParameters() throws Exception {
		// A third record is added, so an export of every record has 3 lines.
		String url = createDatabase(folder, "INSERT INTO PSRECDEFN VALUES ('PERSON', 'Person')");
		// With two values for the loop parameter, records come out in the order given, PERSON
		// before JOB, and only one program row is extracted.
		String log = extract(url, folder.resolve("some").toString(), "-zip-", "-parameters", "record=PERSON,JOB");
		assertEquals("00001100006PERSON00006Person\n00001200003JOB00019Donnees de l'emploi\n",
				Files.readString(folder.resolve("some/records.txt")));
		assertTrue(log.contains("PeopleCode Programs: 1 rows extracted"), log);
		extract(url, folder.resolve("all").toString(), "-zip-");
		// Without -parameters, every record row is exported: DEPT_TBL, JOB and the added PERSON.
		assertEquals(3, Files.readAllLines(folder.resolve("all/records.txt")).size());
	}

	@Test
	void theVendorIdentificationQueryChoosesAmongItsPlatforms() throws Exception {
		// Each replace silently does nothing if its text is missing from the resource, so these
		// strings must stay as they are in the config file. The edits list two platforms, make the
		// query return 2 when TOOLSREL is 8.5 or later by string comparison and 1 otherwise, and
		// declare the Old platform.
		String config = Files.readString(Path.of("src/main/resources/CASTDatabase.config"))
				.replace("platforms=\"PeopleSoft\"", "platforms=\"Old,PeopleSoft\"")
				.replace("SELECT 1, TOOLSREL", "SELECT CASE WHEN TOOLSREL >= '8.5' THEN 2 ELSE 1 END, TOOLSREL")
				.replace("<platform name=\"PeopleSoft\"", "<platform name=\"Old\" description=\"Old\"/><platform name=\"PeopleSoft\"");
		Path configFile = folder.resolve("two.config");
		Files.writeString(configFile, config);
		String url = createDatabase(folder);
		String log = extract(url, folder.resolve("export").toString(), "-zip-", "-config", configFile.toString());
		// With the database as the script creates it, the query gives 2, which selects the second
		// listed platform.
		assertTrue(log.contains("Platform: PeopleSoft"), log);
		try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
			// '8.4' sorts before '8.5', so the query returns 1, which selects the first listed
			// platform, Old.
			connection.createStatement().execute("UPDATE PSSTATUS SET TOOLSREL = '8.4'");
		}
		log = extract(url, folder.resolve("old").toString(), "-zip-", "-config", configFile.toString());
		assertTrue(log.contains("Platform: Old"), log);
	}
}
