package com.welbenex.epli.elements;

/**
 * Creates the problems of a compilation.
 */
public interface IProblemFactory {

	/**
	 * DefaultProblemFactory passes -1 positions when only the line is known.
	 */
	IProblem createProblem(String fileName, int id, String message, int severity,
			int startPosition, int endPosition, int lineNumber);
}
