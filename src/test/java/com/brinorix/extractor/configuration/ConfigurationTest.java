/*
 * Loads configuration XML from strings into a Configuration whose logger writes to an in-memory
 * buffer. It then reads back vendors, platforms, types, layers and decoders, or checks the parse
 * error that bad XML logs. The buffer's text is passed as the assertion message, so a failure
 * shows what the loader printed.
 */
package com.brinorix.extractor.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinorix.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationTest {
	/**
	 * Each name is declared with the class of the same name in com.brinorix.extractor.decoders,
	 * and the test expects getDecoder to return an instance for every one.
	 */
	private static final String[] DECODERS = { "ASCIIEncoder", "SourceCodeChecksum", "StringFormatter",
			"StringParameterRecorder", "FileNameNormalizer", "PeopleSoftCodeDecoder", "PeopleSoftCodeIndexRecorder",
			"PeopleSoftCodeBlocksRecorder", "PeopleSoftObjectIndexRecorder", "PeopleSoftObjectReferenceRecorder" };

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	/**
	 * JUnit creates a new instance for each test method, so the buffer and configuration are never
	 * shared between tests.
	 */
	private final Configuration configuration = new Configuration(new Logger(new PrintStream(log, true)));

	@Test
	void loadsVendorPlatformLayeredTypesAndDecoders() {
		StringBuilder xml = new StringBuilder("<configuration version=\"7\">");
		for (String decoder : DECODERS)
			xml.append("<decoder name=\"").append(decoder).append("\" class=\"com.brinorix.extractor.decoders.")
					.append(decoder).append("\"/>");
		xml.append("<vendor name=\"V\" driver=\"org.h2.Driver\" fields=\"platform.type,url\" platforms=\"P\">"
				+ "<identificationQuery>select 1, 2</identificationQuery><parameter name=\"schema\" value=\"S\" description=\"Schema\"/></vendor>"
				+ "<platform name=\"P\" description=\"Platform P\" driver=\"org.h2.Driver\" mandatory=\"true\">"
				+ "<type name=\"tables\" description=\"Tables\" injectionMode=\"Property\" fields=\"id.name,ASCIIEncoder:info.text\" identifiers=\"id.name\" group=\"table\">"
				+ "<query>select NAME, TEXT from T</query></type>"
				+ "<type name=\"columns\" fields=\"id.name,link.table(table)\" group=\"column\" mandatory=\"false\">"
				+ "<query>select NAME, TNAME from C</query></type></platform></configuration>");

		assertTrue(configuration.loadConfiguration(new StringReader(xml.toString()), false), log.toString());

		// The version is read through a static method, not from this instance.
		assertEquals("7", Configuration.getVersion());
		for (String decoder : DECODERS)
			assertNotNull(configuration.getDecoder(decoder), decoder);
		Vendor vendor = configuration.getVendor("V");
		// platform.type is the first of the vendor's fields, which gives index 0.
		assertEquals(0, vendor.getPlatformFieldIndex());
		Platform platform = configuration.getPlatform("P");
		// Platform numbers count from 1: P, the first name in platforms, is number 1.
		assertEquals("P", vendor.getPlatformName(1));
		assertTrue(platform.getVendors().iterator().next() == vendor);
		assertEquals("schema", vendor.getDeclaredParameters().iterator().next().getName());

		List<String> layers = new ArrayList<>();
		for (TypeGroupsLayer layer : platform.getIdentificationGroupsLayers())
			for (TypeGroup group : layer)
				layers.add(layer.getLayerLevel() + ":" + group.getGroupId());
		// The table group is on layer 0, and the column group, whose type links to table through
		// link.table(table), is on layer 1.
		assertEquals(List.of("0:table", "1:column"), layers);

		Type tables = configuration.getPlatform("P").getIdentificationGroup("table", false).getTypes().iterator().next();
		assertEquals(InjectionMode.Property, tables.getInjectionMode());
		// tables sets no mandatory flag and takes true from its platform; columns overrides it
		// with false.
		assertTrue(tables.isMandatory());
		// Index 1 is the second field, ASCIIEncoder:info.text, whose prefix names a decoder.
		assertNotNull(tables.getDecoders()[1]);
		assertEquals("select NAME, TEXT from T", tables.getSqlQueries().iterator().next());
		Type columns = platform.getIdentificationGroup("column", false).getTypes().iterator().next();
		assertFalse(columns.isMandatory());
		// A type that sets no injectionMode gets null.
		assertNull(columns.getInjectionMode());
	}

	@Test
	void malformedFileIsRefusedWithTheParseError() {
		assertFalse(configuration.loadConfiguration(new StringReader("<configuration><vendor></configuration>"), false));
		// The message gives the position the XML parser reports.
		assertTrue(log.toString().contains("XML Parse error at line: 1 column: 26"), log.toString());
	}
}
