package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.symtab.Symbol;

/**
 * A declaration of a data item or a structure.
 */
public abstract class NodeDataDeclaration extends Node {
	/**
	 * Final: the node keeps the symbol it was built with.
	 */
	private final Symbol symbol;

	protected NodeDataDeclaration(Position start, Position stop, Token token, Symbol symbol) {
		super(start, stop, token);
		this.symbol = symbol;
	}

	public Symbol getSymbol() {
		return symbol;
	}
}
