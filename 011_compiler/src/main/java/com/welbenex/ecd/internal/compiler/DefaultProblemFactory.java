package com.welbenex.ecd.internal.compiler;

/**
 * Default implementation of IProblemFactory.
 */
public class DefaultProblemFactory implements IProblemFactory {
	/**
	 * Parses a single compiler message line into a problem.
	 */
	public IProblem createProblem(String tagText) {
		if (tagText == null)
			return null;
		
		// Find index of ': (Col' to locate the problem prefix.
		int head = tagText.indexOf(": (Col");
		
		// If we don't have ': (Col' this is detritus from the compiler.
		if (head < 0)
			return null;
		
		// Break up the input string.
		String prefix = tagText.substring(0, head);
		// Skips the 7 characters of ": (Col "; the column text and its ')' are then searched for
		// in the suffix.
		String suffix = tagText.substring(head + 7);
		
		// Prefix ends with the line number after the last space.
		final int lastSpaceInPrefix = prefix.lastIndexOf(' ');
		if (lastSpaceInPrefix < 0)
			return null;
		String originatingFileName = prefix.substring(0, lastSpaceInPrefix);
		int lineNumber = 0;
		try {
			// A non-numeric line number is swallowed and leaves the line at 0.
			lineNumber = Integer.parseInt(prefix.substring(lastSpaceInPrefix + 1));
		}
		catch (Exception e) {
		}
		
		// Suffix holds the column, the problem id, the severity and the message text.
		int closeParen = suffix.indexOf(')');
		if (closeParen < 0 || suffix.length() < closeParen + 4 + 6) {
			return null;
		}
		// Skip past the ')' and the following characters up to the problem id.
		String rest = suffix.substring(closeParen + 4);
		int errId = 0;
		try {
			// A missing or non-numeric id leaves errId at 0, which then takes the normal path.
			errId = Integer.parseInt(rest.substring(0, 4));
		}
		catch (Exception e) {
		}
		String text;
		int severity;
		if (errId == 2675) {		// This problem id carries no originating file name.
			originatingFileName = "";
		}
		
		// The severity letter follows the four-digit id; the message starts after it.
		final int textStart = 6;
		// Index 4 is the character right after the four-digit id, so text is taken from index 6.
		switch (rest.charAt(textStart - 2)) {
			case 's': case 'S':
				severity = 3;
				break;
			
			case 'w': case 'W':
				severity = 1;
				break;
				
			case 'i': case 'I':
				severity = 0;
				break;
			
			default:
			// Any unrecognised severity letter falls through to the error severity 2.
			case 'e': case 'E':
				severity = 2;
				break;
		}
		text = rest.substring(textStart);
		
		if (errId == 2684) { // This problem id carries the start and end positions after the last colon.
			// The message runs from index 6 up to the last colon.
			final int lastColon = rest.lastIndexOf(':');
			final String messageText = rest.substring(textStart, lastColon);
			rest = rest.trim();
			// The trim runs after lastColon was found, so leading whitespace in rest would shift
			// this offset.
			String[] positions = rest.substring(lastColon + 1).split(",");		// Start and end positions separated by a comma.
			// A missing or non-numeric position here throws, unlike the swallowed parse failures
			// above.
			final int startPos = Integer.parseInt(positions[0]);
			final int endPos = Integer.parseInt(positions[1]);
			return new DefaultProblem(originatingFileName, errId, messageText, severity, startPos, endPos, lineNumber);
		}
		else				// Else we have a normal error with no indication of where the results were.
			return new DefaultProblem(originatingFileName, errId, text, severity, -1 /*start unknown*/, -1 /*end unknown*/, lineNumber);
	}
	
	/**
	 * @see IProblemFactory#createProblem(java.lang.String, int, java.lang.String, int, int, int, int)
	 */
	public IProblem createProblem(String fileName, int id, String message, int severity, 
				int theStartPosition, int theEndPosition, int lineNumber) {
		return new DefaultProblem(fileName, id, message, severity, theStartPosition, theEndPosition, lineNumber);
	}
	
	/**
	 * Converts an array of Strings into an array of problems.
	 */
	public IProblem[] createProblemArray(String[] tagText) {
		if (tagText == null)
			return null;
		
		// Every slot is filled, but entries for unparseable lines are null.
		IProblem[] output = new IProblem[tagText.length];
		for (int i = 0; i < output.length; i++)
			output[i] = createProblem(tagText[i]);
		return output;
	}
}
