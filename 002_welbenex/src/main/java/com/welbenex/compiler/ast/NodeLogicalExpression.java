/*
 * Joins two operand expressions with a logical operator; the operator is carried only by the token
 * given to create, and the operands come from NodeBinaryExpression's getLeft and getRight.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * AND or OR of two expressions.
 */
public class NodeLogicalExpression extends NodeBinaryExpression {
	private NodeLogicalExpression(Position start, Position stop, Token token, NodeExpression left, NodeExpression right) {
		super(start, stop, token, left, right);
	}

	public static NodeLogicalExpression create(Position start, Position stop, Token token, NodeExpression left, NodeExpression right) {
		return new NodeLogicalExpression(start, stop, token, left, right);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}
}
