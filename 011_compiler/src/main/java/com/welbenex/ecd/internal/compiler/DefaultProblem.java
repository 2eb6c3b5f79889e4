/*
 * Holds one compiler diagnostic as an immutable value: the constructor stores every field and each
 * getter returns it unchanged.
 */
package com.welbenex.ecd.internal.compiler;

/**
 * A problem made from one compiler output line.
 */
public class DefaultProblem implements IProblem {

	private final String fileName;
	private final int id;
	private final String message;
	private final int severity;
	private final int startPosition;
	private final int endPosition;
	private final int lineNumber;

	/**
	 * Arguments are stored exactly as given, with no null or range checks, so a consistent start
	 * and end pair is up to the caller.
	 */
	public DefaultProblem(String fileName, int id, String message, int severity, int startPosition,
			int endPosition, int lineNumber) {
		this.fileName = fileName;
		this.id = id;
		this.message = message;
		this.severity = severity;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.lineNumber = lineNumber;
	}

	public String getOriginatingFileName() {
		return fileName;
	}

	public int getID() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public int getSeverity() {
		return severity;
	}

	public int getSourceStart() {
		return startPosition;
	}

	public int getSourceEnd() {
		return endPosition;
	}

	public int getSourceLineNumber() {
		return lineNumber;
	}
}
