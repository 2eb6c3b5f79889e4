/*
 * Static helpers that find word spans in a document by scanning characters outward from an offset.
 * findWord and findCobolWord scan left and then right from the offset, each with its own set of
 * allowed characters. findNextCobolWord skips whitespace and scans forward only. Spans come back
 * as IRegion values.
 */
package com.welbenex.ecd.ui.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * Helper class to find COBOL words.
 */
public class CobolWordFinder {

	/**
	 * Finds a word below (under) a position.
	 * With include set, COBOL punctuation characters are part of the word too.
	 */
	public static IRegion findWord(IDocument document, int offset, boolean include) {
		
		// Here -2 means the left scan never finished, which happens when getChar throws for an
		// offset outside the document, and that case yields null.
		int start= -2;
		int end= -1;
		
		try {
			
			int pos= offset;
			char c;
			
			// The scan includes the character at offset and stops on the first separator or at -1,
			// so start names the excluded boundary.
			while (pos >= 0) {
				c= document.getChar(pos);
				if (!Character.isJavaIdentifierPart(c)) {
					if (include) {
		    	   	 	if (c!= '-' && c!='&' && c!='\'' && c!='(' && c!=')' && c!='#' && c!='|' && c!='*'  && c!=':'  && c!='"' )
		    	   	 		break;
					}
					else
		    	   	 if( c!= '-')
		    	   		 break;
				}
				--pos;
			}
			start= pos;
			
			pos= offset;
			int length= document.getLength();
			
			while (pos < length) {
				c= document.getChar(pos);
				if (!Character.isJavaIdentifierPart(c)) {
					if (include) {
		    	   	 	if (c!= '-' && c!='&' && c!='\'' && c!='(' && c!=')' && c!='#' && c!='|' && c!='*'  && c!=':'  && c!='"' )
		    	   	 		break;
					}
					else
		    	   	 if( c!= '-')
						break;
				}
				++pos;
			}
			end= pos;
			
		} catch (BadLocationException x) {
		}
		
		// For "AB-CD X" at offset 3 without include, start is -1 and end is 5, giving Region(0,
		// 5), which is "AB-CD". If the character at offset is itself a separator, the result is an
		// empty region at offset.
		if (start >= -1 && end > -1) {
			if (start == offset && end == offset)
				return new Region(offset, 0);
			else if (start == offset)
				return new Region(start, end - start);
			else
				return new Region(start + 1, end - start - 1);
		}
		
		return null;
	}
	/*
	 * Is this a Cobol Identifier.
	 */
	static boolean isCobolIdentifier(char toCheck) {
        // The dot counts as an identifier character, so "A.B" is read as one word.
        if (Character.isLetterOrDigit(toCheck) ||  toCheck== '_'  || toCheck == '.') {
            return true;
        }
        return false;
    }

	/*
	 * This is for Cobol Name under cursor
	 */ 
	public static IRegion findCobolWord(IDocument document, int offset) {
		
		int start= -2;
		int end= -1;
		
		try {
			
			int pos= offset;
			char c;
			
			while (pos >= 0) {
				c= document.getChar(pos);
				if (!isCobolIdentifier(c)) { // not ident char
					// On the left, a hyphen is kept only when the character before it is an
					// identifier character, '-' or ':', so a leading hyphen after a blank ends the
					// scan.
					if (c == '-') {
						// only include if preceded by a word char
						if (pos-1 < 0)
							break;
						char d = document.getChar(pos-1);
						if (!isCobolIdentifier(d) && d != '-' && d != ':')
							break;
					}
					else if (c != ':' && c != '\\' && c != '/')
						break;
				}
				--pos;
			}
			start= pos;
			
			pos= offset;
			int length= document.getLength();
			
			while (pos < length) {
				c= document.getChar(pos);
				if (!isCobolIdentifier(c)) { // not ident char					
					// On the right, the hyphen is kept unconditionally, so the two scans can
					// disagree. For " -X" at offset 1, start is 1 and end is 3, which gives
					// Region(1, 2), covering "-X".
					if (c == '-' || c == ':' || c == '\\' || c == '/')
						;
					else
						break;
				} 
				++pos;
			}
			end= pos;
			
		} catch (BadLocationException x) {
		}
		
		if (start >= -1 && end > -1) {
			if (start == offset && end == offset)
				return new Region(offset, 0);
			else if (start == offset)
				return new Region(start, end - start);
			else
				return new Region(start + 1, end - start - 1);
		}
		
		return null;
	}	
	
	
	/* 
	 * Find the next COBOL 'word' after offset ..
	 * ie words separated by spaces ...
	 */ 
	public static IRegion findNextCobolWord(IDocument document, int offset) 
	{
		
		int start= -2;
		int end= -1;
		
		try {
				
			int pos= offset;
			char c;
			c= document.getChar(pos);
			int length= document.getLength();
			
			do
			{
				// If the offset is out of range, or whitespace runs to the end of the document,
				// getChar throws and the method returns null.
				c= document.getChar(pos);					
				++pos;
			} while (Character.isWhitespace(c));
			
			// Want start after the next consecutive blanks
			start = pos-1;
			
			// The scan starts after the first non-blank character, so that character is always
			// included even when it is punctuation. For "  AB C" at offset 0 the result is
			// Region(2, 2), which is "AB".
			while (pos < length)
			{
				c= document.getChar(pos);
				
				if (isCobolIdentifier(c))
					++pos;
				else 
				{
					if (c == '-' || c == ':' || c == '\\' || c == '/')
						;
					else
						break;
					
					++pos;
				}
			}

			end= pos;
							
		} catch (BadLocationException x) {
			return null;
		}
		
		return (new Region(start, end - start));
	}
}
