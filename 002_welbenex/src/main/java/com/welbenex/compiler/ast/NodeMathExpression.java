/*
 * A binary arithmetic node with no state of its own: the operator is held only in the token and
 * the operands by NodeBinaryExpression, while accept routes it to its own Generator.visit overload
 * rather than NodeExpression's.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * A binary arithmetic expression (PLUS, MINUS, MULTIPLY, DIVIDE).
 */
public class NodeMathExpression extends NodeBinaryExpression {
	private NodeMathExpression(Position start, Position stop, Token token, NodeExpression left, NodeExpression right) {
		super(start, stop, token, left, right);
	}

	public static NodeMathExpression create(Position start, Position stop, Token token, NodeExpression left, NodeExpression right) {
		return new NodeMathExpression(start, stop, token, left, right);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}
}
