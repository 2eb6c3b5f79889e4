/*
 * Represents a RETURN statement whose optional value stays null until setExpression is called.
 * hasExpression reports whether a value was given, so a generator can tell a bare RETURN from one
 * that returns something.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * RETURN [ (expression) ].
 */
public class NodeReturn extends Node {
	private NodeExpression expression;

	private NodeReturn(Position start, Position stop, Token token) {
		super(start, stop, token);
	}

	public static NodeReturn create(Position start, Position stop, Token token) {
		return new NodeReturn(start, stop, token);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public NodeExpression getExpression() {
		return expression;
	}

	public void setExpression(NodeExpression expression) {
		this.expression = expression;
	}

	public boolean hasExpression() {
		return expression != null;
	}
}
