/*
 * A comparison of two operands, with no fields of its own; which comparison is meant is carried
 * only by the token given to create, so the generator has to read getToken to choose the operator.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * A comparison (EQ, NE, LT, LE, GT, GE).
 */
public class NodeComparisionExpression extends NodeBinaryExpression {
	private NodeComparisionExpression(Position start, Position stop, Token token, NodeExpression left, NodeExpression right) {
		super(start, stop, token, left, right);
	}

	public static NodeComparisionExpression create(Position start, Position stop, Token token, NodeExpression left, NodeExpression right) {
		return new NodeComparisionExpression(start, stop, token, left, right);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}
}
