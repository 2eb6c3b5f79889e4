package com.welbenex.epli.parser;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

/**
 * A specific word rule for EPLI.
 * <p>
 * This rule evaluates a buffer of characters to ascertain if the buffer 
 * contains a pre-defined token or anything else. </p>
 * <p>
 * This implementation will return a pre-processor token if a word starts with a percentage
 * character ("%").
 */
public class EPLIWordRule extends WordRule {

	private IToken _preProcToken;
	private IToken _procToken;
	private StringBuffer fBuffer = new StringBuffer();

	/**
	 * Creates a rule with the ability match the different kinds of EPLI words: pre-processor, Procedure
	 * tags and "everything else"
	 * 
	 * @param detector the word detector to be used by this rule, may not be <code>null</code>
	 * @param defaultToken the default token to be returned on success
	 *                     if nothing else is specified, may not be <code>null</code>
	 * @param preProcToken the token returned for pre-processor words
	 * @param procToken the token returned for procedure tags
	 */
	public EPLIWordRule(IWordDetector detector, IToken defaultToken, 
			IToken preProcToken, IToken procToken) {
		
		super( detector, defaultToken, true /* ignore case */ );
		_preProcToken = preProcToken;
		_procToken    = procToken;		
	}
	
	
	/**
	 * Returns the procedure tag token if the word is considered a procedure tag,
	 * otherwise the token associated with the successful match or the default token.
	 * <p>
	 * Procedure tags are any sequence of 2 words matching the 
	 * pattern W':' [proc | procedure], or words following "end" up to a ';'
	 * 
	 * @return the matching token
	 */	
	public IToken evaluate(ICharacterScanner scanner) {
		
		int c;
		
		c = scanner.read();
		
		// After a percent sign any following spaces and one word are consumed; the pre-processor
		// token is returned even when no word follows.
		if ((char) c == '%')
		{
			// we could have one or more spaces
			int d = scanner.read(); 
			
			if ((char) d == ' ')
			{
				// Skip spaces
				do
				{
					d = scanner.read();
				} while (d != ICharacterScanner.EOF && (char) d == ' ');
			}
	
			if (d != ICharacterScanner.EOF  &&
			    fDetector.isWordStart((char) d))
			{
				if (fColumn == -1 ||
				    fColumn == (scanner.getColumn() - 1))
				{
					fBuffer.setLength(0);
					do
					{
						fBuffer.append((char) d);
						d = scanner.read();
					} while (d != ICharacterScanner.EOF &&
						     fDetector.isWordPart((char) d));
					// The loop read one character past the word, so it is put back.
					scanner.unread();
					return _preProcToken;
				}
			}			
			return _preProcToken;			
		}
			
		
		if (c != ICharacterScanner.EOF && 
			fDetector.isWordStart((char) c))
		{
			if (fColumn == -1 || 
				fColumn == (scanner.getColumn() - 1))
			{
				fBuffer.setLength(0);
				do
				{	
					fBuffer.append((char) c);
					c = scanner.read();
				} while (c != ICharacterScanner.EOF && 
						fDetector.isWordPart((char) c));
				
				scanner.unread();
					
				// Lower-casing matches the keyword table built with case ignored.
				String key = fBuffer.toString().toLowerCase();
				
				IToken token = fWords.get(key);
								
				// Special case to catch /end [procedure tag[;]]
				if (token != null && key.equals("end"))
				{
					if (c != ICharacterScanner.EOF) {
						fBuffer.setLength(0);
                        int e;

						boolean hasWords;
						hasWords = false;
						do
						{
							e = scanner.read();
							
							// Remember if we saw a word part before a semicolon was encountered 
							fBuffer.append((char) e);
							if (!hasWords && fDetector.isWordPart((char) e))
							{
								hasWords = true;
							}
						} while (e != ICharacterScanner.EOF && e != ';');
						
						if (hasWords)
						{
							// What ever was found was procTag, or if not found will be default
							return _procToken;
						}
						
						// Put back what we put in
						unreadBuffer(scanner); 
					}
				}
				else if (c != ICharacterScanner.EOF) {
					
					// looking for ([':'] ProcTag1)
					fBuffer.setLength(0);
                    int e;
					boolean colon;
					colon = false;
					do
					{
						e = scanner.read();
						fBuffer.append((char) e);
						if ((char) e == ':')
						{
							colon = true;
						}
					} while (e == ' ');
										
					if (colon)
					{						
						e = scanner.read();
						fBuffer.append((char) e);
						if (e == ' ')
						{
							do
							{
								e = scanner.read();
								fBuffer.append((char) e);							
							} while (e == ' ');
						}
						
						if (e != ICharacterScanner.EOF   &&
							fDetector.isWordStart((char) e))
						{
							StringBuffer proc = new StringBuffer(); 

							do
							{
								proc.append((char) e);
								e = scanner.read();
								fBuffer.append((char) e);
							} while (e != ICharacterScanner.EOF && 
									fDetector.isWordPart((char) e));
							
							if (proc.toString().toLowerCase().equals("proc") ||
								proc.toString().toLowerCase().equals("procedure"))
							{
								unreadBuffer(scanner);
								return _procToken;
							}
						}
					}
					// Every look-ahead character is put back, so a plain word consumes only
					// itself.
					unreadBuffer(scanner);
				}
				
				if (token != null) {
					return token;
				}
				else if (fDefaultToken.isUndefined()) {
					// With an undefined default token the word is given back as unmatched.
					unreadBuffer(scanner);
				}
							
				return fDefaultToken;
			}
		}
				
		// Undoes the single read so a failed match leaves the scanner where it started.
		scanner.unread();
		return Token.UNDEFINED;		       

	}

	
    /**
     * Returns the characters in the buffer to the scanner.
     *
     * @param scanner the scanner to be used
     */
	protected void unreadBuffer(ICharacterScanner scanner) {
		for (int i= fBuffer.length() - 1; i >= 0; i--)
			scanner.unread();		
	}
}
