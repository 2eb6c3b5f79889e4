package com.welbenex.ecd.internal.compiler;

/**
 * Makes problems from the compiler's output lines.
 */
public interface IProblemFactory {

	/**
	 * Makes a problem from one output line of the compiler.
	 */
	IProblem createProblem(String tagText);

	IProblem createProblem(String fileName, int id, String message, int severity, int startPosition,
			int endPosition, int lineNumber);

	/**
	 * One problem for each output line given.
	 */
	IProblem[] createProblemArray(String[] tagText);
}
