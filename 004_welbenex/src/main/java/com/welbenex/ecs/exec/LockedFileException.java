package com.welbenex.ecs.exec;

/** Thrown when a file cannot be shared as asked because another open holds it. */
public class LockedFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public LockedFileException(String filename) {
		super("File locked: " + filename);
	}
}
