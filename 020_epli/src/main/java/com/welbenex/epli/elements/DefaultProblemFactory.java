package com.welbenex.epli.elements;

/**
 * Turns the compiler's problem lines (the '!' lines of its -eclipse result file, without the '!')
 * into problems. A line reads
 * <pre>&lt;file&gt; &lt;line&gt;: (Col &lt;column&gt;) &lt;message number&gt;&lt;severity letter&gt; &lt;text&gt;</pre>
 * for example {@code /p/a.pli 12: (Col 5) 0212E Undeclared name X}; the severity letter is
 * I (information), W (warning), E (error) or S (severe), and a file name of "-" means the
 * problem has no source file of its own (the compilation itself, as in a licence refusal) and
 * goes on the compiled file.
 */
public class DefaultProblemFactory implements IProblemFactory {

	public IProblem createProblem(String tagText) {
		if (tagText == null)
			return null;
		// The ": (Col " marker separates file and line from the rest; a line without it is not a
		// problem and gives null.
		int head = tagText.indexOf(": (Col ");
		if (head < 0)
			return null;
		String prefix = tagText.substring(0, head);
		// 7 is the length of ": (Col ".
		String suffix = tagText.substring(head + 7);
		// The line number is the last word before the marker, so a file name containing spaces
		// stays whole.
		int lastSpace = prefix.lastIndexOf(' ');
		if (lastSpace < 0)
			return null;
		String fileName = prefix.substring(0, lastSpace).trim();
		if (fileName.length() == 0 || fileName.equals("-"))
			fileName = null;
		int line = 0;
		try {
			// A line number that is not numeric leaves 0.
			line = Integer.parseInt(prefix.substring(lastSpace + 1));
		} catch (NumberFormatException e) {
		}
		int paren = suffix.indexOf(')');
		if (paren < 0)
			return null;
		// The column number is read past and not kept; parsing resumes after its ')'.
		String rest = suffix.substring(paren + 1).trim();
		int i = 0;
		while (i < rest.length() && Character.isDigit(rest.charAt(i)))
			i++;
		int id = 0;
		try {
			// Leading digits form the message number; if there are none, id stays 0.
			id = Integer.parseInt(rest.substring(0, i));
		} catch (NumberFormatException e) {
		}
		// A missing or unknown severity letter counts as an error: "0212E" gives id 212 and
		// severity 2.
		int severity = 2;
		if (i < rest.length()) {
			switch (Character.toUpperCase(rest.charAt(i))) {
				case 'I' :
					severity = 0;
					break;
				case 'W' :
					severity = 1;
					break;
				case 'S' :
					severity = 3;
					break;
				default :
					severity = 2;
			}
		}
		// The text starts after the severity letter: "0212E Undeclared name X" gives i = 4 and the
		// text "Undeclared name X".
		String text = i + 1 < rest.length() ? rest.substring(i + 1).trim() : "";
		return new DefaultProblem(fileName, id, text, severity, -1, -1, line);
	}

	public IProblem createProblem(String fileName, int id, String message, int severity,
			int startPosition, int endPosition, int lineNumber) {
		return new DefaultProblem(fileName, id, message, severity, startPosition, endPosition, lineNumber);
	}

	/**
	 * One problem per line; a line that is not a problem gives a null entry.
	 */
	public IProblem[] createProblemArray(String[] tagText) {
		if (tagText == null)
			return null;
		IProblem[] output = new IProblem[tagText.length];
		for (int i = 0; i < output.length; i++)
			output[i] = createProblem(tagText[i]);
		return output;
	}
}
