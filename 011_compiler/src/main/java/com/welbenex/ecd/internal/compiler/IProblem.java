package com.welbenex.ecd.internal.compiler;

/**
 * A problem the COBOL compiler reports for a source line.
 * Severity: 0 information, 1 warning, 2 error, 3 severe error.
 */
public interface IProblem {

	String getOriginatingFileName();

	int getID();

	String getMessage();

	int getSeverity();

	int getSourceStart();

	int getSourceEnd();

	/**
	 * The line of the source the problem was reported for.
	 */
	int getSourceLineNumber();
}
