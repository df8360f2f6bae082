/*
 * Runs imports on exports of the database that createDatabase builds, each export made with a copy
 * of the default configuration changed by plain text replacements. Imports that should succeed run
 * in this JVM, and their delivery files are read back. Imports that should fail run in a child
 * JVM, whose exit status and output are checked.
 */
package com.brinorix.extractor.cli;

import static com.brinorix.extractor.cli.ExtractionFaultsTest.runInChild;
import static com.brinorix.extractor.cli.ProgramsTest.createDatabase;
import static com.brinorix.extractor.cli.ProgramsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Faults on the import path, through Importer on exports that DatabaseExtractor made of the
 * stand-in database.
 */
class ImportFaultsTest {
	@TempDir
	Path folder;

	/** Extracts the stand-in with the default configuration changed by the replacements, into a folder. */
	String export(String format, String... replacements) throws Exception {
		// Replacements come in pairs of old and new text, applied in order; an old text that is
		// absent changes nothing, and an odd count throws.
		String config = Files.readString(Path.of("src/main/resources/CASTDatabase.config"));
		for (int i = 0; i < replacements.length; i += 2)
			config = config.replace(replacements[i], replacements[i + 1]);
		Path configFile = folder.resolve("test.config");
		Files.writeString(configFile, config);
		String export = folder.resolve("export").toString();
		// The export holds the configuration under its file name, which
		// aConfigurationMissingFromTheExportFailsTheImport deletes.
		ProgramsTest.extract(createDatabase(folder), export, "-zip-", "-format", format, "-config", configFile.toString());
		return export;
	}

	String importExport(String export, String... options) {
		String[] args = { "-source", export, "-zip-", "-logtime-", "-target", folder.resolve("delivery").toString() };
		return run(false, ProgramsTest.join(args, options));
	}

	@Test
	void aTypeWithoutNameCategoryIsImported() throws Exception {
		// Removing the nameCategory and nameProperty attributes leaves the records without a name,
		// which the import writes as an empty name.
		String log = importExport(export("text", "nameCategory=\"id\" nameProperty=\"name\" ", ""));
		assertTrue(log.contains("Import done: 5 rows"), log);
		assertTrue(Files.readString(folder.resolve("delivery/DatabaseExtraction.uaxdirectory")).contains("name=\"\" type=\"records\""));
	}

	@Test
	void anXmlExportImportsAsTheTextExport() throws Exception {
		String url = createDatabase(folder);
		List<String> programs = new ArrayList<>();
		for (String format : new String[] { "text", "xml" }) {
			ProgramsTest.extract(url, folder.resolve(format).toString(), "-zip-", "-format", format);
			// An element that is no field, inside a row, is skipped.
			Path xml = folder.resolve(format + "/programs.xml");
			if (Files.exists(xml))
				Files.writeString(xml, Files.readString(xml).replace("<code.text>", "<note/><code.text>"));
			run(false, "-source", folder.resolve(format).toString(), "-zip-", "-logtime-", "-target", folder.resolve(format + "-delivery").toString());
			// program.1.uax must be the same in both deliveries.
			programs.add(Files.readString(folder.resolve(format + "-delivery/program.1.uax")));
		}
		assertEquals(programs.get(0), programs.get(1));
	}

	@Test
	void aTypeThatCannotBeReadFailsTheImport() throws Exception {
		String export = export("xml");
		Path records = folder.resolve("export/records.xml");
		// Removing the closing Model tag leaves records.xml malformed, so the import must end with
		// status 233 and error 1001.
		Files.writeString(records, Files.readString(records).replace("</Model>", ""));
		String[] result = runInChild(Importer.class, "-source", export, "-zip-", "-logtime-", "-target", folder.resolve("delivery").toString());
		assertEquals("233", result[0], result[1]);
		assertTrue(result[1].contains("XML Parse error") && result[1].contains("Error: 1001"), result[1]);
	}

	@Test
	void aZippedRelativeTargetKeepsTheEntryNames() throws Exception {
		String export = export("text");
		// The target is given relative to the working directory; -ziptarget writes delivery.zip,
		// whose entries must be plain file names.
		Path relative = Path.of("").toAbsolutePath().relativize(folder.resolve("delivery"));
		run(false, "-source", export, "-zip-", "-logtime-", "-ziptarget", "-target", relative.toString());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(folder.resolve("delivery.zip")))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
				entries.add(entry.getName());
		}
		assertTrue(entries.containsAll(List.of("DatabaseExtraction.uaxdirectory", "record.1.uax", "program.2.uax", "JOB.EMPLID.FieldChange.src")),
				entries.toString());
	}

	@Test
	void anExportableElementGetsItsPositionInItsMasterSource() throws Exception {
		// Adds a source child naming programs(link.record) after the noLoopQuery of the records
		// type; record.2.uax must then place program.2 at (1,1,5,-1) in source file 2.
		String log = importExport(export("text", "<noLoopQuery>SELECT RECNAME, RECDESCR FROM PSRECDEFN ORDER BY RECNAME</noLoopQuery>",
				"<noLoopQuery>SELECT RECNAME, RECDESCR FROM PSRECDEFN ORDER BY RECNAME</noLoopQuery><source>^\n%programs(link.record)%</source>"));
		assertTrue(log.contains("Import done: 5 rows"), log);
		String record = Files.readString(folder.resolve("delivery/record.2.uax"));
		assertTrue(record.contains("<instance id=\"program.2\" instanceOf=\"programs\">\n  <POSITIONABLE POSITIONS=\"CAST_TargetSourceFile.2(1,1,5,-1)\"/>"), record);
		assertTrue(Files.readString(folder.resolve("delivery/record.2.src")).startsWith("If JOB.EMPLID"));
	}

	@Test
	void aConfigurationMissingFromTheExportFailsTheImport() throws Exception {
		String export = export("text");
		// Deleting the configuration copy from the export must fail the import with status 233 and
		// a message, with no exception trace.
		Files.delete(folder.resolve("export/test.config"));
		String[] result = runInChild(Importer.class, "-source", export, "-zip-", "-logtime-", "-target", folder.resolve("delivery").toString());
		assertEquals("233", result[0], result[1]);
		assertTrue(result[1].contains("Cannot load the configuration test.config") && !result[1].contains("Exception"), result[1]);
	}
}
