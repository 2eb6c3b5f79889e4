/*
 * Builds the COBOL colouring scanner. The constructor makes one token per colour key through the
 * colour manager and installs rules that are tried in order: quoted literals first, then words,
 * then numbers.
 */
package com.welbenex.ecd.internal.ui.text.cobol;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.ui.text.ICobolColorConstants;
import com.welbenex.ecd.ui.text.ICobolReservedWords;
import com.welbenex.ecd.ui.text.IColorManager;

/**
 * Colours COBOL code: reserved words (any case), string literals and numbers, with the colours
 * of the preference keys of {@link ICobolColorConstants}.
 */
public class CobolCodeScanner extends RuleBasedScanner implements ICobolColorConstants {

	public CobolCodeScanner(IColorManager manager, CobolSourceViewer viewer) {
		IToken keyword = new Token(new TextAttribute(manager.getColor(COBOL_KEYWORDS_CLASS_PREFIX + "0")));
		IToken string = new Token(new TextAttribute(manager.getColor(COBOL_STRING)));
		IToken number = new Token(new TextAttribute(manager.getColor(COBOL_NUMERICS)));
		IToken other = new Token(new TextAttribute(manager.getColor(COBOL_DEFAULT)));

		List<IRule> rules = new ArrayList<IRule>();
		// The literal rules come first so that words and digits inside quotes stay
		// string-coloured; each literal ends at the same quote character on that line.
		rules.add(new SingleLineRule("\"", "\"", string, '\0', true));
		rules.add(new SingleLineRule("'", "'", string, '\0', true));
		// A word starts with a letter and may hold digits, '-' and '_', so WORKING-STORAGE is one
		// word; case is ignored, and words not in the list get the default token.
		WordRule words = new WordRule(new IWordDetector() {
			public boolean isWordStart(char c) {
				return Character.isLetter(c);
			}

			public boolean isWordPart(char c) {
				return Character.isLetterOrDigit(c) || c == '-' || c == '_';
			}
		}, other, true);
		for (String w : ICobolReservedWords.CobolStandardWords)
			words.addWord(w, keyword);
		rules.add(words);
		// Since words must start with a letter, text starting with a digit falls through to this
		// rule.
		rules.add(new NumberRule(number));
		setRules(rules.toArray(new IRule[rules.size()]));
	}
}
