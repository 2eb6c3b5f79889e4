/*
 * Holds a prefix operator applied to one operand; the operator arrives with the token passed to
 * create. The operand is fixed at creation and has no setter, and the generator handles the node
 * through accept.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * A prefix operator (PLUS, MINUS, NOT) and its operand.
 */
public class NodeUnaryExpression extends NodeExpression {
	private NodeExpression expression;

	private NodeUnaryExpression(Position start, Position stop, Token token, NodeExpression expression) {
		super(start, stop, token);
		this.expression = expression;
	}

	public static NodeUnaryExpression create(Position start, Position stop, Token token, NodeExpression expression) {
		return new NodeUnaryExpression(start, stop, token, expression);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public NodeExpression getExpression() {
		return expression;
	}
}
