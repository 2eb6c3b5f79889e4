/*
 * Checks which colour class the code scanner gives each kind of word in the default partition. The
 * colour manager hands out one colour per key and remembers it, so classOf can run a scanner over
 * a sample text, find the token that covers a word and map that token's foreground colour back to
 * the key the scanner asked for. The test compares that key with the colour constants for
 * procedure tags, keywords, plain names, numbers and %-words.
 */
package com.welbenex.epli.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.epli.editor.IColorManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

/**
 * Colouring of the default partition: keywords (the compiler's keyword list from the plug-in's
 * texts), numbers, %-words, procedure tags and plain names each get their colour class.
 */
class EPLICodeScannerTest {

	/** One distinct colour per colour class, so a token's colour names its class. */
	static class ClassColors implements IColorManager {
		/**
		 * Maps each key to its colour, so asking for a key again reuses the same colour; names is
		 * the reverse map that turns a token's colour back into its class.
		 */
		final Map<String, Color> colors = new HashMap<String, Color>();
		final Map<Color, String> names = new HashMap<Color, String>();

		public Color getColor(String key) {
			Color color = colors.get(key);
			if (color == null) {
				// The red value is the number of keys seen so far: the first key gets (0,0,0), the
				// second (1,0,0), and so on, so each key gets its own colour.
				color = new Color(colors.size(), 0, 0);
				colors.put(key, color);
				names.put(color, key);
			}
			return color;
		}

		public Color getColor(RGB rgb) {
			// RGB requests answer null, so only colours asked for by key can be mapped back to a
			// class.
			return null;
		}

		public void dispose() {
		}
	}

	private static String classOf(String text, String word) {
		ClassColors manager = new ClassColors();
		EPLICodeScanner scanner = new EPLICodeScanner(manager);
		scanner.resetRules();
		// The scan runs on this second scanner, which is built on the same manager whose names map
		// is read below.
		scanner = new EPLICodeScanner(manager);
		Document document = new Document(text);
		scanner.setRange(document, 0, document.getLength());
		// Only the first occurrence is tested, so "HELLO:" finds the label at offset 0 and "END
		// HELLO" finds the closing line.
		int at = text.indexOf(word);
		for (IToken token = scanner.nextToken(); !token.isEOF(); token = scanner.nextToken()) {
			// Picks the token with offset <= at < offset + length; the first such token answers,
			// even when it is longer than word.
			if (scanner.getTokenOffset() <= at && at < scanner.getTokenOffset() + scanner.getTokenLength()) {
				Object data = token.getData();
				// A token whose data is not a TextAttribute gives null rather than a class, which
				// then fails the assertEquals.
				return data instanceof TextAttribute ? manager.names.get(((TextAttribute) data).getForeground()) : null;
			}
		}
		// Reaching EOF with no token covering at also gives null, for example when word is absent
		// and at is -1.
		return null;
	}

	@Test
	void colourClassesOfTheDefaultPartition() {
		String text = "HELLO: PROCEDURE OPTIONS(MAIN);\n  dcl count fixed bin(31) init(42);\n  %INCLUDE names;\nEND HELLO;\n";
		assertEquals(IEPLIColorConstants.EPLI_PROC_TAGS, classOf(text, "HELLO:"));
		assertEquals(IEPLIColorConstants.EPLI_KEYWORDS, classOf(text, "PROCEDURE"));
		assertEquals(IEPLIColorConstants.EPLI_KEYWORDS, classOf(text, "dcl"));
		assertEquals(IEPLIColorConstants.EPLI_DEFAULT, classOf(text, "count"));
		assertEquals(IEPLIColorConstants.EPLI_NUMERICS, classOf(text, "42"));
		assertEquals(IEPLIColorConstants.EPLI_COMPILER_OPTIONS, classOf(text, "%INCLUDE"));
		assertEquals(IEPLIColorConstants.EPLI_PROC_TAGS, classOf(text, "END HELLO"));
	}
}
