/*
 * Holds one compiler problem as fixed fields set once in the constructor. The severity number
 * alone decides the error, warning and severe-error checks.
 */
package com.welbenex.epli.elements;

/**
 * A problem made from one compiler result line.
 */
public class DefaultProblem implements IProblem {

	private String fileName;
	private int id;
	private String message;
	private int severity;
	private int startPosition;
	private int endPosition;
	private int line;

	public DefaultProblem(String fileName, int id, String message, int severity,
			int startPosition, int endPosition, int line) {
		this.fileName = fileName;
		this.id = id;
		this.message = message;
		this.severity = severity;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.line = line;
	}

	public String getMessage() {
		return message;
	}

	public int getSeverity() {
		return severity;
	}

	public int getID() {
		return id;
	}

	public int getSourceStart() {
		return startPosition;
	}

	public int getSourceEnd() {
		return endPosition;
	}

	public int getSourceLineNumber() {
		return line;
	}

	public String getOriginatingFilename() {
		return fileName;
	}

	/**
	 * Severities 2 and 3 both count as errors, so a severe error is also an error; 0 counts as
	 * neither an error nor a warning.
	 */
	public boolean isError() {
		return severity >= 2;
	}

	public boolean isWarning() {
		return severity == 1;
	}

	public boolean isSevereError() {
		return severity >= 3;
	}

	/**
	 * For example, this gives "/p/a.pli 12: 212 Undeclared name X" when the number was read as
	 * 0212; a null file name prints as "null".
	 */
	public String toString() {
		return fileName + " " + line + ": " + id + " " + message;
	}
}
