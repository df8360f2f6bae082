/*
 * Checks the decoders on hand-built inputs. text and number build the hex operands of a program
 * that the code decoder turns into indented source. The StringFormatter check loads a small
 * configuration, so the recorder, normalizer and formatter it creates share the values recorded in
 * one row.
 */
package com.brinorix.extractor.decoders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinorix.extractor.configuration.Configuration;
import com.brinorix.extractor.configuration.IDecoder;
import com.brinorix.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class DecodersTest {
	/**
	 * 37 zero bytes written as 74 hex characters, placed in front of every program.
	 */
	static final String HEADER = "00".repeat(37);

	/** A string operand: one byte and a zero byte per character, then two zero bytes. */
	static String text(String value) {
		StringBuilder hex = new StringBuilder();
		for (char c : value.toCharArray())
			hex.append(String.format("%02X00", (int) c));
		// For example, "&n" gives 26006E000000.
		return hex + "0000";
	}

	/** A number operand: a skipped byte, the scale, 11 magnitude bytes lowest first, a skipped byte. */
	static String number(long magnitude, int scale) {
		// For example, number(12345, 0): 12345 is 0x3039, so the result is 0000, then 39 30, nine
		// 00 bytes, and a final 00.
		StringBuilder hex = new StringBuilder(String.format("00%02X", scale));
		for (int i = 0; i < 11; i++, magnitude >>= 8)
			hex.append(String.format("%02X", magnitude & 0xFF));
		return hex + "00";
	}

	@Test
	void peopleCodeDecoderWritesTokensIndentedWithStringsNumbersAndUnresolvedReferences() {
		String program = HEADER + "1C" + "210100" + "06" + "16" + text("K\"01") + "1F" + "0A" + text("&n") + "06" + "11"
				+ number(12345, 0) + "15" + "19" + "0A" + text("&n") + "06" + "11" + number(5, 1) + "15" + "1A" + "15" + "07"
				+ "1C";
		// 12345 with scale 0 prints as 12345, and 5 with scale 1 prints as 0.5. The quote inside
		// K"01 is doubled, and the branch bodies are indented by three spaces.
		assertEquals("If $1$ = \"K\"\"01\" Then\n   &n = 12345;\nElse\n   &n = 0.5;\nEnd-If;\n",
				new PeopleSoftCodeDecoder().decode(0, program));
		// Input one byte shorter than the header gives empty text.
		assertEquals("", new PeopleSoftCodeDecoder().decode(0, HEADER.substring(2)));
	}

	@Test
	void asciiEncoderFoldsAccentsAndEncodesPunctuation() {
		// Accented letters lose their accents, « » and ¿ become HTML entities, and Ø, which has no
		// plain letter, becomes _.
		assertEquals("Donnees de l'emploi &laquo;Ca&raquo; &iquest;_", new ASCIIEncoder().decode(0, "Données de l'emploi «Ça» ¿Ø"));
	}

	@Test
	void sourceCodeChecksumIsTheAdler32OfEachValue() {
		SourceCodeChecksum checksum = new SourceCodeChecksum();
		// 38600999 is the Adler-32 of "abc"; the same result for index 1 shows that the position
		// does not change it.
		assertEquals("38600999", checksum.decode(0, "abc"));
		assertEquals("38600999", checksum.decode(1, "abc"));
	}

	@Test
	void stringFormatterUsesTheValuesRecordedBeforeItOnce() {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		Configuration configuration = new Configuration(new Logger(new PrintStream(log, true)));
		assertTrue(configuration.loadConfiguration(new StringReader("<configuration>"
				+ "<decoder name=\"r\" class=\"com.brinorix.extractor.decoders.StringParameterRecorder\"/>"
				+ "<decoder name=\"n\" class=\"com.brinorix.extractor.decoders.FileNameNormalizer\"/>"
				+ "<decoder name=\"f\" class=\"com.brinorix.extractor.decoders.StringFormatter\"/>"
				+ "<platform name=\"P\"><type name=\"t\" fields=\"r:a,n:b,f:c\" group=\"g\"><query>q</query></type></platform>"
				+ "</configuration>"), false));
		// Decoders come in field order, r, n and f at indices 0, 1 and 2, matching the index
		// passed to decode.
		IDecoder[] decoders = configuration.getPlatform("P").getTypes().iterator().next().getDecoders();
		assertEquals("JOB", decoders[0].decode(0, "JOB"));
		assertEquals("x_y", decoders[1].decode(1, "x:y"));
		// %$0% and %$1% take the values recorded at indices 0 and 1, which are JOB and x_y (from
		// x:y). %$9% has nothing recorded, so it stays as written.
		assertEquals("JOB.x_y.%$9%", decoders[2].decode(2, "%$0%.%$1%.%$9%"));
		// The recorded values were used by the previous call, so nothing is substituted this time.
		assertEquals("%$0%", decoders[2].decode(2, "%$0%"));
		// A lone % at the end or an unfinished parameter is written once, as it is.
		assertEquals("50%", decoders[2].decode(2, "50%"));
		assertEquals("a %bc", decoders[2].decode(2, "a %bc"));
	}
}
