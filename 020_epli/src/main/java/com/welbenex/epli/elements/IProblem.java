package com.welbenex.epli.elements;

/**
 * A problem reported by the PL/I compiler for one source file.
 * Severity: 0 = information, 1 = warning, 2 = error, 3 = severe error.
 */
public interface IProblem {

	String getMessage();

	int getSeverity();

	int getID();

	int getSourceStart();

	int getSourceEnd();

	int getSourceLineNumber();

	String getOriginatingFilename();

	/**
	 * In DefaultProblem true for severity 2 and 3, so severe errors count as errors.
	 */
	boolean isError();

	boolean isWarning();

	boolean isSevereError();
}
