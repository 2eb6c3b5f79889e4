/*
 * Splits EPLI code into colored tokens for the editor. Whitespace is tried first, then numbers,
 * then words. Words are matched by one static EPLIWordRule that holds keywords, pre-processor
 * words and procedure tags. initRules reads the highlighting preference, and when it is off every
 * token gets the default color. The word rule is built once and shared by all scanners, and
 * resetRules clears it so the next initRules rebuilds it.
 */
package com.welbenex.epli.parser;

import com.welbenex.epli.editor.EPLITextTools;
import com.welbenex.epli.editor.IColorManager;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

public class EPLICodeScanner extends BufferedRuleBasedScanner {
	static String EPLI_KEYWORDS = "EPLI.keywords_verbs";
		
	/**
	 * Shared by all scanner instances; once built, it keeps the tokens and keyword list from the
	 * initRules call that created it.
	 */
	static EPLIWordRule wordRule = null;
	
	/**
	 * Call this before constructing or reinitializing a scanner when colors or keywords change;
	 * otherwise initRules reuses the old rule.
	 */
	public void resetRules()
	{
		wordRule = null;
	}	

	public EPLICodeScanner(IColorManager manager) 
	{
		initRules(manager);
	}
	
	/**
	 * A word must start with an ASCII letter or an added start character, and may go on with
	 * letters, digits, underscore or added part characters; for example "end_1" is one word, while
	 * "1end" cannot start one.
	 */
	public class EPLIWordDetector implements IWordDetector {
		
		private String addedWordStarts = "";
		private String addedWordParts  = "";
		
		public void addWordPart(char wordPart) {
			addedWordParts += "" + wordPart;
		}

		public void addWordStart(char wordStart) {
			addedWordStarts += "" + wordStart;
		}
		
		public boolean isWordPart(char c) {
			boolean retval;

			retval = (c >= 'a' && c <= 'z') ||
			          (c >= 'A' && c <= 'Z') ||
			          (c >= '0' && c <= '9') ||
			          (c == '_');
			if (!retval)
			{
				// Added characters are checked only after the built-in ranges fail; with nothing
				// added the string is empty and indexOf returns -1.
				retval = (addedWordParts.indexOf(c) >= 0);
			}
			return retval;
		}

		public boolean isWordStart(char c) {
			boolean retval;

			retval = (c >= 'a' && c <= 'z') ||
			          (c >= 'A' && c <= 'Z');
			if (!retval)
			{
				retval = (addedWordStarts.indexOf(c) >= 0);
			}
			return retval;
		}
	}

	public void initRules(IColorManager manager)
	{
		IToken token;
		List<IRule> rules = new ArrayList<IRule>();
		IPreferenceStore prefStore;
		
		// Token to point to the default case
		// so that we can distinguish between
		// "end procedure"
		// "end;"
		// "end foo                         (a one word default)
		// "end internal procedure"         (a two word default)
		// "end foo bar                     (a three word default)
		
		// Add rule for white spaces
		rules.add( new WhitespaceRule( new EPLIWhitespaceDetector() ) );
		
		// Try to get the preference store to determine if highliting is on
		try
		{
			// Any exception here leaves prefStore null, and highlighting then stays on by default.
			prefStore = EPLIPlugin.getDefault().getPreferenceStore();
		}
		catch (Exception e)
		{
			prefStore = null;	
		}
	
		boolean highlightingEnabled;
		
		highlightingEnabled = true;
		
		if (prefStore != null)
		{
			highlightingEnabled = prefStore.getBoolean("EPLIEditorPreferencePage.highlighting_enabled");
		}
		
		// Add rule for numerics (ex. integers)
		token = new Token( new TextAttribute(
						  manager.getColor( 
								highlightingEnabled ? IEPLIColorConstants.EPLI_NUMERICS :
											          IEPLIColorConstants.EPLI_DEFAULT )));
		// Numbers are tried before words, so a run that starts with a digit becomes a number
		// token.
		rules.add(new NumberRule(token));
		
		// definitions
		IToken t_identifier;
		IToken t_keyword;
		IToken t_compiler;
		IToken t_procTag;
		
		t_identifier = new Token( new TextAttribute(
								 manager.getColor(IEPLIColorConstants.EPLI_DEFAULT )));
		
		t_compiler   = new Token( new TextAttribute(
								 manager.getColor(   
										highlightingEnabled ? IEPLIColorConstants.EPLI_COMPILER_OPTIONS :
													          IEPLIColorConstants.EPLI_DEFAULT )));

		t_procTag    = new Token( new TextAttribute(
									 manager.getColor(   
											highlightingEnabled ? IEPLIColorConstants.EPLI_PROC_TAGS :
														          IEPLIColorConstants.EPLI_DEFAULT )));
		
		// When the shared rule already exists, it does not use the tokens created above, so a
		// highlighting change shows only after resetRules.
		if (wordRule == null)
		{
			wordRule = new EPLIWordRule(new EPLIWordDetector(), t_identifier, t_compiler, t_procTag);
		
			t_keyword = new Token( new TextAttribute(
							 manager.getColor( 
									highlightingEnabled ? IEPLIColorConstants.EPLI_KEYWORDS :
												          IEPLIColorConstants.EPLI_DEFAULT )));
					
			String[] keywords = EPLITextTools.getStringArrayFromResource(EPLIPlugin.getResourceString(EPLI_KEYWORDS), true, true);		
		
			for( int i=0; i<keywords.length; i++ )
			{
				// Matching against these keywords ignores case, because EPLIWordRule passes true
				// for ignore case to WordRule.
				wordRule.addWord(keywords[i], t_keyword );
			}
		}
		rules.add(wordRule);

		IRule[] result = new IRule[rules.size()];
		rules.toArray(result);
		setRules(result);
	}
	public class EPLIWhitespaceDetector implements IWhitespaceDetector {

		public boolean isWhitespace(char c) {
			return Character.isWhitespace(c);
		}
		
	}
}
