package com.welbenex.compiler;

/**
 * A source position: line and column of a token.
 */
public class Position {
	private final int line;
	private final int column;

	public Position(int line, int column) {
		this.line = line;
		this.column = column;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	@Override
	public String toString() {
		return line + ":" + column;
	}
}
