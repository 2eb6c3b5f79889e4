package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;

/**
 * An expression of two operands: the shared part of the arithmetic, comparison and logical nodes.
 */
public abstract class NodeBinaryExpression extends NodeExpression {
	/**
	 * The operands are kept as fields, not added as child nodes, so setSide does not reach them.
	 */
	private NodeExpression left;
	private NodeExpression right;

	protected NodeBinaryExpression(Position start, Position stop, Token token, NodeExpression left, NodeExpression right) {
		super(start, stop, token);
		this.left = left;
		this.right = right;
	}

	public NodeExpression getLeft() {
		return left;
	}

	public NodeExpression getRight() {
		return right;
	}
}
