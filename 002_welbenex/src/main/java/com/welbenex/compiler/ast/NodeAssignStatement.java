/*
 * An assignment whose target is a NodeIdentifier, which may carry subscripts and qualifying
 * members, and whose value is an expression; create sets both once, and after that they are only
 * read.
 */
package com.welbenex.compiler.ast;

import com.welbenex.compiler.Position;
import com.welbenex.compiler.generator.Generator;

/**
 * An assignment: target = expression.
 */
public class NodeAssignStatement extends Node {
	/**
	 * Nothing here marks the target's side; like every NodeExpression, it starts as LEFT.
	 */
	private NodeIdentifier target;
	private NodeExpression expression;

	private NodeAssignStatement(Position start, Position stop, Token token, NodeIdentifier target, NodeExpression expression) {
		super(start, stop, token);
		this.target = target;
		this.expression = expression;
	}

	public static NodeAssignStatement create(Position start, Position stop, Token token, NodeIdentifier target, NodeExpression expression) {
		return new NodeAssignStatement(start, stop, token, target, expression);
	}

	@Override
	public Object accept(Generator generator) {
		return generator.visit(this);
	}

	public NodeIdentifier getTarget() {
		return target;
	}

	public NodeExpression getExpression() {
		return expression;
	}
}
