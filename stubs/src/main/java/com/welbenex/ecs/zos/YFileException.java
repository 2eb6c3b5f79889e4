package com.welbenex.ecs.zos;

/** Stand-in (stubs/) for the exception of the mainframe record API that {@link YFile} stands in for. */
public class YFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public YFileException(String message) {
		super(message);
	}
}
