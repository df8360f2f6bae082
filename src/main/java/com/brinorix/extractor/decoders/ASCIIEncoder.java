/*
 * Folds text to 7-bit characters. Listed accented Latin letters become their base letter and ß
 * becomes s. The four listed quotation and inverted marks become HTML entities, and any other
 * character above 127 becomes an underscore. Characters up to 127 pass through unchanged, and a
 * null value stays null.
 */
package com.brinorix.extractor.decoders;

import com.brinorix.extractor.configuration.IDecoder;
import com.brinorix.extractor.configuration.Type;

public class ASCIIEncoder implements IDecoder {
	private StringBuilder stringBuilder;

	public ASCIIEncoder() {
		stringBuilder = new StringBuilder();
	}

	@Override
	public IDecoder clone() {
		return new ASCIIEncoder();
	}

	@Override
	public void setType(Type type) {
		// Do not care about the column type.
	}

	@Override
	public String decode(Integer columnIndex, String value) {
		if (value == null) {
			return null;
		}

		// The builder is reused across calls, so it is emptied first; clone gives a new instance
		// with its own builder.
		stringBuilder.setLength(0);
		for (char character : value.toCharArray()) {
			switch (character) {
			case 'á':
			case 'à':
			case 'â':
			case 'ã':
			case 'ä':
			case 'å':
				character = 'a';
				break;
			case 'é':
			case 'è':
			case 'ê':
			case 'ë':
				character = 'e';
				break;
			case 'í':
			case 'ì':
			case 'î':
			case 'ï':
				character = 'i';
				break;
			case 'ó':
			case 'ò':
			case 'ô':
			case 'õ':
			case 'ö':
				character = 'o';
				break;
			case 'ú':
			case 'ù':
			case 'û':
			case 'ü':
				character = 'u';
				break;
			case 'Á':
			case 'À':
			case 'Â':
			case 'Ã':
			case 'Ä':
			case 'Å':
				character = 'A';
				break;
			case 'É':
			case 'È':
			case 'Ê':
			case 'Ë':
				character = 'E';
				break;
			case 'Í':
			case 'Ì':
			case 'Î':
			case 'Ï':
				character = 'I';
				break;
			case 'Ó':
			case 'Ò':
			case 'Ô':
			case 'Õ':
			case 'Ö':
				character = 'O';
				break;
			case 'Ú':
			case 'Ù':
			case 'Û':
			case 'Ü':
				character = 'U';
				break;
			case 'Ç':
				character = 'C';
				break;
			case 'ý':
			case 'ÿ':
				character = 'y';
				break;
			case 'ß':
				character = 's';
				break;
			case 'Ñ':
				character = 'N';
				break;
			case 'ñ':
				character = 'n';
				break;
			case 'ç':
				character = 'c';
				break;
			case 'Ý':
				character = 'Y';
				break;
			// These append a whole entity and continue, skipping the range check and the
			// single-character append below.
			case '«':
				stringBuilder.append("&laquo;");
				continue;
			case '»':
				stringBuilder.append("&raquo;");
				continue;
			case '¡':
				stringBuilder.append("&iexcl;");
				continue;
			case '¿':
				stringBuilder.append("&iquest;");
				continue;
			}

			// Reached after the switch by mapped and unlisted characters alike; for example Café»
			// becomes Cafe&raquo; and æ becomes _.
			if (character > 127) {
				character = '_';
			}

			stringBuilder.append(character);
		}

		return stringBuilder.toString();
	}
}
