/*
 * A builtin-function call inside an expression: the symbol names the function, and the argument
 * expressions go in params, which callers fill through the live list that getParams returns.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

import com.welbenex.compiler.symtab.Symbol;

import java.util.ArrayList;
import java.util.List;

/**
 * A call of a builtin function inside an expression.
 */
public class NodeBuiltinCall extends NodeExpression {
	private Symbol symbol;
	private final List<NodeExpression> params = new ArrayList<>();

	private NodeBuiltinCall(Position start, Position stop, Token token, Symbol symbol) {
		super(start, stop, token);
		this.symbol = symbol;
	}

	public static NodeBuiltinCall create(Position start, Position stop, Token token, Symbol symbol) {
		return new NodeBuiltinCall(start, stop, token, symbol);
	}

	/**
	 * Without this override, NodeExpression.accept would pass the node typed as NodeExpression and
	 * so select that more general overload.
	 */
	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public List<NodeExpression> getParams() {
		return params;
	}
}
