package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * A binary arithmetic expression (PLUS, MINUS, MULTIPLY, DIVIDE).
 */
public class NodeMathExpression extends NodeExpression {
	private NodeExpression left;
	private NodeExpression right;

	private NodeMathExpression(Position start, Position stop, Token token, NodeExpression left, NodeExpression right) {
		super(start, stop, token);
		this.left = left;
		this.right = right;
	}

	public static NodeMathExpression create(Position start, Position stop, Token token, NodeExpression left, NodeExpression right) {
		return new NodeMathExpression(start, stop, token, left, right);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public NodeExpression getLeft() {
		return left;
	}

	public NodeExpression getRight() {
		return right;
	}
}
