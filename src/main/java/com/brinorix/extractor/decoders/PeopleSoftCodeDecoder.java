/*
 * Turns hex-encoded bytecode into indented source text. decode collects raw hex blocks until the
 * expected count has arrived, turns each pair of hex characters into a byte, and hands the bytes
 * to decodeText. decodeText walks the opcodes one at a time through decodeChar. decodeChar writes
 * each token into the current line through writeCode, using the spacing mode left by the previous
 * token, and calls lineFeed to flush the line into the output with the pending indentation change.
 * Object-reference operands are resolved through a static Key tree: setCodeId selects a node in it
 * and registerObjectReference fills that node, and every instance shares the tree.
 */
package com.brinorix.extractor.decoders;

import com.brinorix.extractor.configuration.IDecoder;
import com.brinorix.extractor.configuration.Type;
import com.brinorix.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeopleSoftCodeDecoder implements IDecoder {

	/**
	 * Decoding starts at this byte index, so the bytes before it are never read as opcodes.
	 */
	private static final int PEOPLECODE_HEADER_OFFSET = 37;
	/**
	 * Number of spaces that lineFeed adds or removes for one indentation level.
	 */
	private static final int INDENT_SIZE = 3;
	/**
	 * Characters that suppress the separating space in DELIMITER mode; the space is one of them,
	 * so a token that follows a space never gets a second one.
	 */
	private static final String DELIMITER = " ().;,[]|:";

	/**
	 * Spacing rules applied by writeCode: ALWAYS inserts a space, NEVER inserts none, and
	 * DELIMITER inserts one only when neither neighbouring character is in DELIMITER.
	 */
	enum SpaceMode {
		ALWAYS, NEVER, DELIMITER
	}

	/**
	 * Pending indentation change that the next lineFeed applies and then resets to KEEP. LESS and
	 * LESS_MORE outdent the line being flushed, MORE and LESS_MORE indent the lines after it, and
	 * NONE returns to column zero.
	 */
	enum IndentMode {
		NONE, LESS, MORE, MORE_LESS, LESS_MORE, KEEP
	}

	/**
	 * Passed to getString to mean that no character is doubled; it can never match a character
	 * that is read, because a zero byte ends the string.
	 */
	private static char NullDelimiter = 0;

	/**
	 * Scratch buffer for strings and comments read from the bytes; it is cleared before each read.
	 */
	private StringBuilder itemBuilder = new StringBuilder();
	/**
	 * Current output line; lineFeed appends it to codeBuilder and then empties it.
	 */
	private StringBuilder codeLineBuilder = new StringBuilder();
	private StringBuilder codeBuilder = new StringBuilder();
	/**
	 * Hex blocks collected by decode until codeBlocksNb of them have arrived, after which they are
	 * joined and decoded.
	 */
	private String previousCodeBlocks;
	private int codeBlocksNb;
	private int codeBlocksIndex;

	/**
	 * Node in a tree of code ids; each node holds a sparse list of object-reference names indexed
	 * by an operand value.
	 */
	static class Key {
		private Map<String, Key> subKeys = new HashMap<String, Key>();
		private List<String> references = new ArrayList<String>();

		void clear() {
			subKeys.clear();
			references.clear();
		}

		/**
		 * Creates missing children on demand, so looking up the same name again returns the same
		 * node and the references registered on it.
		 */
		Key getSubKey(String subKeyName) {
			Key subKey = subKeys.get(subKeyName);
			if (subKey == null) {
				subKey = new Key();
				subKeys.put(subKeyName, subKey);
			}
			return subKey;
		}

		/**
		 * Pads the list with nulls up to the index. For example, on an empty list index 2 adds
		 * three nulls and then sets slot 2; a repeated index overwrites the earlier name.
		 */
		void setObjectReference(int index, String objectReference) {
			int size = references.size();
			for (; index >= size; size++) {
				references.add(null);
			}
			references.set(index, objectReference);
		}

		/**
		 * Returns null both past the end and for padded slots, so the caller falls back to its
		 * placeholder.
		 */
		String getObjectReference(int index) {
			if (index >= references.size()) {
				return null;
			}
			return references.get(index);
		}
	}

	/**
	 * Lookup indexed by a hex character minus '0': offsets 0 to 9 give 0 to 9, and offsets 17 to
	 * 22 ('A' to 'F' minus '0') give 10 to 15. All other slots stay zero. For example, "3F"
	 * becomes 3 << 4 | 15, which is 0x3F.
	 */
	private static byte[] hexaTranslation = null;
	static {
		int u;

		int nb = 23;
		hexaTranslation = new byte[nb];

		for (u=0; u<nb;u++){
			hexaTranslation[u] = 0;
		}
		hexaTranslation[0]= 0;
		hexaTranslation[1]= 1;
		hexaTranslation[2]= 2;
		hexaTranslation[3]= 3;
		hexaTranslation[4]= 4;
		hexaTranslation[5]= 5;
		hexaTranslation[6]= 6;
		hexaTranslation[7]= 7;
		hexaTranslation[8]= 8;
		hexaTranslation[9]= 9;
		hexaTranslation[17]= 10;
		hexaTranslation[18]= 11;
		hexaTranslation[19]= 12;
		hexaTranslation[20]= 13;
		hexaTranslation[21]= 14;
		hexaTranslation[22]= 15;
	}


	/**
	 * Static root of the reference tree, shared by every instance and clone; its contents persist
	 * until clearObjectReferences.
	 */
	private static Key mainKey = new Key();

	/**
	 * Stays null until setCodeId has been called, and getObjectReference then falls back to
	 * placeholders.
	 */
	private Key currentKey = null;

	/**
	 * Spacing requested by the last token written; it is passed as fromSpaceMode to the next
	 * writeCode.
	 */
	private SpaceMode spaceAfterMode;

	private IndentMode indentMode;
	private int indentSize;

	/**
	 * Parser flags, all reset at the start of each decodeText. Set by the end opcode,
	 * stateEndOfCode stops the main loop. stateDeclare keeps the next Function from indenting.
	 * stateClass lasts from the class keyword until its name is read, and stateInClass until
	 * end-class. stateClassExtends and stateImplements mark a class header that continues past its
	 * name. stateEvaluate lasts until the first When.
	 */
	private boolean stateEndOfCode;
	private boolean stateDeclare;
	private boolean stateClass;
	private boolean stateInClass;
	private boolean stateClassExtends;
	private boolean stateEvaluate;
	private boolean stateImplements;

	/**
	 * Bytes being decoded, with their count and cursor. Each opcode handler leaves the cursor on
	 * the last byte it consumed, because the main loop increments it afterwards.
	 */
	private byte[] byteCodes;
	private int byteCodesNb;
	private int byteCodeIndex;

	/**
	 * Starts out expecting input that arrives in a single block.
	 */
	public PeopleSoftCodeDecoder() {
		codeBlocksNb = 1;
		codeBlocksIndex = 0;
		previousCodeBlocks = null;
	}

	@Override
	public IDecoder clone() {
		return new PeopleSoftCodeDecoder();
	}
	
	/**
	 * The type is ignored; decoding does not depend on it.
	 */
	public void setType(Type type) {}

	/**
	 * Empties the whole shared tree, which affects every instance.
	 */
	static void clearObjectReferences() {
		mainKey.clear();
	}

	/**
	 * Dereferences currentKey directly, so setCodeId must be called before this.
	 */
	public void registerObjectReference(int index, String objectReference) {
		currentKey.setObjectReference(index, objectReference);
	}

	/**
	 * Falls back to the index between dollar signs; for example, unregistered index 5 gives "$5$".
	 */
	private String getObjectReference(int index) {
		String objectReference = null;
		if (currentKey != null) {
			objectReference = currentKey.getObjectReference(index);
		}
		if (objectReference != null) {
			return objectReference;
		}
		return "$" + index + "$";
	}

	/**
	 * Walks from the root one segment per pipe-separated part and creates missing nodes, so
	 * "A|B|C" selects mainKey → A → B → C.
	 */
	public void setCodeId(String codeId) {
		currentKey = mainKey;
		for (String subKey : codeId.split("\\|")) {
			currentKey = currentKey.getSubKey(subKey);
		}
	}

	/**
	 * Number of blocks the next decode sequence waits for before it decodes anything.
	 */
	public void setCodeBlocksNb(int nb) {
		codeBlocksNb = nb;
	}

	/**
	 * Blocks arrive one per call. With codeBlocksNb set to 3, the first two calls only collect
	 * their blocks and return "", and the third joins all three and returns the decoded text.
	 */
	public String decode(Integer codeBlock, String rawCode) {
		// Input that StringHelper.isNull reports as null returns "" and is not counted as a block.
		if(StringHelper.isNull(rawCode))
			return "";
		String code = "";
		codeBlocksIndex ++;
		if (codeBlocksIndex < codeBlocksNb) {
			if(previousCodeBlocks==null)
				previousCodeBlocks = rawCode;
			else previousCodeBlocks = previousCodeBlocks + rawCode;
		} else if (codeBlocksIndex == codeBlocksNb) {
			// On the final block, the earlier blocks are placed in front of it in arrival order.
			if(previousCodeBlocks!=null)
				rawCode = previousCodeBlocks + rawCode;
			// Two hex characters make one byte, so a trailing odd character is dropped; for
			// example, "1A" becomes 0x1A.
			byteCodesNb = rawCode.length() / 2;
			byteCodes = new byte[byteCodesNb];
			for (int u = 0; u < byteCodesNb; u++) {
				char c1 = rawCode.charAt(2 * u);
				char c2 = rawCode.charAt(2 * u + 1);
				byteCodes[u] = (byte) ((hexaTranslation[c1 - '0'] << 4) | hexaTranslation[c2 - '0']);
			}
			code = decodeText();
			// Resets the counters so the next call starts a new single-block sequence by default.
			codeBlocksNb = 1;
			codeBlocksIndex = 0;
			previousCodeBlocks = null;
		} else {
			// reset codeBlocks info
			codeBlocksNb = 1;
			// The index has passed the expected count (for example, when the count was set to 0),
			// so the collected blocks are discarded and "" is returned.
			codeBlocksIndex = 0;
			previousCodeBlocks = null;
		}
		return code;
	}

	// Used when rawCode is already exploded
	public String decodeText(String rawCode) {
		// Each character becomes one byte with its two hex digits swapped: character 0x31 becomes
		// (1 << 4) | 3, which is 0x13.
		byteCodesNb = rawCode.length();
		byteCodes = new byte[byteCodesNb];
		for (int u = 0; u < byteCodesNb; u++) {
			char c1 = rawCode.charAt(u);
			byteCodes[u] = (byte) ((c1 % 16 << 4) | (c1 / 16));
		}

		return decodeText();
	}

	/**
	 * Resets spacing, indentation and all flags, so every call decodes from a clean state while
	 * reusing the instance's builders.
	 */
	private String decodeText() {
		this.spaceAfterMode = SpaceMode.NEVER;
		indentMode = IndentMode.KEEP;
		indentSize = 0;
		
		stateEndOfCode = false;
		stateDeclare = false;
		stateClass = false;
		stateInClass = false;
		stateClassExtends = false;
		stateEvaluate = false;
		stateImplements = false;

		codeBuilder.setLength(0);
		codeLineBuilder.setLength(0);
		itemBuilder.setLength(0);
		byteCodeIndex = PEOPLECODE_HEADER_OFFSET;
		// Stops at the end of the bytes or at the end opcode, whichever comes first; trailing
		// bytes after the end opcode are never read.
		while (byteCodeIndex < byteCodesNb && !stateEndOfCode) {
			decodeChar(byteCodes[byteCodeIndex]);
			byteCodeIndex++;
		}
		// Flushes the last pending line, even when it is empty.
		lineFeed();
		byteCodes = null;
		return codeBuilder.toString();
	}

	/**
	 * Each case writes its token with the spacing mode left by the previous token and then stores
	 * its own request for the next one. Keywords that change nesting set indentMode first, and the
	 * next lineFeed applies it. Opcodes with no case are skipped and produce no output.
	 */
	private void decodeChar(byte code) {
		int referenceIndex = 0;
		switch (code) {
		// Reads an inline string.
		case 0x01: // char end
			writeCode(getString(NullDelimiter), spaceAfterMode, SpaceMode.DELIMITER);
			spaceAfterMode = SpaceMode.DELIMITER;
			break;
		case 0x03: // comma
			writeCode(",", spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x04: // Slash
			writeCode("/", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x05: // period
			writeCode(".", spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.NEVER;
			break;
		case 0x06: // equal
			writeCode("=", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x07: // end of code
			stateEndOfCode = true;
			break;
		case 0x08: // >=
			writeCode(">=", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x09: // >
			writeCode(">", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		// Reads the name as an inline string.
		case 0x0A: // id
			writeCode(getString(NullDelimiter), spaceAfterMode, SpaceMode.DELIMITER);
			spaceAfterMode = SpaceMode.DELIMITER;
			if (stateClass) {
				// getString leaves the cursor on the terminator's second byte, so index + 1 is the
				// next opcode. If that opcode is extends or implements, the header continues;
				// otherwise the class line ends after the name.
				int nextCode = getInt(byteCodes[byteCodeIndex + 1]);
				if (nextCode == 0x5C || nextCode == 0x72) {
					// class extends or multiples implements
					stateClassExtends = true;
				} else {
					lineFeed();
				}
				stateClass = false;
			}
			break;
		case 0x0B: // (
			writeCode("(", spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.NEVER;
			break;
		case 0x0C: // <=
			writeCode("<=", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x0D: // <
			writeCode("<", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x0E: // minus
			writeCode("-", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x0F: // *
			writeCode("*", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x10: // <>
			writeCode("<>", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x11: // number
			// Fourteen-byte number operand; see getNumber.
			writeCode(getNumber(14), spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.DELIMITER;
			break;
		case 0x12: // string
			writeCode(getString(NullDelimiter), spaceAfterMode, SpaceMode.DELIMITER);
			spaceAfterMode = SpaceMode.DELIMITER;
			break;
		case 0x13: // plus
			writeCode("+", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x14: // )
			writeCode(")", spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.NEVER;
			break;
		case 0x15: // ;
			writeCode(";", spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.NEVER;
			// A semicolon ends the output line.
			lineFeed();
			break;
		case 0x16: // string with "
			// Quotes inside the text are doubled by getString, so the literal stays closed only at
			// its ends.
			writeCode("\"" + getString('\"') + "\"", spaceAfterMode, SpaceMode.DELIMITER);
			spaceAfterMode = SpaceMode.DELIMITER;
			break;
		case 0x18: // And
			writeCode("And", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			lineFeed();
			break;
		case 0x19: // Else
			// Written one level out from the branch body, then the body indents again.
			indentMode = IndentMode.LESS_MORE;
			writeCode("Else", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			// Puts an immediately following semicolon on this line and skips its opcode, so the
			// semicolon handler does not run and flush an extra empty line.
			if (isSemiColonNext()) {
				// semiColon is already in Else
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			lineFeed();
			break;
		case 0x1A: // End If
			// This case does not flush; the LESS change takes effect at the flush caused by the
			// following semicolon.
			indentMode = IndentMode.LESS;
			writeCode("End-If", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.NEVER;
			break;
		case 0x1B: // Error
			writeCode("Error", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x1C: // If
			// The deeper indent starts after the line that Then flushes.
			indentMode = IndentMode.MORE;
			writeCode("If", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x1D: // Not
			writeCode("Not", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x1E: // Or
			writeCode("Or", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			lineFeed();
			break;
		case 0x1F: // Then
			writeCode("Then", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			if (isSemiColonNext()) {
				// semiColon is already in Then
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			lineFeed();
			break;
		case 0x20: // Warning
			writeCode("Warning", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x21: // &obj
			// The operand takes two bytes, but only the first is read, so indexes range from 0 to
			// 255.
			++byteCodeIndex;
			referenceIndex = getInt(byteCodes[byteCodeIndex]);
			++byteCodeIndex;

			writeCode(getObjectReference(referenceIndex), spaceAfterMode, SpaceMode.DELIMITER);
			spaceAfterMode = SpaceMode.DELIMITER;
			break;
		case 0x23: // |
			writeCode("|", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x24: // comment 2(size)
			// Comment whose length is read from two bytes; see getComment.
			writeCode(getComment(), spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.NEVER;
			lineFeed();
			break;
		case 0x25: // While
			indentMode = IndentMode.MORE;
			writeCode("While", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x26: // End-While
			indentMode = IndentMode.LESS;
			writeCode("End-While", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			if (isSemiColonNext()) {
				// semiColon is already in End-while
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			lineFeed();
			break;
		case 0x27: // Repeat
			indentMode = IndentMode.MORE;
			writeCode("Repeat", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			lineFeed();
			break;
		case 0x28: // Until
			indentMode = IndentMode.LESS;
			writeCode("Until", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x29: // For
			indentMode = IndentMode.MORE;
			writeCode("For", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x2A: // To
			writeCode("To", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x2B: // Step
			writeCode("Step", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x2C: // end-For
			indentMode = IndentMode.LESS;
			writeCode("End-For", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			if (isSemiColonNext()) {
				// semiColon is already in end-for
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			lineFeed();
			break;
		case 0x2D: // existing line return
			lineFeed();
			break;
		case 0x2E: // Break
			writeCode("Break", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			if (isSemiColonNext()) {
				// semiColon is already in Break
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			lineFeed();
			break;
		case 0x2F: // True
			writeCode("True", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			if (isSemiColonNext()) {
				// semiColon is already in True
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			lineFeed();
			break;
		case 0x30: // False
			writeCode("False", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			if (isSemiColonNext()) {
				// semiColon is already in False
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			lineFeed();
			break;
		case 0x31: // Declare
			writeCode("Declare", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			stateDeclare = true;
			break;
		case 0x32: // Function
			// A declared function has no body, so only a Function not preceded by Declare indents
			// what follows.
			if (stateDeclare == false) {
				indentMode = IndentMode.MORE;
			}
			writeCode("Function", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			stateDeclare = false;
			break;
		case 0x33: // Library
			writeCode("Library", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x35: // As
			writeCode("As", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x36: // Value
			writeCode("Value", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x37: // End-Function
			indentMode = IndentMode.LESS;
			writeCode("End-Function", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x38: // Return
			writeCode("Return", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x39: // Returns
			writeCode("Returns", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x3A: // PeopleCode
			writeCode("PeopleCode", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x3B: // Ref
			writeCode("Ref", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x3C: // Evaluate
			indentMode = IndentMode.MORE;
			writeCode("Evaluate", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			stateEvaluate = true;
			break;
		case 0x3D: // When
			// The Evaluate expression has no semicolon, so the first When flushes it. For example,
			// with Evaluate at column 0 the body goes to 3, and LESS_MORE writes each When at 0
			// and its body at 3.
			if (stateEvaluate) {
				lineFeed();
				stateEvaluate = false;
			}
			indentMode = IndentMode.LESS_MORE;
			writeCode("When", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x3E: // When Other
			indentMode = IndentMode.LESS_MORE;
			writeCode("When-Other", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x3F: // End-Evaluate
			indentMode = IndentMode.LESS;
			writeCode("End-Evaluate", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			if (isSemiColonNext()) {
				// semiColon is already in end-evaluate
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			lineFeed();
			break;
		case 0x40: // random string with .
			writeCode(getString(NullDelimiter), spaceAfterMode, SpaceMode.DELIMITER);
			spaceAfterMode = SpaceMode.DELIMITER;
			break;
		case 0x43: // Exit
			writeCode("Exit", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x44: // Local
			writeCode("Local", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x45: // Global
			writeCode("Global", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x46: // **
			writeCode("**", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x47: // @
			writeCode("@", spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.NEVER;
			break;
		case 0x49: // set
			writeCode("set", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x4A: // &bool
			++byteCodeIndex;
			referenceIndex = getInt(byteCodes[byteCodeIndex]);
			++byteCodeIndex;

			writeCode(getObjectReference(referenceIndex), spaceAfterMode, SpaceMode.DELIMITER);
			spaceAfterMode = SpaceMode.DELIMITER;
			break;
		case 0x4B: // Null
			writeCode("Null", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x4C: // [
			writeCode("[", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.NEVER;
			break;
		case 0x4D: // ]
			writeCode("]", spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x4E: // comment with ! 1 size
			writeCode(getComment(), spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.NEVER;
			lineFeed();
			break;
		case 0x4F: // multiple line return
			// force line return, same as existing line return
			lineFeed();
			break;
		case 0x50: // number $
			// Eighteen-byte number operand.
			writeCode(getNumber(18), spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.DELIMITER;
			break;
		case 0x51: // PanelGroup
			writeCode("PanelGroup", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x54: // Component
			writeCode("Component", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x55: // comment with - 1 size
			writeCode(getComment(), spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.NEVER;
			lineFeed();
			break;
		case 0x56: // Constant
			writeCode("Constant", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x57: // :
			writeCode(":", spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.NEVER;
			break;
		case 0x58: // import
			writeCode("import", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x59: // import Handle*
			writeCode("*", spaceAfterMode, SpaceMode.NEVER);
			spaceAfterMode = SpaceMode.NEVER;
			break;
		case 0x5A: // class
			// Indents the members and marks the class header so the name case can decide where
			// that line ends.
			indentMode = IndentMode.MORE;
			writeCode("class", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			stateClass = true;
			stateInClass = true;
			break;
		case 0x5B: // end-class
			indentMode = IndentMode.LESS;
			// With no semicolon next, the pending line is flushed so end-class starts a new line;
			// that flush also applies the LESS change set just above.
			if (!isSemiColonNext()) {
				lineFeed();
			}
			writeCode("end-class", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			if (isSemiColonNext()) {
				// semiColon is already in end-class
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			stateInClass = false;
			break;
		case 0x5C: // extends
			writeCode("extends", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.DELIMITER;
			break;
		case 0x5D: // out
			writeCode("out", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.DELIMITER;
			break;
		case 0x5E: // property
			writeCode("property", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x5F: // get
			writeCode("get", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x60: // readonly
			writeCode("readonly", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.NEVER;
			break;
		case 0x61: // private inside class
			// Inside a class, the private line sits one level out from the members around it.
			if (stateInClass) {
				indentMode = IndentMode.LESS_MORE;
			}
			writeCode("private", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			if (isSemiColonNext()) {
				// semiColon is already in private
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			lineFeed();
			break;
		case 0x62: // instance
			writeCode("instance", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x63: // method
			// The first method after an extends or implements header ends that header line.
			if (stateClassExtends || stateImplements) {
				lineFeed();
				stateClass = false;
				stateClassExtends = false;
				stateImplements = false;
			}
			// Only a method outside a class declaration opens an indented body; inside the class
			// it is a signature line.
			if (stateInClass == false) {
				indentMode = IndentMode.MORE;
			}
			writeCode("method", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x64: // end-method
			indentMode = IndentMode.LESS;
			writeCode("end-method", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			if (isSemiColonNext()) {
				// semiColon is already in end-method
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			break;
		case 0x65: // try
			writeCode("try", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			lineFeed();
			break;
		case 0x66: // catch
			writeCode("catch", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x67: // end-try
			writeCode("end-try", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x69: // create
			writeCode("create", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x6A: // end-get
			writeCode("end-get", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			if (isSemiColonNext()) {
				// semiColon is already in end-get
				writeCode(";", SpaceMode.NEVER, SpaceMode.NEVER);
				++byteCodeIndex;
			}
			break;
		case 0x6B: // end-set
			writeCode("end-set", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x6D: // comment with /**/ 1 size
			// The comment text is read as an inline string and wrapped in /+ and +/.
			writeCode("/+ " + getString(NullDelimiter) + " +/", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.NEVER;
			lineFeed();
			break;
		case 0x6E: // Continue
			writeCode("Continue", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		case 0x72: // implements
			// Switching from stateClass to stateImplements keeps the header on the same line until
			// the first method.
			if (stateClass) {
				stateImplements = true;
				stateClass = false;
			}
			writeCode("implements", spaceAfterMode, SpaceMode.ALWAYS);
			spaceAfterMode = SpaceMode.ALWAYS;
			break;
		}
	}

	/**
	 * Valid only while the cursor is on the current opcode's last byte, so that index + 1 is the
	 * next opcode.
	 */
	private boolean isSemiColonNext() {
		return (byteCodes[byteCodeIndex + 1] == 0x15);
	}

	/**
	 * Reads one character from the first byte of each two-byte unit and stops at a zero byte. For
	 * example, 'a',0,'b',0,0,0 gives "ab". It leaves the cursor on the terminator's second byte.
	 * Any character equal to stopChar is written twice.
	 */
	private String getString(char stopChar) {
		++byteCodeIndex;
		char c;
		itemBuilder.setLength(0);
		while (byteCodeIndex < byteCodesNb && byteCodes[byteCodeIndex] != 0) {
			c = (char) byteCodes[byteCodeIndex];
			if (c == stopChar && stopChar != NullDelimiter) {
				itemBuilder.append(c);
			}
			itemBuilder.append(c);
			++byteCodeIndex;
			++byteCodeIndex;
		}
		++byteCodeIndex;

		return itemBuilder.toString();
	}

	/**
	 * The length is stored little-endian in the two bytes after the opcode; for example, 0x10 then
	 * 0x01 gives 16 + 256 = 272. Zero bytes inside the text are dropped, reading stops at the end
	 * of the array, and the cursor ends on the last byte read.
	 */
	private String getComment() {
		++byteCodeIndex;
		int nb = getInt(byteCodes[byteCodeIndex]);
		++byteCodeIndex;
		nb += getInt(byteCodes[byteCodeIndex]) * 256;

		itemBuilder.setLength(0);
		if (byteCodeIndex < byteCodesNb) {
			for (int u = 0; u < nb; u++) {
				// Stop when the end of the byte codes is reached
				++byteCodeIndex;
				if (byteCodeIndex == byteCodesNb) {
					break;
				}

				byte b = byteCodes[byteCodeIndex];
				if (b != 0) {
					itemBuilder.append((char) b);
				}
			}
		}
		return itemBuilder.toString();
	}

	/**
	 * Skips the opcode and one byte, reads a scale byte, then reads nbBytes - 3 bytes as a
	 * little-endian magnitude. If the scale is zero and no byte from the fourth on is set, it
	 * returns an integer string; otherwise it returns magnitude × 10^-scale as a double, so a
	 * scale of 2 with bytes 0x39,0x30 (12345) gives about 123.45. The cursor ends one past the
	 * magnitude, so the main loop's increment also skips the byte after it.
	 */
	private String getNumber(int nbBytes) {
		++byteCodeIndex;
		++byteCodeIndex;
		int s = getInt(byteCodes[byteCodeIndex]);
		++byteCodeIndex;

		nbBytes -= 3;
		double d = 0;
		boolean intOnly = true;
		for (int u = 0; byteCodeIndex < byteCodesNb && u < nbBytes; u++) {
			d += (getInt(byteCodes[byteCodeIndex]) * Math.pow(256, u));
			if (u > 2 && byteCodes[byteCodeIndex] != 0) {
				intOnly = false;
			}
			++byteCodeIndex;
		}
		if (s == 0 && intOnly) {
			return String.valueOf((int) d);
		}
		return String.valueOf(d * Math.pow(10, -1 * s));
	}

	/**
	 * Maps a signed byte onto 0 to 255; for example, -1 becomes 255.
	 */
	private static int getInt(byte c) {
		return (c + 256) % 256;
	}

	/**
	 * An empty token changes nothing. At the start of a line no space is added, because lineFeed
	 * supplies the indentation. Otherwise the previous mode adds a space first, and the token's
	 * own mode may add one more unless the last character is already a space. For example, after
	 * "&x", writing "=" with DELIMITER then ALWAYS gives "&x =", while "(" gives "&x(" because it
	 * is a delimiter.
	 */
	private void writeCode(String str, SpaceMode fromSpaceMode, SpaceMode toSpaceMode) {
		int len = codeLineBuilder.length();
		if (str.length() == 0) {
			return;
		}
		if (len > 0) {
			char lastChar = codeLineBuilder.charAt(len - 1);

			if (fromSpaceMode == SpaceMode.ALWAYS && lastChar != ' ') {
				codeLineBuilder.append(' ');
				lastChar = ' ';
			}
			else if (fromSpaceMode == SpaceMode.DELIMITER && DELIMITER.indexOf(lastChar) == -1 && DELIMITER.indexOf(str.substring(0, 1)) == -1) {
				codeLineBuilder.append(' ');
				lastChar = ' ';
			}

			if (toSpaceMode == SpaceMode.ALWAYS && lastChar != ' ') {
				codeLineBuilder.append(' ');
			}
			else if (toSpaceMode == SpaceMode.DELIMITER && DELIMITER.indexOf(lastChar) == -1) {
				codeLineBuilder.append(' ');
			}
		}
		codeLineBuilder.append(str);
	}

	private void lineFeed() {
		// Outdenting happens only when at least one level is left, so unbalanced closers never
		// push the indentation below zero.
		if (indentMode == IndentMode.LESS && indentSize >= INDENT_SIZE) {
			indentSize -= INDENT_SIZE;
		}
		if (indentMode == IndentMode.LESS_MORE && indentSize >= INDENT_SIZE) {
			indentSize -= INDENT_SIZE;
		}
		if (indentMode == IndentMode.MORE_LESS && indentSize >= INDENT_SIZE) {
			indentSize += INDENT_SIZE;
		}
		if (indentMode == IndentMode.NONE) {
			indentSize = 0;
		}

		// Lines are joined with newlines; the first line gets no leading newline.
		if (codeBuilder.length() > 0) {
			codeBuilder.append("\n");
		}
		for (int u = 0; u < indentSize; u++) {
			codeBuilder.append(" ");
		}
		codeBuilder.append(codeLineBuilder);

		// Indenting is applied after the line is written, so it affects only the lines that
		// follow.
		if (indentMode == IndentMode.MORE) {
			indentSize += INDENT_SIZE;
		}
		if (indentMode == IndentMode.LESS_MORE) {
			indentSize += INDENT_SIZE;
		}
		if (indentMode == IndentMode.MORE_LESS) {
			indentSize -= INDENT_SIZE;
		}

		codeLineBuilder.setLength(0);
		// Returns to KEEP so each keyword's indentation change is applied by exactly one flush.
		indentMode = IndentMode.KEEP;
	}
}
