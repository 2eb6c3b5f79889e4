package com.welbenex.ecs.zos;

/** Stand-in (stubs/) for the exception of the mainframe record API that {@link ZFile} stands in for. */
public class ZFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public ZFileException(String message) {
		super(message);
	}
}
