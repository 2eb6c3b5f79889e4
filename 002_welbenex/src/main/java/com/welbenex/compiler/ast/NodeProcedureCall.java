/*
 * Holds one procedure call in the syntax tree: the symbol it names, its argument expressions in
 * the order addParam receives them, and a flag that tells a call inside an expression apart from a
 * CALL statement. Code generation reaches it through accept, which hands the node to the
 * generator's visit overload for this type.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

import com.welbenex.compiler.symtab.Symbol;

import java.util.ArrayList;
import java.util.List;

/**
 * A CALL statement, or a function reference inside an expression.
 */
public class NodeProcedureCall extends NodeExpression {
	private Symbol symbol;
	private final List<NodeExpression> params = new ArrayList<>();
	/**
	 * False until setInExpression is called, so a new node counts as a CALL statement.
	 */
	private boolean inExpression;

	private NodeProcedureCall(Position start, Position stop, Token token, Symbol symbol) {
		super(start, stop, token);
		this.symbol = symbol;
	}

	public static NodeProcedureCall create(Position start, Position stop, Token token, Symbol symbol) {
		return new NodeProcedureCall(start, stop, token, symbol);
	}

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

	public boolean isInExpression() {
		return inExpression;
	}

	public void setInExpression(boolean inExpression) {
		this.inExpression = inExpression;
	}

	public void addParam(NodeExpression param) {
		params.add(param);
	}
}
